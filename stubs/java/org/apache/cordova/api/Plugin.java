// Stand-in for Cordova 2.x's plugin base class (org.apache.cordova.api.Plugin), which no registry
// serves: only what NativeAccessPlugIn and TimePickerFragment call, plus the hook its host uses.
package org.apache.cordova.api;

import java.util.function.BiConsumer;

import org.json.JSONArray;

public abstract class Plugin {

	/**
	 * Where success hands each result with its callbackId; set by the host (in Cordova, its web
	 * view). Worker threads call it, so it must be thread-safe.
	 */
	public volatile BiConsumer<PluginResult, String> host;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void success(PluginResult result, String callbackId) {
		host.accept(result, callbackId);
	}
}
