/*
 * Builds the getCallLogs answer from CallLogManager's page and hands one result to plugin.success
 * under the stored callbackId: OK with the page, or the error from plugin.toErrorResult.
 */
package talberia.cBlocker;

import android.content.Context;

import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;

/**
 * getCallLogs: answers with a page of the call log matching the query.
 */
class CallLogPageTask implements Runnable {
	private final NativeAccessPlugIn plugin;
	private final Context context;
	private final int pageIndex;
	private final int pageSize;
	private final String query;
	private final String callbackId;

	CallLogPageTask(NativeAccessPlugIn plugin, Context context, int pageIndex, int pageSize, String query,
			String callbackId) {
		this.plugin = plugin;
		this.context = context;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
		this.query = query;
		this.callbackId = callbackId;
	}

	public void run() {
		PluginResult result;
		try {
			result = new PluginResult(Status.OK,
					CallLogManager.getCallLogPage(context, pageIndex, pageSize, query, null, false));
		} catch (Throwable t) {
			result = plugin.toErrorResult(t);
		}
		plugin.success(result, callbackId);
	}
}
