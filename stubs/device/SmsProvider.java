/*
 * Stand-in for the phone's SMS store (content://sms), which Robolectric lacks: one in-memory
 * SQLite table with the columns the app reads and writes (_id, address, body, date, type, read).
 * Registered by device.Phone.setUp(); every registration starts empty.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int SMS = 1;

	static {
		MATCHER.addURI("sms", null, SMS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
				+ " date INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		check(uri);
		return db.query("sms", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		check(uri);
		return db.delete("sms", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		check(uri);
		return db.update("sms", values, selection, args);
	}

	private static void check(Uri uri) {
		if (MATCHER.match(uri) != SMS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
