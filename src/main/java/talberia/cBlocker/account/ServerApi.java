package talberia.cBlocker.account;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import talberia.ServiceClient;
import talberia.crash.CrashHandler;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
	public static String backendUrl = "https://www.backend.example/app/";
	private static DefaultHttpClient httpClient;
	private static boolean networkCheckEnabled = true;

	public static JSONObject changePassword(Context context, String oldPassword, String newPassword) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("oldPassword", oldPassword);
			objData.put("newPassword", newPassword);

			JSONArray response = ServiceClient.postRequest(getHttpClient(context), backendUrl,
					"Services/ChangePassword", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			return response.getJSONObject(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static JSONObject register(Context context, String email, String password, String deviceKey, String deviceName, boolean isNewAccount) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("email", email);
			objData.put("password", password);
			objData.put("deviceKey", deviceKey);
			objData.put("deviceName", deviceName);
			objData.put("isNewAccount", isNewAccount);

			DefaultHttpClient client = getHttpClient(context);
			JSONArray response = ServiceClient.postRequest(client, backendUrl,
					"Account/Register", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			JSONObject responseObj = response.getJSONObject(0);
			PrefsStore.saveCookies(context, client);
			return responseObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static JSONObject logOn(Context context, String email, String password, boolean rememberMe) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("email", email);
			objData.put("password", password);
			objData.put("rememberMe", rememberMe);

			DefaultHttpClient client = getHttpClient(context);
			JSONArray response = ServiceClient.postRequest(client, backendUrl,
					"Account/LogOn", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			JSONObject responseObj = response.getJSONObject(0);
			PrefsStore.saveCookies(context, client);
			return responseObj;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	static JSONObject saveConfig(Context context, String deviceKey, JSONObject config) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("deviceKey", deviceKey);
			objData.put("config", config);

			JSONArray response = ServiceClient.postRequest(getHttpClient(context), backendUrl,
					"Services/SaveConfig", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			return response.getJSONObject(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		try {
			if (!networkCheckEnabled) {
				return true;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if ((networkInfo != null) && (networkInfo.isConnected())) {
				return true;
			}

			networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if ((networkInfo != null) && (networkInfo.isConnected())) {
				return true;
			}
			networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			}
		} catch (Throwable e) {
			networkCheckEnabled = false;
			return true;
		}
		return false;
	}

	static boolean isCommunityBlocked(Context context, String phoneNumber) {
		StringBuilder sb = new StringBuilder();
		sb.append("Services/CommunityBlocked?");
		sb.append(ServiceClient.toQueryParam("phoneNumber", phoneNumber, true));

		JSONArray response;
		try {
			response = ServiceClient.requestUrl(backendUrl, sb.toString(), 2500);
			if (response == null) {
				throw new NetworkErrorException();
			}

			if (ServiceClient.arrayToString(response).contains("true")) {
				return true;
			}
		} catch (NetworkErrorException e) {
			return false;
		} catch (Throwable e) {
			CrashHandler.report(e);
			return false;
		}
		return false;
	}

	static JSONObject getConfig(Context context, String deviceKey) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			StringBuilder sb = new StringBuilder();
			sb.append("Services/GetConfig?");
			sb.append(ServiceClient.toQueryParam("deviceKey", deviceKey, true));

			JSONObject result = null;

			JSONArray response = ServiceClient.getRequest(getHttpClient(context), backendUrl,
					sb.toString());

			if (response == null) {
				throw new NetworkErrorException();
			}

			if ((response != null) && (response.length() > 0)) {
				result = response.getJSONObject(0);
			}

			return result;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static void postCallLogs(Context context, String deviceKey, JSONObject callLogs) throws NetworkErrorException {
		if (!isNetworkAvailable(context)) {
			throw new NetworkErrorException();
		}

		Thread thread = new Thread(new CallLogPostTask(deviceKey, callLogs, context));
		thread.start();
	}

	static DefaultHttpClient getHttpClient(Context context) {
		if (httpClient == null) {
			httpClient = ServiceClient.createHttpClient(10000);
			PrefsStore.loadCookies(context, httpClient);
		}

		return httpClient;
	}

	public static JSONObject clearContacts(Context context, String deviceKey) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("deviceKey", deviceKey);

			JSONArray response = ServiceClient.postRequest(getHttpClient(context), backendUrl,
					"Services/ClearContacts", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			return response.getJSONObject(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static JSONObject updateContacts(Context context, String deviceKey, JSONObject contacts) {
		try {
			if (!isNetworkAvailable(context)) {
				throw new NetworkErrorException();
			}

			JSONObject objData = new JSONObject();
			objData.put("deviceKey", deviceKey);
			objData.put("contacts", contacts);

			JSONArray response = ServiceClient.postRequest(getHttpClient(context), backendUrl,
					"Services/UpdateContacts", objData);

			if (response == null) {
				throw new NetworkErrorException();
			}

			return response.getJSONObject(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	static JSONObject getConfigLastChange(Context context, String deviceKey)
			throws NetworkErrorException, JSONException {
		if (!isNetworkAvailable(context)) {
			throw new NetworkErrorException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Services/GetConfigLastChange?");
		sb.append(ServiceClient.toQueryParam("deviceKey", deviceKey, true));

		JSONArray response = ServiceClient.getRequest(getHttpClient(context), backendUrl,
				sb.toString());

		if (response == null) {
			throw new NetworkErrorException();
		}

		return response.getJSONObject(0);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
