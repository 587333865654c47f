/*
 * Holds the server address and the app's folder paths under the external storage root; each backup
 * kind has a folder under userdata and a matching _temp folder beside it.
 */
package com.um.walking.util;

import android.os.Environment;

/**
 * The server root and the app's folders on the card; every folder ends with "/".
 */
public class Constants {
	/** Set with the system property walking.server; ends with "/". */
	public static final String URL_ROOT = System.getProperty("walking.server", "http://localhost/");

	/**
	 * Read once when the class loads, so the storage path in force at that moment is kept for
	 * every folder below.
	 */
	private static final String DIR_ROOT = Environment.getExternalStorageDirectory().getPath() + "/walking/";

	public static final String DIR_ROM = DIR_ROOT + "rom/";
	public static final String DIR_SYSTEM_BACKUP = DIR_ROOT + "sysbackup/";
	public static final String DIR_WUKONG_RECOVERY = DIR_ROOT + "recovery/";
	public static final String DIR_WUKONG_IMAGE = DIR_ROOT + "image/";

	private static final String DIR_USERDATA = DIR_ROOT + "userdata/";
	public static final String DIR_USERDATA_BACKUP_CONTACT = DIR_USERDATA + "contact/";
	public static final String DIR_USERDATA_BACKUP_SMS = DIR_USERDATA + "sms/";
	public static final String DIR_USERDATA_BACKUP_CALLLOG = DIR_USERDATA + "calllog/";
	public static final String DIR_APK_BACKUP = DIR_USERDATA + "apk/";
	/**
	 * The _temp folders sit beside the final ones under userdata, so deleting the userdata folder
	 * clears both.
	 */
	public static final String DIR_USERDATA_BACKUP_CONTACT_TEMP = DIR_USERDATA + "contact_temp/";
	public static final String DIR_USERDATA_BACKUP_SMS_TEMP = DIR_USERDATA + "sms_temp/";
	public static final String DIR_USERDATA_BACKUP_CALLLOG_TEMP = DIR_USERDATA + "calllog_temp/";
	public static final String DIR_APK_BACKUP_TEMP = DIR_USERDATA + "apk_temp/";
}
