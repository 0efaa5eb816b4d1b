/*
 * Reports a web page's error to CrashHandler as an Exception built from its kind and description,
 * then answers OK; the exception is only reported, not thrown.
 */
package talberia.cBlocker;

import talberia.crash.CrashHandler;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;

/**
 * logError: reports an error of the web page to the crash log.
 */
class LogErrorTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final String kind;
	private final String description;
	private final String callbackId;

	LogErrorTask(NativeAccessPlugIn plugin, String kind, String description, String callbackId) {
		this.plugin = plugin;
		this.kind = kind;
		this.description = description;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			// The message joins the two parts with ": ", so kind "TypeError" and description "x is
			// undefined" give "TypeError: x is undefined"; a null part shows as "null".
			CrashHandler.report(new Exception(kind + ": " + description));
			result = new PluginResult(Status.OK);
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
