/*
 * Fills the Robolectric content stores and package manager with contacts, SMS, calls and one app,
 * then drives BackupActivity and RestroeActivity by clicking their rows and buttons, waiting with
 * Await for each run to end. Results are checked in the stores, in the files under the userdata
 * folders, on the screens' count texts, and through toasts, dialogs and the recorded installer
 * intent. Each test starts from an empty userdata folder.
 */
package com.um.walking.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.um.walking.Await;
import com.um.walking.service.R;
import com.um.walking.util.Constants;
import com.um.walking.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup and restore of contacts, SMS, call log and apps, run through the two screens. */
@RunWith(RobolectricTestRunner.class)
public class UserDataBackupTest {
	private static final Uri SMS = Uri.parse("content://sms");
	/**
	 * Content of the app's apk and of every planted file, so comparing a file with it shows
	 * whether a run overwrote it.
	 */
	private static final byte[] APK = "PK fake notes apk".getBytes();

	/**
	 * Holds the installed app's source apk; removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private ContentResolver cr;

	@Before
	public void setUp() {
		device.Phone.setUp();
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// Deletes the whole userdata folder, backups and _temp folders alike, so no test sees
		// another's files.
		FileUtil.delDir(new File(Constants.DIR_USERDATA_BACKUP_CONTACT).getParentFile());
	}

	@Test
	public void backupThenRestoreIntoEmptiedPhoneGivesEverythingBack() throws Exception {
		fillPhone();
		List<List<String>> before = stores();
		// An apk left from an earlier backup, which an apk backup must remove.
		File stale = plant(Constants.DIR_APK_BACKUP + "old.apk");

		// Contacts are backed up without their row being clicked, as the contact count here and
		// the failing contact write below show; the listed rows add SMS, calls and the app.
		Activity b = backup(R.id.sms_linear, R.id.calllog_linear, R.id.apk_linear);
		// Counts read done/total in full-width parentheses: 2 contacts, 3 messages, 2 calls, 1
		// app.
		assertEquals("（2/2位）", text(b, R.id.contact_count));
		assertEquals("（3/3条）", text(b, R.id.sms_count));
		assertEquals("（2/2条）", text(b, R.id.calllog_count));
		assertEquals("（1/1个）", text(b, R.id.app_count));
		// The start button is grey after the run.
		assertEquals(0xff999999, ((TextView) b.findViewById(R.id.startbackup)).getCurrentTextColor());
		assertTrue(new File(Constants.DIR_USERDATA_BACKUP_SMS + "sms.xml").exists());
		// The apk is saved under its label, not its package name, byte for byte.
		assertArrayEquals(APK, Files.readAllBytes(new File(Constants.DIR_APK_BACKUP + "便签.apk").toPath()));
		assertFalse(stale.exists());
		// Temp folders are gone once the run ends.
		assertFalse(new File(Constants.DIR_USERDATA_BACKUP_CALLLOG_TEMP).exists());

		// Emptying the three stores makes every item new to the restore.
		cr.delete(RawContacts.CONTENT_URI, null, null);
		cr.delete(SMS, null, null);
		cr.delete(Calls.CONTENT_URI, null, null);
		Activity r = restore(R.id.contact_linear, R.id.sms_linear, R.id.calllog_linear, R.id.apk_linear);

		// Sorted rows compare equal, so the restore gave back every field of every item.
		assertEquals(before, stores());
		assertEquals("（3/3条）", text(r, R.id.sms_count));
		// Restoring the app is done by starting a view of the saved apk with the package-archive
		// type, the usual way to hand it to the installer.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(Constants.DIR_APK_BACKUP + "便签.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void restoringWhatThePhoneHoldsAddsNothingAndUnchosenBackupsStay() throws Exception {
		fillPhone();
		List<List<String>> before = stores();
		File kept = plant(Constants.DIR_APK_BACKUP + "old.apk");

		// No apk row, so the apk folder and old.apk are left alone.
		backup(R.id.sms_linear, R.id.calllog_linear);
		assertTrue(kept.exists());
		restore(R.id.contact_linear, R.id.sms_linear, R.id.calllog_linear);
		// The second restore finds everything already present; the stores must not grow.
		restore(R.id.contact_linear, R.id.sms_linear, R.id.calllog_linear);

		assertEquals(before, stores());
	}

	/** While a backup or a restore runs, Back only asks: declining keeps the screen, confirming closes it. */
	@Test
	public void backWhileRunningClosesTheScreenOnlyWhenConfirmed() throws Exception {
		fillPhone();
		Activity b = startBackup();
		backAsksThenCloses(b, R.string.is_data_backup_or_backuping);
		// The backup keeps running after its screen closes and still reaches its end.
		Await.until(() -> b.findViewById(R.id.backfinishs).getVisibility() == View.VISIBLE);

		Activity r = startRestore();
		backAsksThenCloses(r, R.string.is_data_backup_or_restoring);
		// The restore likewise ends and records its time after the screen closes.
		Await.until(() -> app.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE)
				.getLong("time_last_user_restore", 0) > 0);
	}

	/** Back, then the question's cancel keeps the screen; Back again, then quit closes it. */
	private static void backAsksThenCloses(Activity a, int question) {
		// answer 1 cancels on the first pass, answer 0 quits on the second.
		for (int answer = 1; answer >= 0; answer--) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			// Back alone never closes a running screen; it only asks.
			assertFalse(a.isFinishing());
			Dialog asked = ShadowDialog.getLatestDialog();
			assertEquals(a.getString(question), ((TextView) asked.findViewById(R.id.dialog_content)).getText().toString());
			((ViewGroup) asked.findViewById(R.id.dialog_button_ll)).getChildAt(answer).performClick();
		}
		// Only the confirming click closed it.
		assertTrue(a.isFinishing());
	}

	/** A backup file that can't be written is told, ends the run and leaves the earlier backup. */
	@Test
	public void backupThatCannotBeWrittenSaysSoAndKeepsTheEarlierOne() throws Exception {
		fillPhone();
		// An earlier contacts backup whose bytes must survive the failed run.
		File earlier = plant(Constants.DIR_USERDATA_BACKUP_CONTACT + "contact.xml");
		// a plain file where the contacts' folder goes
		plant(Constants.DIR_USERDATA_BACKUP_CONTACT_TEMP.substring(0, Constants.DIR_USERDATA_BACKUP_CONTACT_TEMP.length() - 1));
		Activity b = startBackup(R.id.sms_linear);
		Await.until(() -> b.getString(R.string.backup_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(APK, Files.readAllBytes(earlier.toPath()));
		// With the run ended, Back closes the screen at once, with no question.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
	}

	@Test
	public void nothingToBackUpSaysSo() throws Exception {
		// The phone is left empty, so there is nothing to count.
		Activity b = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Waits for the dialog shown on opening to close before pressing start.
		Await.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		b.findViewById(R.id.startbackup).performClick();
		assertEquals(b.getString(R.string.no_back_contentdata), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutCardSaysSo() throws Exception {
		addContact("张三", "13800000001");
		// The card is reported removed after a contact exists, so the check is for the card, not
		// for content.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity b = Robolectric.buildActivity(BackupActivity.class).setup().get();
		Await.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		b.findViewById(R.id.startbackup).performClick();
		assertEquals(b.getString(R.string.sd_extract),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
		// Nothing was written to the card's temp folder.
		assertFalse(new File(Constants.DIR_USERDATA_BACKUP_CONTACT_TEMP).exists());
	}

	/** Opens the backup screen, picks the rows, starts and waits for the end. */
	private Activity backup(int... rows) throws Exception {
		Activity a = startBackup(rows);
		// backfinishs turns visible when the run ends.
		Await.until(() -> a.findViewById(R.id.backfinishs).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Opens the backup screen, picks the rows and starts. */
	private static Activity startBackup(int... rows) {
		Activity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
		// Rows are clicked only after the dialog shown on opening has closed.
		Await.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		for (int row : rows) {
			a.findViewById(row).performClick();
		}
		a.findViewById(R.id.startbackup).performClick();
		return a;
	}

	/** Opens the restore screen, picks the rows, confirms and waits for the end. */
	private Activity restore(int... rows) throws Exception {
		Activity a = startRestore(rows);
		// Both the finish view and the stored restore time must be set; startRestore clears the
		// time first, so an earlier run can't satisfy this wait.
		Await.until(() -> a.findViewById(R.id.restorefinishs).getVisibility() == View.VISIBLE
				&& app.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE)
						.getLong("time_last_user_restore", 0) > 0);
		return a;
	}

	/** Opens the restore screen, picks the rows, starts and confirms. */
	private Activity startRestore(int... rows) {
		// Clearing the preferences resets time_last_user_restore to 0, which restore() relies on
		// when a test restores twice.
		app.getSharedPreferences("walkingassistor", Context.MODE_PRIVATE).edit().clear().commit();
		Activity a = Robolectric.buildActivity(RestroeActivity.class).setup().get();
		for (int row : rows) {
			a.findViewById(row).performClick();
		}
		a.findViewById(R.id.startrestoring).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ll)).getChildAt(0).performClick();
		return a;
	}

	private void fillPhone() throws Exception {
		addContact("张三", "13800000001");
		// A number with '+', spaces and dashes, which must come back as written.
		addContact("Li Si", "+86 139-0000-0002");
		// Bodies with a newline, '&' and '<...>' must survive the round trip unchanged.
		addSms("13800000001", "晚上七点见\n& 带伞", 1700000000000L, 1);
		addSms("13800000001", "好的 <收到>", 1700000100000L, 2);
		addSms("10086", "余额 12.5 元", 1700000200000L, 1);
		// Two calls with different types, one with a zero duration.
		addCall("13800000001", 1700000300000L, 1, 65);
		addCall("10086", 1700000400000L, 3, 0);

		File apk = tmp.newFile("notes.apk");
		Files.write(apk.toPath(), APK);
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.notes";
		pi.versionName = "1.2";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		pi.applicationInfo.sourceDir = apk.getPath();
		// The label, not the package name, becomes the backup file's name.
		pi.applicationInfo.nonLocalizedLabel = "便签";
		PackageStats stats = new PackageStats(pi.packageName);
		// The app's code size equals the apk's length.
		stats.codeSize = APK.length;
		shadowOf(app.getPackageManager()).addPackage(pi, stats);
	}

	private void addContact(String name, String num) {
		// The raw contact's id ties its name row and its phone row together.
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.GIVEN_NAME, name);
		cr.insert(Data.CONTENT_URI, v);
		v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, num);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		cr.insert(Data.CONTENT_URI, v);
	}

	private void addSms(String address, String body, long date, int type) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", type);
		v.put("read", 1);
		cr.insert(SMS, v);
	}

	private void addCall(String number, long date, int type, int duration) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("date", date);
		v.put("type", type);
		v.put("duration", duration);
		cr.insert(Calls.CONTENT_URI, v);
	}

	/** What the three stores hold, without row ids. */
	private List<List<String>> stores() {
		// Contacts are read as name and number per phone row.
		return Arrays.asList(rows(Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER),
				rows(SMS, "address", "body", "date", "type", "read"),
				rows(Calls.CONTENT_URI, "number", "date", "type", "duration"));
	}

	private List<String> rows(Uri uri, String... columns) {
		List<String> rows = new ArrayList<String>();
		Cursor c = cr.query(uri, columns, null, null, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				// Each row becomes its column values joined by '|', with a trailing '|'.
				row.append(c.getString(i)).append('|');
			}
			rows.add(row.toString());
		}
		c.close();
		// Sorting makes the comparison ignore insertion order and new row ids.
		Collections.sort(rows);
		return rows;
	}

	private static File plant(String path) throws Exception {
		File f = new File(path);
		// Makes any missing folders, so a file can be planted even where the app later wants a
		// folder.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), APK);
		return f;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
