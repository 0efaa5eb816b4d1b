/*
 * Drives the started Service the way the phone would: shadow call-state changes, an outgoing-call
 * broadcast and ACTION_TIME_TICK broadcasts. It then checks what comes out: toasts, the hang-ups
 * and dial codes TelephonyStandIn records, call-log entries, ringer volume and the notifications
 * with ids 10 and 30. setUp resets the static state that outlives a test, including
 * CallTerminator's fields and CallLogManager's queue, before it builds a fresh Service. tearDown
 * returns the phone to idle and waits for CallBlocker.blockLock to be released, so background
 * block work from one test cannot reach the next. Each test stores its config with
 * PhoneTestSupport.storeConfig before it simulates any call.
 */
package talberia.cBlocker.callcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static talberia.cBlocker.PhoneTestSupport.idle;
import static talberia.cBlocker.PhoneTestSupport.logged;
import static talberia.cBlocker.PhoneTestSupport.rule;
import static talberia.cBlocker.PhoneTestSupport.storeConfig;
import static talberia.cBlocker.PhoneTestSupport.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ReplacementServer;
import stubs.TelephonyStandIn;
import talberia.cBlocker.App;
import talberia.cBlocker.Service;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.CallType;
import talberia.cBlocker.account.PrefsStore;
import talberia.cBlocker.res.StringRes;

/**
 * Calls as the phone reports them to the started Service, and the minute tick.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControlTest {
	private Application app;
	private TelephonyManager phone;
	private NotificationManager notifications;
	/**
	 * CallLogManager's static pendingCalls stack, reached by reflection. The tests treat a
	 * non-empty stack as the sign that a ringing call has been taken up for logging.
	 */
	private Stack<?> queue;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TelephonyStandIn.reset();
		// Statics live on between the tests of this class.
		CallTerminator._instance = null;
		CallTerminator.lastRingTime = 0;
		CallTerminator.lastCallDate = null;
		// The calls queued for the call log
		Field pendingCalls = Class.forName("talberia.cBlocker.CallLogManager").getDeclaredField("pendingCalls");
		pendingCalls.setAccessible(true);
		queue = (Stack<?>) pendingCalls.get(null);
		queue.clear();
		// The forwarding flag is kept in preferences, so it is set to false here and every test
		// starts with forwarding off.
		PrefsStore.putBoolean(app, "FORWARDING_CALLS", false);
		Service service = Robolectric.buildService(Service.class).create().get();
		// The TelephonyManager comes from the created service, and its shadow's setCallState is
		// what drives every call state below.
		phone = service.getSystemService(TelephonyManager.class);
		notifications = app.getSystemService(NotificationManager.class);
	}

	@After
	public void tearDown() throws Exception {
		// Ends any call a test left ringing or off-hook, then waits for the lock so that no block
		// pass is still running when the next setUp clears the statics.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		waitFor(() -> !CallBlocker.blockLock.isLocked());
	}

	@Test
	public void blockedRingIsHungUpWithToastAndLoggedAtIdle() throws Exception {
		storeConfig(app, rule("block", "2025550101", BlockAction.HUNG_UP, CallDirection.INCOMING));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "2025550101");
		// The toast shows up asynchronously, so the test polls for it before it compares the text.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(StringRes.callBlocked), ShadowToast.getTextOfLatestToast());

		// The headset press answers the call: the hang-ups go on without holding up the phone's state
		waitFor(() -> CallTerminator.endingCall);
		// The one-second bound fails if the OFFHOOK state change has to wait for the hang-up work
		// to finish.
		long start = System.currentTimeMillis();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertTrue(System.currentTimeMillis() - start < 1000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		waitFor(() -> TelephonyStandIn.hangUps() > 0);
		waitFor(() -> !logged(app, "2025550101").isEmpty());
		// Exactly one entry is expected, in the form action/call type/third field, and the third
		// field here is the text null.
		assertEquals(Arrays.asList(BlockAction.HUNG_UP.value + "/" + CallType.CALL_TYPE_INCOMING.value + "/null"),
				logged(app, "2025550101"));
	}

	@Test
	public void allowedRingIsLeftRinging() throws Exception {
		JSONObject config = rule("allow", "2025550202", null, null);
		// rule() puts its list under the name given as its first argument, so the block list is
		// copied into the allow config to get one config in which the same number is both allowed
		// and blocked.
		config.put("block", rule("block", "2025550202", BlockAction.HUNG_UP, CallDirection.INCOMING).get("block"));
		storeConfig(app, config);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "2025550202");
		// Waits until the call is queued for logging and the block pass has released its lock, so
		// the assertions below see the final decision.
		waitFor(() -> !queue.isEmpty());
		waitFor(() -> !CallBlocker.blockLock.isLocked());

		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, TelephonyStandIn.hangUps());
	}

	@Test
	public void ringMutesTheRingerAlsoAfterAFailedMute() throws Exception {
		// A context whose AUDIO_SERVICE lookup throws the same SecurityException that a refused Do
		// Not Disturb change gives.
		Context refusing = new ContextWrapper(app) {
			@Override
			public Object getSystemService(String name) {
				if (AUDIO_SERVICE.equals(name)) {
					throw new SecurityException("Not allowed to change Do Not Disturb state");
				}
				return super.getSystemService(name);
			}
		};
		// The single permit must be free before the failing mute, so that the check afterwards
		// shows whether the failure gave the permit back.
		waitFor(() -> CallBlocker.volumeSemaphore.availablePermits() == 1);
		CallBlocker.muteAndScheduleRestore(refusing);

		AudioManager audio = app.getSystemService(AudioManager.class);
		// Worked case: the ring volume starts at 5, drops to 1 as soon as setCallState returns,
		// and is later restored to 5. If the failed mute above had kept the permit, the drop to 1
		// would not happen.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "2025550909");
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_RING) == 5);
	}

	@Test
	public void blockedOutgoingNumberIsHungUpWithToast() throws Exception {
		storeConfig(app, rule("block", "2025550303", BlockAction.BLOCK_OUTGOING, CallDirection.OUTGOING));
		// An outgoing call reaches the app as an ordered ACTION_NEW_OUTGOING_CALL broadcast that
		// carries the dialled number.
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "2025550303");
		app.sendOrderedBroadcast(call, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(app.getString(StringRes.callBlocked), ShadowToast.getTextOfLatestToast());
		assertEquals(1, TelephonyStandIn.hangUps());
	}

	@Test
	public void activeForwardRuleDialsItsCodesAndShowsNotification() throws Exception {
		// The entry runs from today's midnight to midnight plus 86399000 ms (23:59:59) on every
		// weekday, so any tick today falls inside it and the notification shows 23:59 as the end.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		JSONObject entry = new JSONObject().put("startTime", day.getTimeInMillis())
				.put("endTime", day.getTimeInMillis() + 86399000).put("number", "2025550404");
		for (String weekDay : new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
			entry.put(weekDay, true);
		}
		// {number} is replaced by the entry's number, and '#' reaches the dialler as %23. So
		// "*21*{number}#" becomes "*21*2025550404%23" and "#21#" becomes "%2321%23".
		JSONObject callForward = new JSONObject().put("activationCode", "*21*{number}#")
				.put("deactivationCode", "#21#").put("entries", new JSONArray().put(entry));
		JSONObject config = new JSONObject().put("groups", new JSONArray()).put("callForward", callForward);
		storeConfig(app, config);

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// idle() runs the work the tick queued. The first tick finds the entry active, dials the
		// activation code and posts notification 10.
		idle();
		assertEquals(Arrays.asList("*21*2025550404%23"), TelephonyStandIn.dialled());
		assertEquals("Calls are forwarded to 2025550404 until 23:59",
				shadowOf(shadowOf(notifications).getNotification(10)).getContentText().toString());

		// With no entries left, the next tick dials the deactivation code once more and removes
		// notification 10.
		callForward.put("entries", new JSONArray());
		storeConfig(app, config);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(Arrays.asList("*21*2025550404%23", "%2321%23"), TelephonyStandIn.dialled());
		assertNull(shadowOf(notifications).getNotification(10));
	}

	@Test
	public void repeatedShortCallsRaiseTheSmartBlockNotification() throws Exception {
		// The block config holds only the group with id "S-SMART" and no entries, so any
		// notification comes from repeated calls and not from a rule.
		JSONObject config = new JSONObject().put("groups", new JSONArray()).put("block",
				new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("id", "S-SMART")))
						.put("entries", new JSONArray()));
		storeConfig(app, config);
		// Two numbers keep calling; the second one's notification takes the place of the first one's.
		for (final String number : new String[] {"2025550505", "2025550808"}) {
			for (int calls = 1; calls <= 2; calls++) {
				// A final copy of the loop counter for the lambdas below; after call n, n entries
				// are expected for this number.
				final int logged = calls;
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
				// The processor that logged the last call may still be running and take this one too.
				waitFor(() -> !queue.isEmpty() || logged(app, number).size() == logged);
				waitFor(() -> !CallBlocker.blockLock.isLocked());
				shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
				waitFor(() -> logged(app, number).size() == logged);
			}
			// Matches on number.substring(7), the last three digits ("505", then "808"), which
			// appear whether or not the text shows the number formatted with dashes. Notification
			// 30 is replaced, not added to.
			waitFor(() -> shadowOf(notifications).getNotification(30) != null && shadowOf(
					shadowOf(notifications).getNotification(30)).getContentText().toString().contains(number.substring(7)));
		}

		Notification notification = shadowOf(notifications).getNotification(30);
		// Launches App with the intent saved in the notification's contentIntent, which opens the
		// dialog for the latest number, shown formatted as 202-555-0808.
		Robolectric.buildActivity(App.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("202-555-0808"));

		// The block button adds a hang-up rule, then ends the process: that exit is refused here.
		ReplacementServer server = ReplacementServer.start();
		// This manager allows every permission, including removing it again in finally, and turns
		// System.exit into a SecurityException. On Java 18 and later setSecurityManager throws
		// unless the JVM runs with java.security.manager=allow.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Reached only when the click and the queued work finish without calling System.exit.
			// A refused exit ends up in the empty catch below.
			fail("the process did not end");
		} catch (SecurityException expected) {
		} finally {
			// Runs on every path, so later tests get exit back and the backend URL's server is
			// shut down.
			System.setSecurityManager(null);
			server.stop();
		}
		// The block button's rule is the first block entry. It keeps the number in the formatted
		// form the dialog showed and uses the HUNG_UP action value.
		JSONObject rule = PrefsStore.getJsonValue(app, "CONFIG_STORE", "config").getJSONObject("block")
				.getJSONArray("entries").getJSONObject(0);
		assertEquals("202-555-0808", rule.getString("pattern"));
		assertEquals(BlockAction.HUNG_UP.value, rule.getInt("action"));
	}
}
