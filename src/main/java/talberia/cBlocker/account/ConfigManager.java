package talberia.cBlocker.account;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import talberia.DeviceInfo;
import talberia.cBlocker.AppHelper;
import talberia.cBlocker.GCMIntentService;
import talberia.crash.CrashHandler;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
	private static ReentrantLock syncLock = new ReentrantLock(true);
	private static long lastSyncTime;

	public static void saveConfig(Context context, JSONObject config) {
		try {
			if (context == null || config == null) {
				return;
			}

			config.put("lastSync", new Date().getTime());
			PrefsStore.putJson(context, "CONFIG_STORE", "config", config);
		} catch (Throwable e) {
			showToast(context, e.getMessage());
			CrashHandler.report(e);
		} finally {
			BlockDatabase.refresh(context);
		}
	}

	public static synchronized JSONObject getConfig(Context context) throws JSONException, InvalidCredentialsException {
		try {
			String uuid = getDeviceUuid(context);

			if (TextUtils.isEmpty(uuid)) {
				return null;
			}

			JSONObject config = PrefsStore.getJsonValue(context, "CONFIG_STORE", "config");

			if (config == null || config.length() == 0) {
				config = syncConfig(context, config, uuid);
			} else {
				Date now = new Date();
				long lastSync = config.optLong("lastSync");

				if (getDifferenceInMinutes(now.getTime(), lastSync) > getCacheDurationMinutes(context)) {
					saveConfig(context, config);
					new Thread(new ConfigRefreshTask(context, uuid, config)).start();
				}
			}

			return config;
		} catch (NetworkErrorException e) {
			return null;
		}
	}

	public static void pushConfig(Context context, JSONObject config) {
		try {
			if (isSyncDue()) {
				pushConfigNow(context, config);
			} else {
				new Thread(new ConfigPushTask(context, config)).start();
			}
		} finally {
			saveConfig(context, config);
		}
	}

	private static int getErrorCode(JSONObject response) {
		if (response != null && response.optString("result").equals("error")) {
			if (response.has("code")) {
				return response.optInt("code");
			} else if (response.optString("details").equals("User is not valid")) {
				return 10;
			}
		}

		return 0;
	}

	public static JSONObject syncConfig(Context context, JSONObject localConfig, String deviceKey)
			throws NetworkErrorException {
		try {
			if (AppHelper.isHiddenAppRunning(context)) {
				Intent intent = new Intent("talberia.cBlocker.intent.action.REQ_DATA");
				intent.setPackage("talberia.cBlocker");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
					intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				context.sendBroadcast(intent);
				return null;
			}

			if (!ConfigManager.syncLock.tryLock(15, TimeUnit.SECONDS)) {
				return null;
			}

			try {
				JSONObject config = ServerApi.getConfig(context, deviceKey);

				if (config == null) {
					saveConfig(context, localConfig);
					return localConfig;
				}

				int errorCode = getErrorCode(config);

				if (errorCode == 10) {
					reLogin(context, true);
					config = ServerApi.getConfig(context, deviceKey);
					errorCode = getErrorCode(config);

					if (errorCode == 10) {
						throw new InvalidCredentialsException();
					} else if (errorCode > 0) {
						throw new Exception(config.toString(0));
					}
				} else {
					if (errorCode > 0) {
						throw new Exception(config.toString(0));
					}
				}

				if (config != null) {
					saveConfig(context, config);
				}

				updateSyncTime(errorCode);

				return config;
			} finally {
				syncLock.unlock();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static void updateSyncTime(int errorCode) {
		if (errorCode <= 0) {
			lastSyncTime = new Date().getTime();
		} else {
			lastSyncTime = 0;
		}
	}

	private static boolean isSyncDue() {
		long now = new Date().getTime();
		long diffInMinutes = getDifferenceInMinutes(now, lastSyncTime);

		if (diffInMinutes > 15) {
			return true;
		} else {
			return false;
		}
	}

	static void pushConfigNow(Context context, JSONObject config) {
		try {
			String uuid = getDeviceUuid(context);

			if (TextUtils.isEmpty(uuid)) {
				return;
			}

			JSONObject response = ServerApi.saveConfig(context, uuid, config);
			int errorCode = getErrorCode(response);

			if (errorCode == 10) {
				reLogin(context, true);
				response = ServerApi.saveConfig(context, uuid, config);
				errorCode = getErrorCode(response);

				if (errorCode == 10) {
					throw new InvalidCredentialsException();
				} else if (errorCode > 0) {
					throw new Exception(response.toString(0));
				}
			} else {
				if (errorCode > 0) {
					throw new Exception(response.toString(0));
				}
			}

			updateSyncTime(errorCode);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static boolean hasCredentials(Context context) {
		String username = getUsername(context);
		String password = getPassword(context);

		return ((username != null) && (username.length() > 0))
				|| ((password != null) && (password.length() > 0));
	}

	private static boolean reLogin(Context context, boolean force) {
		try {
			if (!hasCredentials(context)) {
				return false;
			}

			if (force || isSyncDue()) {
				JSONObject response = ServerApi.logOn(context,
						getUsername(context), getPassword(context), true);
				int errorCode = getErrorCode(response);

				if (errorCode == 20) {
					lastSyncTime = 0;
					throw new InvalidCredentialsException();
				} else if (errorCode > 0) {
					throw new Exception(response.toString(0));
				}

				updateSyncTime(errorCode);

				return true;
			}

			return false;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String getUsername(Context context) {
		String pref = PrefsStore.getString(context, "CREDENTIALS", "USERNAME");

		if (TextUtils.isEmpty(pref)) {
			pref = DeviceInfo.getAccountEmail(context);
		}

		return pref;
	}

	public static void setUsername(Context context, String username) {
		PrefsStore.putString(context, "CREDENTIALS", "USERNAME", username);
	}

	public static String getPassword(Context context) {
		return PrefsStore.getString(context, "CREDENTIALS", "PASSWORD");
	}

	public static void setPassword(Context context, String password) {
		PrefsStore.putString(context, "CREDENTIALS", "PASSWORD", password);
	}

	private static long getDifferenceInMinutes(long firstTime, long secondTime) {
		return (int) ((firstTime - secondTime) / (1000 * 60));
	}

	public static void showToast(Context context, String message) {
		if (!TextUtils.isEmpty(message)) {
			AppHelper.runOnMainThread(new ToastTask(context, message));
		}
	}

	static long fetchLastChange(Context context, String deviceKey) throws InvalidCredentialsException {
		try {
			try {
				JSONObject response = ServerApi.getConfigLastChange(context, deviceKey);
				int errorCode = getErrorCode(response);

				if (errorCode == 10) {
					reLogin(context, true);
					response = ServerApi.getConfigLastChange(context, deviceKey);
					errorCode = getErrorCode(response);

					if (errorCode == 10) {
						throw new InvalidCredentialsException();
					} else if (errorCode > 0) {
						throw new Exception(response.toString(0));
					}
				} else {
					if (errorCode > 0) {
						throw new Exception(response.toString(0));
					}
				}

				return response.optLong("lastAccess");
			} catch (NetworkErrorException e) {
				return 0;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String getDeviceUuid(Context context) {
		String uuid = PrefsStore.getString(context, "CONFIG_STORE", "uuid");

		if (TextUtils.isEmpty(uuid)) {
			try {
				uuid = com.google.android.gcm.GCMRegistrar.getRegistrationId(context);
				if (TextUtils.isEmpty(uuid)) {
					GCMIntentService.register(context);
				}
			} catch (Throwable e) {
				uuid = UUID.randomUUID().toString();
			}
			if (!TextUtils.isEmpty(uuid)) {
				PrefsStore.putString(context, "CONFIG_STORE", "uuid", uuid);
			}
		}

		return uuid;
	}

	private static long getCacheDurationMinutes(Context context) {
		try {
			return PrefsStore.getPrefs(context).getLong(
					"DURATION_CONFIG_CACHE_MINUTES", 20);
		} catch (Throwable e) {
			return 0;
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
