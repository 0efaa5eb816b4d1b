/*
 * Robolectric tests of CallLogManager over the PhoneProvider stub. Each test starts with a cleared
 * static database handle and a registered provider, fills the system log or contacts through the
 * stub, then reads the app's log back as JSON pages. Logging and deleting run asynchronously, so
 * results are polled with bounded sleeps. The tests cover a queued call logged when the listener
 * sees idle, a hide rule that flags the entry and removes the system record, system calls read
 * back as entries, and paging, search and statistics.
 */
package talberia.cBlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProvider;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.BlockerDbHelper;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.CallType;
import talberia.cBlocker.callcontrol.CallTerminator;

@RunWith(RobolectricTestRunner.class)
public class CallLogManagerTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The log database handle is static: each test opens its own
		staticField(BlockerDbHelper.class, "database").set(null, null);
		PhoneProvider.register();
	}

	/**
	 * setAccessible lets get and set reach private static fields.
	 */
	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * The last argument is true exactly when offset is nonzero. As the assertions below show,
	 * hidden = false leaves hidden entries out and null takes no side.
	 */
	private JSONObject page(int offset, int size, String filter, Boolean hidden) {
		return CallLogManager.getCallLogPage(context, offset, size, filter, hidden, offset != 0);
	}

	/**
	 * At most 100 polls of the first 10 entries, 100 ms apart (about 10 s); a count above 10 could
	 * never be met.
	 */
	private JSONArray waitForCalls(Boolean hidden, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONArray calls = page(0, 10, null, hidden).optJSONArray("calls");
			if (calls != null && calls.length() >= count) {
				return calls;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("calls not logged");
	}

	/**
	 * Counts the rows left in the system call log, as the stub serves them.
	 */
	private int systemCalls() {
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void queuedCallIsLoggedAtIdleWithActionReasonNameAndDuration() throws Exception {
		// The entry's name should come from this contact, not from the rule's tag.
		PhoneProvider.addContact(context, "1", "Ann", "5551234");
		PhoneTestSupport.useConfig(context, new JSONObject("{block:{entries:[{pattern:'5551234',action:2,tag:'Pest'}]}}"));
		// Listening starts with the service, before the call (it reports the idle state at once)
		CallTerminator.startListening(context);
		// The listener is driven directly by reading the static _instance that startListening set.
		PhoneStateListener listener = (PhoneStateListener) staticField(CallTerminator.class, "_instance").get(null);
		// Waits up to 2 s for the queue to empty, so the idle state reported at start cannot
		// consume the call queued below.
		for (int i = 0; i < 100 && !CallLogManager.pendingCalls.isEmpty(); i++) {
			Thread.sleep(20);
		}
		ArrayList rules = BlockDatabase.findDecisions(context, "5551234", CallDirection.INCOMING);
		CallLogManager.enqueuePendingCall(rules, "5551234", null, CallDirection.INCOMING);
		// Off-hook, 1.1 s, then idle: the duration, counted in seconds from off-hook, is at least
		// 1.
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		Thread.sleep(1100);
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");

		JSONObject call = waitForCalls(null, 1).getJSONObject(0);
		assertEquals("Ann", call.getString("name"));
		assertEquals(BlockAction.SEND_TO_VOICEMAIL.value, call.getInt("action"));
		assertEquals("Blocked number", call.getString("reason"));
		assertEquals(CallType.CALL_TYPE_INCOMING.value, call.getInt("callType"));
		assertFalse(call.getBoolean("hidden"));
		// Dated from off-hook, in seconds
		assertTrue(call.toString(), call.getInt("duration") >= 1 && call.getInt("duration") < 10);
	}

	@Test
	public void hiddenCallIsFlaggedAndRemovedFromTheSystemLog() throws Exception {
		// No contact matches this number, so the rule's tag becomes the name.
		PhoneTestSupport.useConfig(context, new JSONObject("{hide:{entries:[{pattern:'5559876',tag:'Spam'}]}}"));
		page(0, 10, null, null);
		// Dated now and of the incoming type, so it lies in the ±10 s window that
		// CallLogStore.findCallByNumber searches for an incoming call.
		PhoneProvider.addCall(context, "5559876", null, 0, System.currentTimeMillis(), CallLog.Calls.INCOMING_TYPE);

		ArrayList rules = BlockDatabase.findDecisions(context, "5559876", CallDirection.INCOMING);
		CallLogManager.enqueuePendingCall(rules, "5559876", null, CallDirection.INCOMING);
		// Processing is started directly, with a handler on the main looper, instead of through a
		// call-state change.
		CallLogManager.startProcessing(context, new Handler(Looper.getMainLooper()), null);

		JSONObject call = waitForCalls(true, 1).getJSONObject(0);
		assertTrue(call.getBoolean("hidden"));
		assertEquals(BlockAction.HIDE_FROM_CALL_LOG.value, call.getInt("action"));
		assertEquals("Hidden number", call.getString("reason"));
		assertEquals("Spam", call.getString("name"));
		// The hidden entry is left out when only shown entries are asked for.
		assertEquals(0, page(0, 10, null, false).getJSONArray("calls").length());
		// The system record is deleted asynchronously: up to about 10 s of polling.
		for (int i = 0; i < 100 && systemCalls() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, systemCalls());
	}

	@Test
	public void importsTheSystemLogOnCreationAndDeletesAnEntry() throws Exception {
		long id = PhoneProvider.addCall(context, "5550101", "Ann", 42, 1000000L, CallLog.Calls.INCOMING_TYPE);
		PhoneProvider.addCall(context, "5550202", null, 7, 2000000L, CallLog.Calls.OUTGOING_TYPE);

		// Both system records come back as entries, newest first, so the one at 1000000 ms is at
		// index 1.
		JSONArray calls = page(0, 10, null, false).getJSONArray("calls");
		assertEquals(2, calls.length());
		JSONObject older = calls.getJSONObject(1);
		assertEquals(id, older.getLong("id"));
		assertEquals("5550101", older.getString("number"));
		assertEquals("Ann", older.getString("name"));
		assertEquals(42, older.getInt("duration"));
		assertEquals(1000000L, older.getLong("time"));
		assertEquals(CallLog.Calls.INCOMING_TYPE, older.getInt("callType"));
		assertEquals(BlockAction.NO_ACTION.value, older.getInt("action"));
		assertEquals(CallLog.Calls.OUTGOING_TYPE, calls.getJSONObject(0).getInt("callType"));

		// The same call saved again is merged into its entry
		CallLogManager.saveCall(context, id, 1000000L, 42, "5550101", null, null, CallType.CALL_TYPE_INCOMING, BlockAction.HUNG_UP, false, null);
		calls = page(0, 10, null, false).getJSONArray("calls");
		assertEquals(2, calls.length());
		assertEquals(BlockAction.HUNG_UP.value, calls.getJSONObject(1).getInt("action"));
		assertEquals("Ann", calls.getJSONObject(1).getString("name"));

		// Deleting by id removes the entry and its system record: one system row is left.
		CallLogManager.deleteCallLog(context, String.valueOf(id));
		calls = page(0, 10, null, null).getJSONArray("calls");
		assertEquals(1, calls.length());
		assertEquals("5550202", calls.getJSONObject(0).getString("number"));
		assertEquals(1, systemCalls());
	}

	@Test
	public void pagesSearchAndStatistics() throws Exception {
		long now = System.currentTimeMillis();
		// Each row is a minute older than the one before. The first two share a number and are
		// hung up, giving topCaller and topBlocked 2 each; the outgoing row is topCalled and the
		// SMS row topTexter.
		String[][] rows = {{"5550001", "Ann", null}, {"5550001", "Ann", null}, {"5550002", "Bob", null}, {"5550003", "Cy", "hello"}, {"5550004", "Dee", null}};
		CallType[] types = {CallType.CALL_TYPE_INCOMING, CallType.CALL_TYPE_INCOMING, CallType.CALL_TYPE_OUTGOING, CallType.CALL_TYPE_INCOMING_SMS, CallType.CALL_TYPE_INCOMING};
		for (int i = 0; i < rows.length; i++) {
			BlockAction action = i < 2 ? BlockAction.HUNG_UP : BlockAction.NO_ACTION;
			CallLogManager.saveCall(context, null, now - i * 60000L, 3, rows[i][0], rows[i][1], rows[i][2], types[i], action, false, null);
		}

		JSONObject first = page(0, 2, null, null);
		// A page holds at most size entries while totalEntries counts all 5.
		assertEquals(2, first.getJSONArray("calls").length());
		assertEquals(5, first.getInt("totalEntries"));
		JSONObject stats = first.getJSONObject("stats");
		assertEquals("Ann", stats.getJSONObject("topCaller").getString("tag"));
		assertEquals(2, stats.getJSONObject("topCaller").getInt("times"));
		assertEquals("Bob", stats.getJSONObject("topCalled").getString("tag"));
		assertEquals("Cy", stats.getJSONObject("topTexter").getString("tag"));
		assertEquals("Ann", stats.getJSONObject("topBlocked").getString("tag"));
		assertEquals(2, stats.getJSONObject("topBlocked").getInt("times"));

		// Following currentPage visits every entry once, newest first
		List<Long> times = new ArrayList<Long>();
		for (int offset = 0; offset < 5; ) {
			JSONObject result = page(offset, 2, null, null);
			JSONArray calls = result.getJSONArray("calls");
			assertTrue(calls.length() > 0 && calls.length() <= 2);
			for (int i = 0; i < calls.length(); i++) {
				times.add(calls.getJSONObject(i).getLong("time"));
			}
			// currentPage is the offset of the next page: 0, 2, 4, then 5, which ends the loop.
			offset = result.getInt("currentPage");
		}
		List<Long> expected = new ArrayList<Long>();
		for (int i = 0; i < rows.length; i++) {
			expected.add(now - i * 60000L);
		}
		assertEquals(expected, times);

		// The filter matches a name, and only one row has it.
		JSONArray found = page(0, 10, "Bob", null).getJSONArray("calls");
		assertEquals(1, found.length());
		assertEquals("5550002", found.getJSONObject(0).getString("number"));
	}
}
