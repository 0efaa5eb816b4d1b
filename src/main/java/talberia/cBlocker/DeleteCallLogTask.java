/*
 * Passes the phone-log id to CallLogManager.deleteCallLog and answers OK with no message, or with
 * the plugin's error result when the delete throws; either way plugin.success gets the callbackId.
 */
package talberia.cBlocker;

import android.content.Context;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;

/**
 * deleteCallLog: deletes the call log entry with the given phone log id.
 */
class DeleteCallLogTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String id;
	private final String callbackId;

	DeleteCallLogTask(NativeAccessPlugIn plugin, Context context, String id, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.id = id;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			CallLogManager.deleteCallLog(context, id);
			// The OK carries no payload, so the UI learns only that the delete returned.
			result = new PluginResult(Status.OK);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
