// Stand-in for the phone's own system call log ("calls") and contacts ("contacts", "data",
// "phone_lookup") providers, which only a device has. It keeps its rows in an in-memory SQLite
// database; the tests and the example register it under Robolectric.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static void register() {
		Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
	}

	public static void addContact(Context context, String id, String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		v.put(Phone.DISPLAY_NAME, name);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts._ID, id);
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		// This stub stores the contact row as given. The device's contacts provider refuses direct
		// inserts into Contacts and builds contacts from raw contacts instead.
		context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
	}

	public static long addCall(Context context, String number, String name, int duration, long date, int type) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.TYPE, type);
		return ContentUris.parseId(context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v));
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, duration INTEGER, date INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, mimetype TEXT, data1 TEXT, display_name TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Only the first path segment is used here, so a URI ending in a row id such as calls/5
		// queries the whole table. The device's providers limit the query to that row.
		String table = uri.getPathSegments().get(0);
		if (!table.equals("phone_lookup")) {
			return db.query(table, projection, selection, args, null, null, order);
		}
		MatrixCursor found = new MatrixCursor(new String[] { "display_name" });
		Cursor all = db.query("data", new String[] { "data1", "display_name" }, null, null, null, null, null);
		while (all.moveToNext()) {
			if (PhoneNumberUtils.compare(all.getString(0), uri.getLastPathSegment())) {
				found.addRow(new Object[] { all.getString(1) });
			}
		}
		all.close();
		return found;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(uri.getPathSegments().get(0), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes no row and reports 0 in this stub, unlike the device's call log and contacts
		// providers, which apply the values to matching rows.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
