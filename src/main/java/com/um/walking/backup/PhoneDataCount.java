/*
 * Counts four things on the phone: SMS messages, phone-number rows, call log entries and
 * user-installed apps. Each count comes from a single query against a content provider or the
 * package manager. Every method uses the Context held in the field, which is the application
 * context unless one is passed to the constructor.
 */
package com.um.walking.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.um.walking.GlobalApp;

import java.util.List;

public class PhoneDataCount {
	private Context context = GlobalApp.getContext();

	public PhoneDataCount(){}
	
	public PhoneDataCount(Context context){
		this.context = context;
	}
	
	public int getPhoneDataSmsCount() {
		int smsCount = 0;
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "_id", "address", "body", "date",
				"type", "read" };
		// Rows of type 3, the drafts, are left out of the count; every other type is counted.
		String where = "type != ?";
		Uri uri = Uri.parse("content://sms/");
		Cursor cur = cr.query(uri, projection, where, new String[] { "3" },
				null);
		smsCount = cur.getCount();
		cur.close();
		return smsCount;
	}

	public int getPhoneDataContactCount() {
		int contactCount = 0;

		ContentResolver resolver = context.getContentResolver();
		String[] PHONES_PROJECTION = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Each row here is one phone number, so a contact with two numbers counts twice.
		Cursor cur = resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PHONES_PROJECTION, null, null, null);
		contactCount = cur.getCount();
		cur.close();
		return contactCount;
	}

	public int getPhoneDataCalllogCount() {
		int calllogCount = 0;
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "number", "date", "type",
				"duration", "_id" };
		Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
		calllogCount = cur.getCount();
		cur.close();
		return calllogCount;
	}

	public int getPhoneDataAppCount() {
		int appCount = 0;
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (PackageInfo pi : packs) {
			// An app counts only if it has neither the system flag nor the updated-system flag; a
			// preinstalled app that received an update carries the second flag and is skipped.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
				appCount++;
		}
		return appCount;
	}

}
