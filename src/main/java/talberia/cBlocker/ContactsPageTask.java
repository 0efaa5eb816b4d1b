/*
 * Collects one page of contacts, sorted by display name and starting at a row offset, adding each
 * contact's numbers by a second query when asked, and answers with the page and the offset that
 * follows it; the cursor is closed in finally before the answer is sent.
 */
package talberia.cBlocker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getContacts: a page of the phone's contacts whose names contain the query, paged as the call
 * log is (pageIndex is a row offset), each with its id, name and, when asked, its numbers.
 */
class ContactsPageTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final int pageIndex;
	private final int pageSize;
	private final String query;
	private final Boolean includeNumbers;
	private final String callbackId;

	ContactsPageTask(NativeAccessPlugIn plugin, Context context, int pageIndex, int pageSize, String query,
			Boolean includeNumbers, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.query = query;
		this.includeNumbers = includeNumbers;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			String where = null;
			String[] whereArgs = null;
			// An empty or null query leaves where null, so every contact is listed; the query is
			// bound as an argument, yet % or _ inside it still act as LIKE wildcards.
			if (!TextUtils.isEmpty(query)) {
				where = ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%' || ? || '%'";
				whereArgs = new String[] { query };
			}
			cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, where,
					whereArgs, ContactsContract.Contacts.DISPLAY_NAME);

			int totalEntries = cursor.getCount();
			// The offset is clamped into 0..totalEntries: pageIndex -5 becomes 0, and pageIndex 50
			// with 30 contacts becomes 30, which yields an empty list.
			int offset = Math.min(Math.max(pageIndex, 0), totalEntries);
			// Position offset - 1 sits just before the first wanted row, so the first moveToNext
			// lands on it; offset 0 gives -1.
			cursor.moveToPosition(offset - 1);

			JSONArray contacts = new JSONArray();
			while (contacts.length() < pageSize && cursor.moveToNext()) {
				String id = cursor.getString(0);
				JSONObject contact = new JSONObject();
				contact.put("id", id);
				contact.put("name", cursor.getString(1));
				if (includeNumbers) {
					contact.put("numbers", getNumbers(resolver, id));
				}
				contacts.put(contact);
			}

			JSONObject page = new JSONObject();
			page.put("totalEntries", totalEntries);
			// currentPage is the offset for the next request: offset 20 with 10 contacts returned
			// gives 30.
			page.put("currentPage", offset + contacts.length());
			page.put("contacts", contacts);
			result = new PluginResult(Status.OK, page);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		plugin.success(result, callbackId);
	}

	private static JSONArray getNumbers(ContentResolver resolver, String id) {
		JSONArray numbers = new JSONArray();
		// Numbers live in the Data table, filtered by this contact's id and the phone MIME type so
		// other data kinds are excluded.
		Cursor phones = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		try {
			while (phones.moveToNext()) {
				numbers.put(phones.getString(0));
			}
		} finally {
			phones.close();
		}
		return numbers;
	}
}
