// Stand-in for Cordova 2.x's org.apache.cordova.api.PluginResult, which no registry serves: the
// statuses the code names, its constructors, and the getters a host reads results back with.
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT, OK, ILLEGAL_ACCESS_EXCEPTION, INVALID_ACTION, ERROR
	}

	private final Status status;
	// The message as JSON text, as Cordova passes it to JavaScript; null when there is none.
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this.status = status;
		this.message = null;
	}

	public PluginResult(Status status, JSONObject message) {
		this.status = status;
		this.message = message.toString();
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public PluginResult(Status status, boolean message) {
		this.status = status;
		this.message = Boolean.toString(message);
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
