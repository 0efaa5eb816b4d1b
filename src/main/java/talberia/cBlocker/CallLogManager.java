/*
 * Keeps the app's own callLogs table beside the Android system call log, and holds a static stack
 * of calls waiting to be logged. That stack is the state shared across threads. enqueuePendingCall
 * pushes onto it, and a PendingCallProcessor thread started by startProcessing drains it, writing
 * each call through saveCall. saveCall merges into a matching or nearby row via findNearestEntry
 * and updateCallLogEntry. Once the phone is idle, a QueueClearer empties the stack. The rest reads
 * the table (latest time, paged JSON with top-number statistics) or deletes a call from both logs.
 */
package talberia.cBlocker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import talberia.crash.CrashHandler;
import talberia.cBlocker.account.BlockDecision;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockerDbHelper;
import talberia.cBlocker.account.CallLogEntry;
import talberia.cBlocker.account.CallLogStore;
import talberia.cBlocker.account.CallType;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.callcontrol.CallTerminator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallLogManager {		
	/**
	 * The single QueueClearer thread; restartQueueClearer interrupts a live one before replacing
	 * it.
	 */
	private static Thread worker;
	/**
	 * Raw-typed stack of PendingCall objects, pushed by enqueuePendingCall and popped or cleared
	 * by PendingCallProcessor and QueueClearer on other threads.
	 */
	static Stack pendingCalls = new Stack();
	
	static {
		// setSize on the empty stack adds five null slots at the bottom. Pushed calls pop first
		// and the nulls pop after them, which is why PendingCallProcessor skips null entries.
		pendingCalls.setSize(5);
	}
	
	/**
	 * Copies the system call log into the callLogs table of db, which BlockerDbHelper is creating,
	 * with no action taken. A failure is reported and does not fail the database.
	 */
	public static void importCallLog(Context context, SQLiteDatabase db){
		Cursor cursor = null;
		try {
			// The projection's order fixes the indexes read below: 0 id, 1 number, 2 cached name,
			// 3 duration, 4 date, 5 type.
			String[] projection = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
					CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE };
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			
			while (cursor != null && cursor.moveToNext()){
				ContentValues values = new ContentValues();
				values.put("idPhoneLog", cursor.getLong(0));
				// Null numbers and names become empty strings, so the statistics queries'
				// LENGTH(number) > 0 test leaves such rows out.
				values.put("number", cursor.isNull(1) ? "" : cursor.getString(1));
				values.put("name", cursor.isNull(2) ? "" : cursor.getString(2));
				values.put("duration", cursor.getInt(3));
				values.put("time", cursor.getLong(4));
				values.put("callType", cursor.getInt(5));
				values.put("actionTaken", BlockAction.NO_ACTION.value);
				values.put("hidden", false);
				db.insert("callLogs", null, values);
			}
		} catch (Throwable err){
			CrashHandler.report(err);
		} finally {
			if (cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the time of the newest callLogs row. It returns 0 when the table is empty, when the
	 * query gives no cursor, or when an error is reported.
	 */
	public static long getLastCallTime(Context context){
		Cursor cursor = null;
		try {
			final BlockerDbHelper helper = new BlockerDbHelper(context);
			
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("callLogs");
			qb.setProjectionMap(CallLogStore.PROJECTION_MAP);
			
			// LIMIT 1 rides on the ORDER BY text, so only the newest row by time is fetched.
			final String order = String.format("%s DESC LIMIT 1", "time");
			
			cursor = qb.query(helper.getDatabase(), CallLogStore.PROJECTION, null,
												 null, null, null, order);
			
			if (cursor==null || cursor.getCount()==0){
				return 0;
			}
			
			cursor.moveToFirst();
			
			CallLogEntry entry = new CallLogEntry(cursor);
			
			return entry.time;
		} catch (Throwable err){
			CrashHandler.report(err);
			return 0;
		} finally {
			if (cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}

	/**
	 * Finds the stored entry for a call. It first tries an exact phone-log id match. If that finds
	 * nothing and a time is given, it takes the row with the same number closest in time, within
	 * five seconds either side. It returns null when nothing matches; on an error it returns the
	 * best candidate found so far.
	 */
	private static CallLogEntry findNearestEntry(Context context, Long idPhoneLog, Long time, String number){
		Cursor cursor = null;
		CallLogEntry nearestEntry = null;
		try {
			final BlockerDbHelper helper = new BlockerDbHelper(context);
			
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("callLogs");
			qb.setProjectionMap(CallLogStore.PROJECTION_MAP);
			
			final SQLiteDatabase db = helper.getDatabase();
			
			if (idPhoneLog!=null){
				String where = "idPhoneLog = ?";
				String[] whereArgs = new String[] { idPhoneLog.toString() };
				
				cursor = qb.query(db, CallLogStore.PROJECTION, where, whereArgs, null, null, null);
				// Returning here still closes the cursor in the finally block.
				if (cursor!=null && cursor.getCount() >= 1){
					cursor.moveToFirst();
					
					return new CallLogEntry(cursor);
				}				
				// This cursor is closed here because the variable is reused for the time query;
				// the finally block sees only the last cursor.
				if (cursor!=null){
					cursor.close();
				}
			}
			
			if (time == null){
				return null;
			}
			
			long bestDiff = Long.MAX_VALUE;
			
			// Example: time 100000 searches rows timed 95000 through 105000 inclusive.
			Long startTime = time - 5000;
			Long endTime = time + 5000;
			
			String where = "time >= ? AND time <= ? AND number = ?";
			
			String[] whereArgs = new String[] { startTime.toString(), endTime.toString(), number };
			cursor = qb.query(db, CallLogStore.PROJECTION, where, whereArgs, null, null, null);
			
			if (cursor==null || cursor.getCount() <= 0){
				return null;
			}

			// A single match is returned without measuring its distance.
			if (cursor.getCount() == 1){
				cursor.moveToFirst();
				return new CallLogEntry(cursor);
			}
			
			// The cursor starts before the first row, so every row is visited. Example: for time
			// 10000, rows at 8000 and 12500 give diffs of 2000 and 2500, so 8000 wins. On a tie
			// the earlier row stays, since only a strictly smaller diff replaces it.
			while (cursor.moveToNext()){
				CallLogEntry entry = new CallLogEntry(cursor);
				long diff = entry.time - time;
				if (diff < 0){
					diff = -diff;
				}
				
				if (diff < bestDiff){
					nearestEntry = entry;
					bestDiff = diff;
				}
			}
			
			return nearestEntry;
		} catch (Throwable err){
			CrashHandler.report(err);
			return nearestEntry;
		} finally {
			if (cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	
	/**
	 * Merges new values into the entry in memory only; saveCall decides whether to save it. An
	 * existing phone-log id is kept. Time is overwritten only when an id is supplied. Duration
	 * only fills a value of zero or less. Empty strings and null objects leave their fields
	 * unchanged. Errors are reported, not thrown.
	 */
	private static void updateCallLogEntry(CallLogEntry currentEntry,
			Long idPhoneLog,
			Long time,
			int duration,
			String number,
			String name,
			String message,
			CallType callType,
			BlockAction blockAction,
			Boolean hidden,
			String blockReason){
		try {
			if (idPhoneLog != null){
				if (currentEntry.phoneLogId == null){
					currentEntry.phoneLogId = idPhoneLog;
				}
				
				currentEntry.time = time;
			}
			
			if (currentEntry.duration <= 0){
				currentEntry.duration = duration;
			}
			
			if (!TextUtils.isEmpty(number)){
				currentEntry.number = number;
			}
			
			if (!TextUtils.isEmpty(name)){
				currentEntry.name = name;
			}
			
			if (!TextUtils.isEmpty(message)){
				currentEntry.message = message;
			}
			
			if (callType != null){
				currentEntry.callType = callType.value;
			}
			
			if (blockAction != null){
				// The reason is applied only together with a non-null action; a reason alone is
				// dropped.
				currentEntry.action = new BlockDecision(blockAction.value, blockReason, null);
			}
			
			if (hidden != null){
				currentEntry.hidden = hidden;
			}
		} catch (Throwable err){
			CrashHandler.report(err);
		}
	}
	
	/**
	 * Calls with a non-positive time are dropped. A null time fails on unboxing and is reported
	 * through CrashHandler. With a phone-log id, the stored entry of that call takes the supplied
	 * values and is saved in place; otherwise a new entry is inserted.
	 */
	public static void saveCall(Context context,
			Long idPhoneLog,
			Long time, int durationSeconds,
			String number, String callerName,
			String message, CallType callType,
			BlockAction blockAction, Boolean hidden, String blockReason){
		try {
			if (time<=0) {
				return;
			}
			
			// With a null id, only the nearby-time search runs.
			CallLogEntry currentEntry = findNearestEntry(context, idPhoneLog, time, number);

			if (currentEntry != null){			
				updateCallLogEntry(currentEntry,
						idPhoneLog,
						time,
						durationSeconds,
						number,
						callerName,
						message,
						callType,
						blockAction,
						hidden,
						blockReason);				
				// A phone-log record is saved into the entry of its call. Without an id, the entry
				// found is another call or message near in time, and keeps its own row.
				if (idPhoneLog != null){
					currentEntry.save(context);
					return;
				}
			}
			
			// Reached when nothing was found, or when an entry was found without a phone-log id;
			// either way a new row is written.
			CallLogEntry entry = new CallLogEntry(idPhoneLog, time, durationSeconds, number, callerName, message, callType, blockAction, hidden, blockReason);
			entry.save(context);
		} catch (Throwable err){
			CrashHandler.report(err);
		}
	}
	
	/**
	 * Pushes a call stamped with the current time and a formatted number onto the shared stack.
	 * Empty numbers are ignored. Nothing is written until a processor thread drains the stack.
	 */
	public static void enqueuePendingCall(ArrayList rules, String number, String message, CallDirection direction){
		if (TextUtils.isEmpty(number)){
			return;
		}
		
		PendingCall pendingCall = new PendingCall();
		pendingCall.rules = rules;
		pendingCall.time = (new Date()).getTime();
		pendingCall.number = PhoneNumberUtils.formatNumber(number);
		pendingCall.message = message;
		pendingCall.direction = direction;

		pendingCalls.push(pendingCall);
	}
	
	/**
	 * Starts a separate low-priority CallBlockRetry thread for each call; the thread is neither
	 * tracked nor joined.
	 */
	static void scheduleRetry(Context context, String number, long time, CallType callType){
		// The call type's value finds the record in the system call log.
		Thread t = new Thread(new CallBlockRetry(context, number, time, callType.value));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}	
	
	/**
	 * Does nothing while a call is in progress. When idle, it interrupts any running clearer and
	 * starts a new one, so the two-second wait counts from now.
	 */
	static void restartQueueClearer() {
		if (!CallTerminator.isCallIdle()){
			return;
		}
		
		try {
			if (worker!=null && worker.isAlive() && !worker.isInterrupted()){
				worker.interrupt();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		worker = new Thread(new QueueClearer());
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}
	
	/**
	 * synchronized covers only creating and starting the thread; the processor runs outside it.
	 */
	public static synchronized void startProcessing(Context context, Handler handler, Date date) {
    	new Thread(new PendingCallProcessor(date, context, handler)).start(); 
    }

	/**
	 * Runs a query whose third column is a count, and stores its first row under statKey as tag,
	 * formatted number and times. When the query returns no rows, statKey is left absent.
	 */
	private static void putTopStat(SQLiteDatabase db, JSONObject stats, String query, String statKey) {
		Cursor cursor = null;
		
		try {
    		cursor = db.rawQuery(query, null);    		
    		JSONObject caller = new JSONObject();
    		if (cursor.moveToNext()){
    			caller.put("tag", cursor.getString(cursor.getColumnIndex("name")));
    			caller.put("number", PhoneNumberUtils.formatNumber(cursor.getString(cursor.getColumnIndex("number"))));
    			// Index 2 is the COUNT(*) column of each query passed in.
    			caller.put("times", cursor.getInt(2));
    			stats.put(statKey, caller);
    		}
    	} catch (Throwable err){
    		CrashHandler.report(err);
    	} finally {
    		if (cursor != null && !cursor.isClosed()){
    			cursor.close();
    		}
    	}		
	}
	
	/**
	 * Deletes a call by its system call-log id from the app's table and from the system call log.
	 * Each deletion has its own try, so a failure in the first still lets the second run.
	 */
	public static void deleteCallLog(Context context, String idPhoneLog){
		if (TextUtils.isEmpty(idPhoneLog)){
			return;
		}
		
		try {
			final BlockerDbHelper helper = new BlockerDbHelper(context);
			
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("callLogs");
			qb.setProjectionMap(CallLogStore.PROJECTION_MAP);
			
			String where = "idPhoneLog = ?";
			String[] whereArgs = new String[] { idPhoneLog };
			
			SQLiteDatabase db = helper.openDatabase();
			db.delete("callLogs", where, whereArgs);
			
		} catch (Throwable err) {
			CrashHandler.report(err);
		}
		
		try {
			ContentResolver resolver = context.getContentResolver();
			String selection = "_id = ?"; 
			String[] selectionArgs = new String[] { idPhoneLog };
			resolver.delete(CallLog.Calls.CONTENT_URI, selection , selectionArgs);
		} catch (Throwable err){
			CrashHandler.report(err);
		}
	}
	
	/**
	 * Returns one page of callLogs as JSON, newest first, optionally narrowed by hidden flag and
	 * by a substring of number or name. On an error, whatever had been added to the result is
	 * returned.
	 */
	public static JSONObject getCallLogPage(Context context,
								  int page,
								  int pageSize,
								  String filter,
								  Boolean hidden,
								  Boolean ommitStats){
			Cursor cursor = null;
			JSONObject result = new JSONObject();
			try {	
				String order = String.format("%s DESC", "time");
				
				String where = "";
				String[] whereArgs = null;
				// A null hidden lists every row; true lists only hidden rows; false lists the
				// rest.
				if (hidden==null){				
					where = "";
				} else if (hidden){
					where += "hidden == 1";					
				} else {
					where += "hidden <> 1";
				}
				
				final BlockerDbHelper helper = new BlockerDbHelper(context);
				
				final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("callLogs");
				qb.setProjectionMap(CallLogStore.PROJECTION_MAP);
				
				SQLiteDatabase db = helper.getDatabase();				
				if (TextUtils.isEmpty(filter)){
					cursor = qb.query(db, CallLogStore.PROJECTION, where, null, null, null, order);
				} else {
					if (!TextUtils.isEmpty(where)){
						where += " AND ";
					}
					where += "(number LIKE '%' || ? || '%' OR name like '%' || ? || '%')";
					whereArgs = new String[] { filter, filter };
					
					cursor = qb.query(db, CallLogStore.PROJECTION, where, whereArgs, null, null, order);
				}
								
				if (cursor==null){
					return result;
				}
				
				int totalEntries = cursor.getCount();
				
				// page is a row offset, not a page number, and is clamped to the row count.
				if (page > totalEntries){
					page = totalEntries;
				}
				
				// moveToPosition(page - 1) leaves the cursor just before row page, so the first
				// moveToNext lands on it. Example: page 20 with pageSize 10 returns rows 20 to 29,
				// zero-based. A negative page leaves the cursor before the first row.
				if (page >= 0){
					cursor.moveToPosition(page - 1);				
				}

				int i = 0;
				ArrayList calls = new ArrayList();
		
				// i counts the entries returned, at most pageSize of them
				while (i < pageSize && cursor.moveToNext()) {
					CallLogEntry entry = new CallLogEntry(cursor);
					
					JSONObject jEntry = entry.toJson(context);					
					i++;
					
					calls.add(jEntry);
				}
		
				// Statistics are added only for the first offset and when not omitted. Each query
				// picks the number with the most matching rows.
				if (page==0 && !ommitStats){
					JSONObject stats = new JSONObject();
					putTopStat(db, stats, "SELECT name, number, COUNT(*) FROM callLogs WHERE (callType = 1 OR callType = 3) AND (message IS NULL OR LENGTH(message) = 0) AND LENGTH(number) > 0 GROUP BY number ORDER BY COUNT(*) DESC LIMIT 1", "topCaller");
					putTopStat(db, stats, "SELECT name, number, COUNT(*) FROM callLogs WHERE callType = 2 AND (message IS NULL OR LENGTH(message) = 0) AND LENGTH(number) > 0 GROUP BY number ORDER BY COUNT(*) DESC LIMIT 1", "topCalled");
					putTopStat(db, stats, "SELECT name, number, COUNT(*) FROM callLogs WHERE LENGTH(message) > 0 GROUP BY number ORDER BY COUNT(*) DESC LIMIT 1", "topTexter");
					putTopStat(db, stats, "SELECT name, number, COUNT(*) FROM callLogs WHERE actionTaken > 0 GROUP BY number ORDER BY COUNT(*) DESC LIMIT 1", "topBlocked");
					
					result.put("stats", stats);
				}
				
				// currentPage is the offset after this page. Example: page 20 with 10 entries
				// returned gives 30.
				int currentPage = i + page;
		
				JSONArray jCalls = new JSONArray(calls); 
		
				result.put("totalEntries", totalEntries);
				result.put("totalPages", totalEntries);
				result.put("currentPage", currentPage);
				result.put("listHidden", hidden);
				result.put("calls", jCalls);
			} catch (Throwable err){
				CrashHandler.report(err);
			} finally {
				if (cursor!=null && !cursor.isClosed()){
					cursor.close();
				}
			}
			
			return result;
	}	
}
