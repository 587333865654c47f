/*
 * Stand-in for the phone's contacts store (com.android.contacts), which Robolectric lacks:
 * in-memory SQLite tables raw_contacts and data (raw_contact_id, mimetype, data1, data2, data3),
 * and a view behind data/phones (Phone.CONTENT_URI) giving one row per phone number with its
 * _id, number (data1) and the raw contact's structured name as display_name.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int RAW_CONTACTS = 1;
	private static final int DATA = 2;
	private static final int PHONES = 3;

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT p._id AS _id, p.raw_contact_id AS raw_contact_id,"
				+ " p.data1 AS data1, p.data2 AS data2, (SELECT IFNULL(n.data1, n.data2) FROM data n"
				+ " WHERE n.raw_contact_id = p.raw_contact_id AND n.mimetype = '"
				+ StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
				+ " FROM data p WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(table(uri), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Null in this stub for every URI, whereas the platform's contacts provider returns a MIME
		// type for each of these paths.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = db.insert(table, table.equals("raw_contacts") ? "deleted" : null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	/** Deleting raw contacts takes their data rows with them. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String table = table(uri);
		// Unless the caller is a sync adapter, the platform's contacts provider only sets deleted
		// to 1 on raw contacts and keeps their data rows; this stub removes both kinds of row
		// outright.
		if (table.equals("raw_contacts")) {
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
					+ (selection == null ? "" : " WHERE " + selection) + ")", args);
		}
		return db.delete(table, selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS:
			return "raw_contacts";
		case DATA:
			return "data";
		case PHONES:
			return "phones";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
