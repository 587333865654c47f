/*
 * Stand-in for the phone's call log (content://call_log/calls), which Robolectric lacks: one
 * in-memory SQLite table with the columns the app reads and writes (_id, number, date, type,
 * duration). Registered by device.Phone.setUp(); every registration starts empty.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int CALLS = 1;

	static {
		// Only the calls path matches, so check rejects per-row URIs such as calls/5 with
		// IllegalArgumentException, which the platform's call log provider accepts.
		MATCHER.addURI("call_log", "calls", CALLS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " type INTEGER, duration INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		check(uri);
		return db.query("calls", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Null in this stub, whereas the platform's call log provider returns the calls MIME
		// types.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		check(uri);
		return db.delete("calls", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		check(uri);
		return db.update("calls", values, selection, args);
	}

	private static void check(Uri uri) {
		if (MATCHER.match(uri) != CALLS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
