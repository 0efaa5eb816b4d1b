package talberia.cBlocker;

import android.content.Context;
import android.os.Build;

import talberia.cBlocker.account.ConfigManager;
import talberia.cBlocker.account.ServerApi;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;

/**
 * registerAccount: registers a new account for this device, named by the device's model.
 */
class RegisterAccountTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String email;
	private final String password;
	private final String deviceId;
	private final String callbackId;

	// The backend's Register takes neither the locale nor the subscription flag.
	RegisterAccountTask(NativeAccessPlugIn plugin, Context context, String email, String password, String deviceId,
			String locale, Boolean subscribe, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.email = email;
		this.password = password;
		this.deviceId = deviceId;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			JSONObject reply = ServerApi.register(context, email, password, deviceId, Build.MODEL, true);
			result = toResult(context, email, password, reply);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}

	/**
	 * A reply without an error stores the credentials and is answered OK; an error reply is
	 * answered ERROR. Both carry the reply.
	 */
	static PluginResult toResult(Context context, String email, String password, JSONObject reply) {
		if ("error".equals(reply.optString("result"))) {
			return new PluginResult(Status.ERROR, reply);
		}
		ConfigManager.setUsername(context, email);
		ConfigManager.setPassword(context, password);
		return new PluginResult(Status.OK, reply);
	}
}
