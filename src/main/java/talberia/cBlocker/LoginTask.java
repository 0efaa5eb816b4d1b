package talberia.cBlocker;

import android.content.Context;

import talberia.cBlocker.account.ServerApi;

import org.apache.cordova.api.PluginResult;

/**
 * LogOn: logs on (remembered) and stores the credentials when the server takes them.
 */
class LoginTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String email;
	private final String password;
	private final String callbackId;

	// The backend's LogOn takes no subscription flag.
	LoginTask(NativeAccessPlugIn plugin, Context context, String email, String password, boolean subscribeEmail,
			String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.email = email;
		this.password = password;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			result = RegisterAccountTask.toResult(context, email, password,
					ServerApi.logOn(context, email, password, true));
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
