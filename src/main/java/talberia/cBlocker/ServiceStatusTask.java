/*
 * Fetches the licence for the stored username through License.getLicense, turns its JSON text into
 * a JSONObject and answers OK with it; any failure, including text that does not parse, becomes
 * the plugin's error result.
 */
package talberia.cBlocker;

import android.content.Context;

import talberia.cBlocker.account.ConfigManager;
import talberia.license.License;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;

/**
 * isLicensed: answers with the licence (cached or fetched) for the stored username.
 */
class ServiceStatusTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String callbackId;

	ServiceStatusTask(NativeAccessPlugIn plugin, Context context, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			// The username is the one ConfigManager holds, as set by a successful logon or
			// registration.
			License license = License.getLicense(context, "YOUR_APP_ID", ConfigManager.getUsername(context));
			result = new PluginResult(Status.OK, new JSONObject(license.toJson()));
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
