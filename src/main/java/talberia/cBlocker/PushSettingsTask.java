package talberia.cBlocker;

import android.app.Activity;
import android.content.Context;

import talberia.cBlocker.account.ConfigManager;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONObject;

/**
 * saveConfig: pushes the config to the server (now or in the background) and saves it.
 */
class PushSettingsTask implements Runnable {
	// The activity App holds for the plugin, which uses it as its Context.
	static Activity activity;

	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final JSONObject config;
	private final String callbackId;

	PushSettingsTask(NativeAccessPlugIn plugin, Context context, JSONObject config, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.config = config;
		this.callbackId = callbackId;
	}

	public static Activity getActivity() {
		return activity;
	}

	public void run() {
		PluginResult result;
		try {
			ConfigManager.pushConfig(context, config);
			result = new PluginResult(Status.OK);
		} catch (Throwable t) {
			// A refused re-login comes through undeclared.
			result = t instanceof InvalidCredentialsException
					? plugin.toCredentialsErrorResult((InvalidCredentialsException) t)
					: plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
