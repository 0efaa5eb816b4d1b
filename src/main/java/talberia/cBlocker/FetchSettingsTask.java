/*
 * Reads the stored config through ConfigManager.getConfig and answers OK with it, ERROR with no
 * message when it is null, a credentials error when the stored login is refused, and the plugin's
 * generic error result for anything else.
 */
package talberia.cBlocker;

import android.content.Context;

import talberia.cBlocker.account.ConfigManager;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONObject;

/**
 * loadConfig: answers with the config, or ERROR when there is none.
 */
class FetchSettingsTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String callbackId;

	FetchSettingsTask(NativeAccessPlugIn plugin, Context context, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			JSONObject config = ConfigManager.getConfig(context);
			result = config == null ? new PluginResult(Status.ERROR) : new PluginResult(Status.OK, config);
		} catch (InvalidCredentialsException e) {
			result = plugin.toCredentialsErrorResult(e);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
