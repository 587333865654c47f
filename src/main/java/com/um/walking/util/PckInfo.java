package com.um.walking.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.um.walking.GlobalApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's package and version, and the screens that are open (EntryActivity.killAll closes them).
 */
public class PckInfo {
	/**
	 * Static and shared by every screen for the life of the process; not synchronized.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	public static String getPackageName() {
		return GlobalApp.getContext().getPackageName();
	}

	public static String getVersion() {
		try {
			return GlobalApp.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty string rather than an exception when the package can't be found.
			return "";
		}
	}
}
