package talberia.cBlocker.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import talberia.crash.CrashHandler;

/**
 * One row of the callLogs table. action holds the action taken and its reason.
 */
public class CallLogEntry {

    /** The row's _id, or 0 for an entry not read from the table. */
    long rowId;
    public Long phoneLogId;
    public long time;
    public int duration;
    public String number;
    public String name;
    public String message;
    public int callType;
    public BlockDecision action;
    public boolean hidden;

    /**
     * Reads the current row of a cursor over CallLogStore.PROJECTION.
     */
    public CallLogEntry(Cursor cursor) {
        this.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        int idColumn = cursor.getColumnIndex("idPhoneLog");
        this.phoneLogId = cursor.isNull(idColumn) ? null : cursor.getLong(idColumn);
        this.time = cursor.getLong(cursor.getColumnIndex("time"));
        this.duration = cursor.getInt(cursor.getColumnIndex("duration"));
        this.number = cursor.getString(cursor.getColumnIndex("number"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.message = cursor.getString(cursor.getColumnIndex("message"));
        this.callType = cursor.getInt(cursor.getColumnIndex("callType"));
        this.action = new BlockDecision(cursor.getInt(cursor.getColumnIndex("actionTaken")), cursor.getString(cursor.getColumnIndex("reason")), null);
        this.hidden = cursor.getInt(cursor.getColumnIndex("hidden")) == 1;
    }

    public CallLogEntry(Long phoneLogId, long time, int duration, String number, String name, String message, CallType callType, BlockAction blockAction, Boolean hidden, String blockReason) {
        this.phoneLogId = phoneLogId;
        this.time = time;
        this.duration = duration;
        this.number = number;
        this.name = name;
        this.message = message;
        this.callType = callType.value;
        this.action = new BlockDecision(blockAction.value, blockReason, null);
        this.hidden = hidden;
    }

    /**
     * Updates the row the entry was read from, or inserts a new one. The NOT NULL text columns get
     * "" for a missing text.
     */
    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("idPhoneLog", this.phoneLogId);
        values.put("number", (this.number == null) ? "" : this.number);
        values.put("name", (this.name == null) ? "" : this.name);
        values.put("duration", this.duration);
        values.put("time", this.time);
        values.put("callType", this.callType);
        values.put("actionTaken", this.action.getAction());
        values.put("reason", this.action.getReason(context));
        values.put("message", this.message);
        values.put("hidden", this.hidden);
        SQLiteDatabase db = new BlockerDbHelper(context).getDatabase();
        if (this.rowId > 0) {
            db.update("callLogs", values, "_id = ?", new String[] {String.valueOf(this.rowId)});
        } else {
            db.insert("callLogs", null, values);
        }
    }

    /**
     * The entry as the UI lists it. "id" is the phone-log id that deleteCallLog takes, absent
     * when the entry has none.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.phoneLogId);
        json.put("time", this.time);
        json.put("duration", this.duration);
        json.put("number", this.number);
        json.put("name", this.name);
        json.put("message", this.message);
        json.put("callType", this.callType);
        json.put("action", this.action.getAction());
        json.put("reason", this.action.getReason(context));
        json.put("hidden", this.hidden);
        return json;
    }

    /**
     * Counts the stored incoming calls from that number that lasted no longer than maxSeconds.
     */
    public static int countShortCalls(Context context, String number, int maxSeconds) {
        Cursor cursor = null;
        try {
            cursor = new BlockerDbHelper(context).getDatabase().rawQuery(
                "SELECT COUNT(*) FROM callLogs WHERE number = ? AND callType = ? AND duration <= ?",
                new String[] {number, String.valueOf(CallType.CALL_TYPE_INCOMING.value), String.valueOf(maxSeconds)});
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable t) {
            CrashHandler.report(t);
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
