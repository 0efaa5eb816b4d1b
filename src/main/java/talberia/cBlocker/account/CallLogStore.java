package talberia.cBlocker.account;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;

import talberia.crash.CrashHandler;

/**
 * The columns of the callLogs table, and access to the records of the system call log.
 */
public class CallLogStore {

    public static final String[] PROJECTION = {"_id", "idPhoneLog", "number", "name", "duration", "time", "callType", "actionTaken", "reason", "message", "hidden"};

    public static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        for (String column : PROJECTION) {
            PROJECTION_MAP.put(column, column);
        }
    }

    /**
     * Finds the system record of that number and type nearest to time, within 10 seconds either
     * way, or null. Numbers are compared as phone numbers, so a formatted number finds a plain one.
     */
    public static PhoneLogRecord findCallByNumber(Context context, String number, long time, int type) {

        Cursor cursor = null;
        PhoneLogRecord nearest = null;
        try {
            cursor = context.getContentResolver().query(
                CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE},
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
                new String[] {String.valueOf(type), String.valueOf(time - 10000), String.valueOf(time + 10000)},
                null
            );
            long bestDiff = Long.MAX_VALUE;
            while (cursor != null && cursor.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, cursor.getString(1))) {continue;}
                long diff = Math.abs(cursor.getLong(2) - time);
                if (diff < bestDiff) {
                    nearest = new PhoneLogRecord(cursor.getLong(0));
                    bestDiff = diff;
                }
            }
        } catch (Throwable t) {
            CrashHandler.report(t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return nearest;
    }

    /**
     * Deletes the record from the system call log. False when there is none or no row went.
     */
    public static boolean deleteCallRecord(Context context, PhoneLogRecord record) {

        if (record == null) {return false;}

        try {
            return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[] {String.valueOf(record.id)}) > 0;
        } catch (Throwable t) {
            CrashHandler.report(t);
            return false;
        }
    }
}
