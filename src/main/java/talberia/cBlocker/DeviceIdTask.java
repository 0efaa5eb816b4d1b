/*
 * Wraps DeviceInfo.getDeviceId in a one-field JSON object and sends it as OK; if the lookup or the
 * JSON building throws, the plugin's error result goes to the same callbackId instead.
 */
package talberia.cBlocker;

import android.content.Context;

import talberia.DeviceInfo;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;

/**
 * getDeviceId: answers with {"deviceId": ...}.
 */
class DeviceIdTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final String callbackId;

	DeviceIdTask(NativeAccessPlugIn plugin, Context context, String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			JSONObject response = new JSONObject();
			// A null id would leave the "deviceId" key out, since JSONObject.put with null removes
			// the key.
			response.put("deviceId", DeviceInfo.getDeviceId(context));
			result = new PluginResult(Status.OK, response);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
