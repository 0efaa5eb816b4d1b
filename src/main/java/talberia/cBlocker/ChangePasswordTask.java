/*
 * Sends the old and new password through ServerApi.changePassword and maps its JSON reply to the
 * callback: an error reply goes back as ERROR, and any other reply stores the new password via
 * ConfigManager and answers OK with the reply.
 */
package talberia.cBlocker;

import android.content.Context;

import talberia.cBlocker.account.ConfigManager;
import talberia.cBlocker.account.ServerApi;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;

/**
 * changePassword: changes the account's password and stores the new one when the server takes it.
 */
class ChangePasswordTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String oldPassword;
	private final String newPassword;
	private final String callbackId;

	ChangePasswordTask(NativeAccessPlugIn plugin, Context context, String oldPassword, String newPassword,
			String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			JSONObject reply = ServerApi.changePassword(context, oldPassword, newPassword);
			// Only the literal result "error" counts as a refusal; a reply with no "result" field
			// gives optString "", so it is treated as success and the new password is saved.
			if ("error".equals(reply.optString("result"))) {
				result = new PluginResult(Status.ERROR, reply);
			} else {
				ConfigManager.setPassword(context, newPassword);
				result = new PluginResult(Status.OK, reply);
			}
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
