package talberia.cBlocker.account;

import android.content.Context;

import talberia.crash.CrashHandler;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONObject;

class ConfigRefreshTask implements Runnable {
	private final Context context;
	private final String deviceKey;
	private final JSONObject config;

	ConfigRefreshTask(Context context, String deviceKey, JSONObject config) {
		this.context = context;
		this.deviceKey = deviceKey;
		this.config = config;
	}

	public void run() {
		try {
			long lastChange = ConfigManager.fetchLastChange(this.context, this.deviceKey);
			long lastSyncTime = this.config.optLong("lastChange");

			if ((lastChange > 0) && (lastChange > lastSyncTime)) {
				ConfigManager.syncConfig(this.context, this.config, this.deviceKey);
			} else {
				ConfigManager.saveConfig(this.context, this.config);
			}
		} catch (InvalidCredentialsException e) {
		} catch (Throwable e) {
			ConfigManager.showToast(this.context, e.getMessage());
			CrashHandler.report(e);
		}
	}
}
