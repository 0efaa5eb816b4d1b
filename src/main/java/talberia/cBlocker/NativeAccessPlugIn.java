/*
 * Cordova plugin that maps JavaScript action names to native work. execute picks a handler by
 * action string. Reads and writes of stored settings answer at once with OK. Other work starts a
 * new thread running a task object that gets this plugin and the callback id; the call returns
 * NO_RESULT with the callback kept open so the task can answer later. Failures during dispatch
 * become ERROR results through toErrorResult, or ILLEGAL_ACCESS_EXCEPTION results through
 * toCredentialsErrorResult; both helpers are package-visible rather than private.
 */
package talberia.cBlocker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import talberia.license.LicenseApi;
import talberia.cBlocker.account.ConfigManager;
import talberia.crash.CrashHandler;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAccessPlugIn extends Plugin {

	/**
	 * The stored username is passed as both email parameters of the license library. This returns
	 * NO_RESULT without keeping the callback open, unlike the threaded actions.
	 */
	private PluginResult purchaseApp(Activity activity) {
		String email = ConfigManager.getUsername(activity);
		LicenseApi.startPurchase(activity, "YOUR_APP_ID", email, email);
		return new PluginResult(Status.NO_RESULT);
	}

	private PluginResult loadConfig(final Context context, final String callbackId) {
		Thread fetchSettingsTask = new Thread(new FetchSettingsTask(this,
				context, callbackId));
		fetchSettingsTask.start();
		// NO_RESULT with keepCallback true leaves the JavaScript callback registered, so the
		// result FetchSettingsTask sends later still reaches it; the other threaded actions follow
		// the same pattern.
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * If the throwable's message is itself JSON object text, for example {"code":5}, that object
	 * becomes the error payload. Any other message makes the parse throw, and the result carries
	 * no payload. Reporting sits in finally, so it happens whichever way the parse goes.
	 */
	PluginResult toErrorResult(Throwable t) {
		JSONObject details = null;
		try {
			details = new JSONObject(t.getMessage());
		} catch (Throwable e) {
		} finally {
			CrashHandler.report(t);
		}
		if (details != null) {
			return new PluginResult(Status.ERROR, details);
		} else {
			return new PluginResult(Status.ERROR);
		}
	}

	/**
	 * Builds a payload with a fixed type tag, the exception's toString and its message, so the
	 * page can tell rejected credentials apart from other errors.
	 */
	PluginResult toCredentialsErrorResult(
			InvalidCredentialsException t) {
		JSONObject details = new JSONObject();
	try {
		details.put("type", "ILLEGAL_ACCESS_EXCEPTION");
		details.put("exception", t.toString());
		details.put("message", t.getMessage());
	} catch (JSONException e) {
	}
	return new PluginResult(Status.ILLEGAL_ACCESS_EXCEPTION, details);
	}

	/**
	 * Arguments are positional: page index, page size, search text, and whether to include
	 * numbers. A missing or mistyped entry throws JSONException before any thread starts, and
	 * execute turns that into an ERROR result.
	 */
	private PluginResult getContacts(JSONArray arguments, final Context context, final String callbackId) throws JSONException {

		final int pageIndex = arguments.getInt(0);
		final int pageSize = arguments.getInt(1);
		final String query = arguments.getString(2);
		final Boolean includeNumbers = arguments.getBoolean(3);

		Thread contactsTask = new Thread(new ContactsPageTask(this,
				context, pageIndex, pageSize, query, includeNumbers, callbackId));
		contactsTask.start();

		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * Index 0 is the error kind and index 1 the description; LogErrorTask sends the answer later.
	 */
	private PluginResult logError(JSONArray arguments, final String callbackId) throws JSONException {

		final String kind = arguments.getString(0);
		final String description = arguments.getString(1);

		Thread task = new Thread(new LogErrorTask(this, kind, description, callbackId));
		task.start();

		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * Answered on the calling thread straight from ConfigManager, with the value under the
	 * "password" key.
	 */
	private PluginResult getRegisteredPassword(Context context, String callbackId) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("password", ConfigManager.getPassword(context));
		return new PluginResult(Status.OK, response);
	}

	/**
	 * Index 0 holds the phone-log id; the work runs on a background thread.
	 */
	private PluginResult deleteCallLog(JSONArray arguments, final Context context, final String callbackId) throws JSONException {

		final String id = arguments.getString(0);
		Thread callLogsTask = new Thread(new DeleteCallLogTask(this, context, id, callbackId));
		callLogsTask.start();
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult getRegisteredEmail(Context context, String callbackId) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("email", ConfigManager.getUsername(context));
		return new PluginResult(Status.OK, response);
	}

	/**
	 * Same positional layout as getContacts but without the include-numbers flag: page index, page
	 * size, search text.
	 */
	private PluginResult getCallLogs(JSONArray arguments, final Context context, final String callbackId)
			throws JSONException {

		final int pageIndex = arguments.getInt(0);
		final int pageSize = arguments.getInt(1);
		final String query = arguments.getString(2);

		Thread callLogsTask = new Thread(new CallLogPageTask(this, context,
				pageIndex, pageSize, query, callbackId));
		callLogsTask.start();

		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;

	}

	/**
	 * The device id is produced on the background thread by DeviceIdTask, not read here.
	 */
	private PluginResult getDeviceId(Context context, String callbackId) {

		Thread deviceTask = new Thread(new DeviceIdTask(this, context,
				callbackId));
		deviceTask.start();

		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult registerAccount(JSONArray arguments, Context context, String callbackId) throws JSONException {
	
		// Argument index 2 is never read: the device id comes from ConfigManager, while email,
		// password, locale and the subscribe flag come from indexes 0, 1, 3 and 4.
		final String email = arguments.getString(0);
		final String password = arguments.getString(1);
		final String deviceId = ConfigManager.getDeviceUuid(context);
		final String locale = arguments.getString(3);
		final Boolean subscribe = arguments.getBoolean(4);

		Thread task = new Thread(new RegisterAccountTask(this, context, email, password, deviceId, locale, subscribe, callbackId));
		task.start();
		
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * Neither outcome carries a payload, so the page tells installed (OK) from not installed
	 * (NO_RESULT) by status alone.
	 */
	private PluginResult isHiddenAppInstalled(Context context, String callbackId) {
		if (AppHelper.isPackageInstalled(context.getPackageManager(), "talberia.cBlocker.Hidden")) {
			return new PluginResult(Status.OK);
		} else {
			return new PluginResult(Status.NO_RESULT);
		}
	}

	private PluginResult logOn(JSONArray arguments, final Context context, final String callbackId) throws JSONException {
		final String email = arguments.getString(0);
		final String password = arguments.getString(1);
		final boolean subscribeEmail = arguments.getBoolean(2);

		Thread task = new Thread(new LoginTask(this, context, email, password, subscribeEmail, callbackId));
		task.start();

		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult isLicensed(Context context, String callbackId) {
		Thread task = new Thread(new ServiceStatusTask(this, context, callbackId));
		task.start();
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult saveConfig(JSONArray arguments, final Context context, final String callbackId) throws JSONException {
		// Index 0 must be a JSON object; PushSettingsTask gets it as is.
		final JSONObject config = arguments.getJSONObject(0);
		Thread settingsPusher = new Thread(new PushSettingsTask(this, context, config, callbackId));
		settingsPusher.start();
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult changePassword(JSONArray arguments, final Context context, final String callbackId)
			throws JSONException {

		final String oldPassword = arguments.getString(0);
		final String newPassword = arguments.getString(1);
		Thread changePasswordTask = new Thread(new ChangePasswordTask(this, context,
				oldPassword, newPassword, callbackId));
		changePasswordTask.start();
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult setBoolean(JSONArray arguments, final Context context, final String callbackId)
			throws JSONException {

		final String key = arguments.getString(0);
		// The key at index 0 is required. optBoolean turns a missing second argument, or one it
		// cannot read as a boolean, into false.
		final Boolean value = arguments.optBoolean(1, false);

		Thread saveTask = new Thread(new SetPreferenceTask(this, context, key, value, callbackId));
		saveTask.start();
		PluginResult result = new PluginResult(Status.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	private PluginResult getBoolean(JSONArray arguments, final Context context, final String callbackId) throws JSONException {
		final String key = arguments.getString(0);
		// This reads the same CONFIG_STORE file as Service.isServiceActive. An absent key reads as
		// false here, while isServiceActive defaults serviceStateActive to true, so
		// getBoolean("serviceStateActive") on a fresh install returns false even though the
		// service runs.
		SharedPreferences preferences = context.getSharedPreferences("CONFIG_STORE", Context.MODE_PRIVATE);
		Boolean value = preferences.getBoolean(key, false);
		 return new PluginResult(Status.OK, value);
	}

	private PluginResult setRegisteredPassword(JSONArray arguments, final Context context, final String callbackId)
			throws JSONException, InvalidCredentialsException {
		final String password = arguments.getString(0);
		// The password is stored before the config request below, so AppReceiver.requestConfig
		// sees the new value.
		ConfigManager.setPassword(context, password);
		try {
			return new PluginResult(Status.OK);
		}
		finally {
			// The finally block runs after the OK result is built but before it is returned. If
			// requestConfig throws, that exception replaces the OK result, and execute turns it
			// into an error result.
			AppReceiver.requestConfig(context);
		}
	}

	private PluginResult setRegisteredEmail(JSONArray arguments, final Context context, final String callbackId) throws JSONException {
		final String email = arguments.getString(0);
		// Unlike setRegisteredPassword, this does not trigger a config request.
		ConfigManager.setUsername(context, email);
		return new PluginResult(Status.OK);
	}


	@Override
	public PluginResult execute(String action, JSONArray arguments,
			String callbackId) {
		PluginResult result = null;
		try {
			// Every action gets its context from PushSettingsTask.getActivity() rather than from
			// the plugin itself.
			Activity activity = PushSettingsTask.getActivity();
			Log.d("NativeAccessPlugIn", "Plugin Called:"
					+ (action == null ? "" : action));

			// A null action passes the log line above, which prints an empty string, but fails
			// here with a NullPointerException; execute turns that into an ERROR result.
			if (action.equals("timePickerDialog")) {
				int hour = arguments.getInt(0);
				int minute = arguments.getInt(1);
				DialogFragment newFragment = new TimePickerFragment(this,
						callbackId, hour, minute);
				newFragment.show(activity.getFragmentManager(), "datePicker");
				result = new PluginResult(Status.NO_RESULT);
				// The dialog answers later through TimePickerFragment.onTimeSet, so the callback
				// stays open until a time is set.
				result.setKeepCallback(true);

			} else if (action.equals("logError")) {

				return logError(arguments, callbackId);

			} else if (action.equals("purchaseApp")) {

				return purchaseApp(activity);

			} else if (action.equals("isLicensed")) {

				return isLicensed(activity, callbackId);

			} else if (action.equals("isHiddenAppInstalled")) {

				return isHiddenAppInstalled(activity, callbackId);

			} else if (action.equals("getDeviceId")) {

				return getDeviceId(activity, callbackId);

			} else if (action.equals("getRegisteredEmail")) {

				return getRegisteredEmail(activity, callbackId);

			} else if (action.equals("getRegisteredPassword")) {

				return getRegisteredPassword(activity, callbackId);

			} else if (action.equals("setRegisteredEmail")) {

				return setRegisteredEmail(arguments, activity, callbackId);

			} else if (action.equals("setRegisteredPassword")) {

				return setRegisteredPassword(arguments, activity, callbackId);

			} else if (action.equals("getBoolean")) {

				return getBoolean(arguments, activity, callbackId);

			} else if (action.equals("setBoolean")) {

				return setBoolean(arguments, activity, callbackId);

			} else if (action.equals("changePassword")) {

				return changePassword(arguments, activity, callbackId);

			} else if (action.equals("saveConfig")) {

				return saveConfig(arguments, activity, callbackId);

			} else if (action.equals("loadConfig")) {

				return loadConfig(activity, callbackId);

			} else if (action.equals("LogOn")) {

				// Action matching is case-sensitive, and this action name starts with a capital L.
				return logOn(arguments, activity, callbackId);

			} else if (action.equals("registerAccount")) {

				return registerAccount(arguments, activity, callbackId);

			} else if (action.equals("getCallLogs")) {

				return getCallLogs(arguments, activity, callbackId);

			} else if (action.equals("deleteCallLog")) {

				return deleteCallLog(arguments, activity, callbackId);

			} else if (action.equals("getContacts")) {

				return getContacts(arguments, activity, callbackId);

			} else {
				Log.d("NativeAccessPlugIn", "Invalid action : " + action
						+ " passed");
				// Unknown names get INVALID_ACTION; this and the time picker are the only branches
				// that reach the shared return below.
				result = new PluginResult(Status.INVALID_ACTION);
			}
			return result;
		} catch (InvalidCredentialsException err) {
			// Only this exception type gets the credential payload; setRegisteredPassword declares
			// it. A JSONException from a missing argument, and any runtime failure, fall through
			// to the Throwable branch.
			return toCredentialsErrorResult(err);
		} catch (Throwable t) {
			return toErrorResult(t);
		}
	}
}
