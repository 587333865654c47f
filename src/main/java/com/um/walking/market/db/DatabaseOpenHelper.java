/*
 * Creates and versions the rom.db SQLite database. It holds the filedownload table used by
 * DBOperateHelper and a download_info table for per-thread byte ranges. When the version number
 * changes, onUpgrade drops both tables and recreates them, which discards every saved download
 * record.
 */
package com.um.walking.market.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DBNAME = "rom.db";
	private static final int VERSION = 1;
	
	public DatabaseOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names and types must stay in line with the SQL strings in DBOperateHelper.
		String sql = "CREATE TABLE IF NOT EXISTS filedownload " +
				"(_id integer primary key autoincrement, " +
				"name varchar(150), " +
				"size " +
				"INTEGER, load_size " +
				"INTEGER, " +
				"rom_id INTEGER, " +
				"os varchar(80), " +
				"state INTEGER, " +
				"url varchar(150), " +
				"path varchar(80)," +
				"source varchar(80))";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS download_info(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS filedownload");
		db.execSQL("DROP TABLE IF EXISTS download_info");
		this.onCreate(db);
	}
}
