/*
 * Drives each NativeAccessPlugIn action through execute against a fresh plugin, with a
 * ReplacementServer started and stopped around every test. The plugin's host is a lambda that
 * files each result under its callback id; call() returns an immediate result, or for a kept
 * callback pumps the main looper until an answer is filed. The tests cover the time picker across
 * activity recreation, preferences and the service, account and config calls, error statuses, call
 * log and contacts pages, licence, store and device lookups.
 */
package talberia.cBlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import talberia.DeviceInfo;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.CallType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.PhoneProvider;
import stubs.ReplacementServer;

/** Each plugin action through execute, with each result as the host receives it. */
@RunWith(RobolectricTestRunner.class)
public class NativeAccessPlugInTest {
	/**
	 * Concurrent, so results filed from any thread are seen by the polling loop in call().
	 */
	private final Map<String, PluginResult> answers = new ConcurrentHashMap<>();
	private NativeAccessPlugIn plugin;
	private App app;
	private ReplacementServer server;
	/**
	 * Makes each callback id unique, such as "getBoolean7".
	 */
	private int calls;

	@Before
	public void setUp() throws Exception {
		server = ReplacementServer.start();
		// An activity that is only created serves as the context; the plugin itself is built
		// separately.
		app = Robolectric.buildActivity(App.class).create().get();
		plugin = new NativeAccessPlugIn();
		plugin.host = (result, callbackId) -> answers.put(callbackId, result);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Calls the action as the host does; a kept callback is waited for (bounded) and returned. */
	private PluginResult call(String action, Object... args) throws Exception {
		// The args array becomes the JSON arguments, e.g. call("LogOn", email, pw, false) gives
		// three of them.
		String callbackId = action + (++calls);
		PluginResult result = plugin.execute(action, new JSONArray(args), callbackId);
		if (!result.getKeepCallback()) {
			return result;
		}
		// A kept callback must come with a NO_RESULT placeholder.
		assertEquals(Status.NO_RESULT, result.getStatus());
		// Up to 200 rounds of 50 ms (about 10 s), each idling the main looper so posted work runs.
		for (int i = 0; i < 200 && !answers.containsKey(callbackId); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNotNull(action + " answered", answers.get(callbackId));
		return answers.get(callbackId);
	}

	private static JSONObject json(PluginResult result) throws Exception {
		// Only for results whose message is a JSON object.
		return new JSONObject(result.getMessage());
	}

	@Test
	public void timePickerAnswersTheTimeSetOnTheDialog() throws Exception {
		// setup() takes the activity to resumed, so the dialog fragment can show.
		ActivityController<App> screen = Robolectric.buildActivity(App.class).setup();
		PluginResult pending = plugin.execute("timePickerDialog", new JSONArray("[21,30]"), "time");
		assertTrue(pending.getKeepCallback());
		shadowOf(Looper.getMainLooper()).idle();
		// Turning the phone recreates the activity while the dialog shows.
		screen.recreate();
		// State saved after the recreation, as a process would save it before being killed.
		Bundle saved = new Bundle();
		screen.saveInstanceState(saved);
		TimePickerDialog dialog = (TimePickerDialog) ((TimePickerFragment) screen.get().getFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		// Set to 9:05, answered as "9:5": hour and minute without zero padding.
		dialog.updateTime(9, 5);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		// The answer still reaches the callback given before the activity was recreated.
		assertEquals(Status.OK, answers.get("time").getStatus());
		assertEquals("\"9:5\"", answers.get("time").getMessage());

		// A restored process shows the dialog again, with no callback left to answer
		answers.clear();
		App restored = Robolectric.buildActivity(App.class).setup(saved).get();
		dialog = (TimePickerDialog) ((TimePickerFragment) restored.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(answers.isEmpty());
	}

	@Test
	public void setBooleanIsReadByGetBooleanAndStopsTheService() throws Exception {
		// Clears earlier starts so the stopped service read next comes from this call.
		shadowOf(app).clearStartedServices();
		assertEquals(Status.OK, call("setBoolean", "serviceStateActive", false).getStatus());
		assertEquals("false", call("getBoolean", "serviceStateActive").getMessage());
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(Service.class.getName(), stopped.getComponent().getClassName());
		call("setBoolean", "serviceStateActive", true);
		assertEquals("true", call("getBoolean", "serviceStateActive").getMessage());
	}

	@Test
	public void accountAndConfigAgainstTheBackend() throws Exception {
		assertEquals(Status.OK, call("registerAccount", "ann@mail.example", "pw1", "", "en", false).getStatus());
		assertEquals("ann@mail.example", json(call("getRegisteredEmail")).getString("email"));
		assertEquals(Status.OK, call("LogOn", "ann@mail.example", "pw1", false).getStatus());
		// A wrong password gives ERROR.
		assertEquals(Status.ERROR, call("LogOn", "ann@mail.example", "wrong", false).getStatus());
		// A password the server takes re-syncs the config.
		assertEquals(Status.OK, call("setRegisteredPassword", "pw1").getStatus());

		JSONObject config = new JSONObject("{\"block\":{\"entries\":[{\"pattern\":\"5550100\",\"action\":1}]}}");
		assertEquals(Status.OK, call("saveConfig", config).getStatus());
		// Drops the local copy in CONFIG_STORE, so what loadConfig returns cannot come from it.
		app.getSharedPreferences("CONFIG_STORE", 0).edit().remove("config").commit();
		JSONObject loaded = json(call("loadConfig"));
		assertEquals("5550100", loaded.getJSONObject("block").getJSONArray("entries").getJSONObject(0)
				.getString("pattern"));

		// The old password is checked first: a wrong one leaves the password as it was.
		assertEquals(Status.ERROR, call("changePassword", "wrong", "pw2").getStatus());
		assertEquals(Status.OK, call("changePassword", "pw1", "pw2").getStatus());
		assertEquals("pw2", json(call("getRegisteredPassword")).getString("password"));
	}

	@Test
	public void refusedPasswordAnswersIllegalAccess() throws Exception {
		// An address the server has no account for.
		assertEquals(Status.OK, call("setRegisteredEmail", "nobody@mail.example").getStatus());
		PluginResult refused = call("setRegisteredPassword", "wrong");
		// Refused passwords give their own status, and the message names it as type.
		assertEquals(Status.ILLEGAL_ACCESS_EXCEPTION, refused.getStatus());
		assertEquals("ILLEGAL_ACCESS_EXCEPTION", json(refused).getString("type"));
	}

	@Test
	public void missingArgumentAndUnknownAction() throws Exception {
		// With no argument, getCallLogs answers ERROR with no message.
		PluginResult missing = call("getCallLogs");
		assertEquals(Status.ERROR, missing.getStatus());
		assertNull(missing.getMessage());
		// Action names are matched exactly: "logon" is not "LogOn".
		assertEquals(Status.INVALID_ACTION, call("logon").getStatus());
	}

	@Test
	public void callLogPageAndDelete() throws Exception {
		// Saved under id 42, which deleteCallLog below takes as a string.
		CallLogManager.saveCall(app, 42L, System.currentTimeMillis(), 30, "5550100", "Ann", null,
				CallType.CALL_TYPE_INCOMING, BlockAction.HUNG_UP, false, "blocked");
		// Filter "5550" finds the entry by part of its number; the empty filter later counts every
		// entry.
		JSONObject page = json(call("getCallLogs", 0, 10, "5550"));
		assertEquals(1, page.getInt("totalEntries"));
		assertEquals(1, page.getJSONArray("calls").length());
		assertEquals(Status.OK, call("deleteCallLog", "42").getStatus());
		assertEquals(0, json(call("getCallLogs", 0, 10, "")).getInt("totalEntries"));
	}

	@Test
	public void contactsPageWithNumbers() throws Exception {
		PhoneProvider.register();
		PhoneProvider.addContact(app, "1", "Ann", "5550100");
		PhoneProvider.addContact(app, "2", "Dan", "5550200");
		PhoneProvider.addContact(app, "3", "Bob", "5550300");
		// Offset 1, size 1, filter "n", with numbers. Two of the three names contain n; the page
		// holds the second of them, and currentPage 2 is offset plus the one entry returned.
		JSONObject page = json(call("getContacts", 1, 1, "n", true));
		assertEquals(2, page.getInt("totalEntries"));
		assertEquals(2, page.getInt("currentPage"));
		JSONObject dan = page.getJSONArray("contacts").getJSONObject(0);
		assertEquals("Dan", dan.getString("name"));
		assertEquals("2", dan.getString("id"));
		assertEquals("5550200", dan.getJSONArray("numbers").getString(0));
	}

	@Test
	public void licenceStaysInactiveAndPurchaseOpensTheStore() throws Exception {
		assertEquals(false, json(call("isLicensed")).getBoolean("IsActive"));
		// purchaseApp answers NO_RESULT at once, with no callback kept, and opens a VIEW intent
		// instead.
		assertEquals(Status.NO_RESULT, call("purchaseApp").getStatus());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("Purchase"));
	}

	@Test
	public void deviceLookupsAndErrorLog() throws Exception {
		// NO_RESULT while that package is absent, OK once it is installed.
		assertEquals(Status.NO_RESULT, call("isHiddenAppInstalled").getStatus());
		PackageInfo hidden = new PackageInfo();
		hidden.packageName = "talberia.cBlocker.Hidden";
		shadowOf(app.getPackageManager()).installPackage(hidden);
		assertEquals(Status.OK, call("isHiddenAppInstalled").getStatus());
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@mail.example", "com.google"));
		// The first id found is kept for the process, so the account decides only if none was cached.
		assertEquals(DeviceInfo.getDeviceId(app), json(call("getDeviceId")).getString("deviceId"));
		// The reported error reaches the log under CrashHandler's tag "talberia.crash", as a
		// throwable whose message is "name: message".
		assertEquals(Status.OK, call("logError", "TypeError", "x is undefined").getStatus());
		assertTrue(ShadowLog.getLogsForTag("talberia.crash").stream()
				.anyMatch(log -> "TypeError: x is undefined".equals(log.throwable.getMessage())));
	}
}
