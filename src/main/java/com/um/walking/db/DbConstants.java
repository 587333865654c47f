/*
 * Names the SQLite database, the content provider authority and two tables with their column
 * names, content URIs and MIME types. Through BaseColumns, each table class also carries the _ID
 * and _COUNT column names.
 */
package com.um.walking.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class DbConstants {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "umwalking.db";
	public static final String AUTHORIY = "com.um.walking.db.umwalkingcontentprovider";

	/*
	 * table
	 */
	public static final class UMStatTable implements BaseColumns {
		/**
		 * The URI path segment "umstat_table" and the SQL table name "umstat" are distinct
		 * strings.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + DbConstants.AUTHORIY + "/umstat_table");
		/**
		 * Follows the Android convention: vnd.android.cursor.item describes a single row and
		 * vnd.android.cursor.dir describes a set of rows.
		 */
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/umstat_table_item";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/umstat_table";
		public static final String TABLE_NAME = "umstat";
		public static final String STAT_LAUNCH = "launchNumber";
		public static final String STAT_DATE = "date";

	}
	
	public static final class UMRomsTable implements BaseColumns {
		/**
		 * The path segment "umrom_table" differs from the table name "umrom", as in the stat
		 * table.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + DbConstants.AUTHORIY + "/umrom_table");
		public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/umrom_table_item";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/umrom_table";
		public static final String TABLE_NAME = "umrom";
		public static final String ROM_ID = "rom_id";
		public static final String ROM_Name = "rom_name";
		public static final String ROM_SIZE = "rom_size";
		public static final String ROM_URL = "url_download";
		public static final String ROM_OS = "os_target";
		public static final String ROM_THUMB_URL = "url_thumb";
	}
}
