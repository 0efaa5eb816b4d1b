package talberia.cBlocker.account;

import android.content.Context;

import talberia.crash.CrashHandler;

import org.json.JSONObject;

class ConfigPushTask implements Runnable {
	private final Context context;
	private final JSONObject config;

	ConfigPushTask(Context context, JSONObject config) {
		this.context = context;
		this.config = config;
	}

	public void run() {
		try {
			ConfigManager.pushConfigNow(this.context, this.config);
		} catch (Throwable e) {
			ConfigManager.showToast(this.context, e.getMessage());
			CrashHandler.report(e);
		}
	}
}
