package talberia.cBlocker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import talberia.crash.CrashHandler;

/**
 * Looks numbers up in the phone's contacts. A missing provider or cursor reads as no contact.
 */
public class ContactsHelper {
	/**
	 * The display name of the first contact with that number, or null.
	 */
	public static String getCallerName(Context context, String number) {
		Cursor cursor = null;
		try {
			cursor = lookup(context, number);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Throwable err) {
			CrashHandler.report(err);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return null;
	}

	public static boolean hasContactForNumber(Context context, String number) {
		Cursor cursor = null;
		try {
			cursor = lookup(context, number);
			return cursor != null && cursor.getCount() > 0;
		} catch (Throwable err) {
			CrashHandler.report(err);
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private static Cursor lookup(Context context, String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		return context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
	}
}
