package talberia.cBlocker;

import android.accounts.NetworkErrorException;
import android.content.Context;

import talberia.cBlocker.account.ConfigManager;
import talberia.cBlocker.account.PrefsStore;
import talberia.crash.CrashHandler;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONException;

class AppReceiver {

	/**
	 * Syncs the config from the server now with the stored credentials, which rebuilds the block
	 * database. Credentials the server refuses throw InvalidCredentialsException; offline, nothing
	 * is synced until the next time.
	 */
	static void requestConfig(Context context) throws InvalidCredentialsException {
		try {
			ConfigManager.syncConfig(context, PrefsStore.getJsonValue(context, "CONFIG_STORE", "config"),
					ConfigManager.getDeviceUuid(context));
		} catch (NetworkErrorException e) {
		} catch (JSONException e) {
			CrashHandler.report(e);
		}
	}
}
