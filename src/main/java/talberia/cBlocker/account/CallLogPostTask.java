package talberia.cBlocker.account;

import android.content.Context;

import talberia.ServiceClient;

import org.json.JSONObject;

class CallLogPostTask implements Runnable {
	private final String deviceKey;
	private final JSONObject callLogs;
	private final Context context;

	CallLogPostTask(String deviceKey, JSONObject callLogs, Context context) {
		this.deviceKey = deviceKey;
		this.callLogs = callLogs;
		this.context = context;
	}

	public void run() {
		try {
			JSONObject objData = new JSONObject();
			objData.put("deviceKey", this.deviceKey);
			objData.put("callLogs", this.callLogs);
			ServiceClient.postRequest(ServerApi.getHttpClient(this.context),
					ServerApi.backendUrl, "Services/PostCallLogs",
					objData);
		} catch (Throwable e) {
		}
	}
}
