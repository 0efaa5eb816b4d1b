/*
 * Saves the flag first and then calls Service.applyServiceState whatever the key, so a change to
 * any flag re-checks the Service; the outcome reaches the UI as OK or as the plugin's error
 * result.
 */
package talberia.cBlocker;

import android.content.Context;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;

/**
 * setBoolean: stores the flag in "CONFIG_STORE", where getBoolean and Service read it, then starts
 * or stops the Service by serviceStateActive.
 */
class SetPreferenceTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String key;
	private final Boolean value;
	private final String callbackId;

	SetPreferenceTask(NativeAccessPlugIn plugin, Context context, String key, Boolean value, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.key = key;
		this.value = value;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			// commit writes to storage before returning, unlike apply, so the value is persisted
			// by the time the Service is re-checked and OK is sent.
			context.getSharedPreferences("CONFIG_STORE", Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
			Service.applyServiceState(context);
			result = new PluginResult(Status.OK);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
