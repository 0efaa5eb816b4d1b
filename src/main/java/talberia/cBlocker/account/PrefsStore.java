package talberia.cBlocker.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import talberia.crash.CrashHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefsStore {
	private static SharedPreferences prefs;

	public static SharedPreferences getPrefs(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return prefs;
	}

	public static Object deserialize(String value) {
		try {
			byte[] data = Base64.decode(value, Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			Object result = ois.readObject();
			ois.close();

			return result;
		} catch (Throwable e) {
		}
		return null;
	}

	public static String serialize(Serializable object) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.close();

			return new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
		} catch (Throwable e) {
		}
		return null;
	}

	public static JSONObject getJsonValue(Context context, String fileName,
			String key) throws JSONException {
		String json = getString(context, fileName, key);

		if (json == null || json.length() == 0) {
			return null;
		}

		return new JSONObject(json);
	}

	public static void putLong(Context context, String key, long longValue) {
		try {
			SharedPreferences prefs = getPrefs(context);
			Editor edit = prefs.edit();
			edit.putLong(key, longValue);
			edit.commit();
		} catch (Throwable e) {
			prefs = null;
		}
	}

	public static void putString(Context context, String fileName, String key,
			String stringValue) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			Editor edit = prefs.edit();

			if (stringValue == null) {
				edit.remove(key);
			} else {
				edit.putString(key, stringValue);
			}

			edit.commit();
		}
	}

	public static void putJson(Context context, String fileName, String key,
			JSONObject config) {
		putString(context, fileName, key, config.toString());
	}

	static void loadCookies(Context context, DefaultHttpClient httpClient) {
		SharedPreferences prefs = context.getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
		Map<String, ?> cookies = prefs.getAll();

		Iterator<String> iterator = cookies.keySet().iterator();

		while (iterator.hasNext()) {
			try {
				String key = iterator.next();
				String value = cookies.get(key).toString();

				if (!TextUtils.isEmpty(value)) {
					BasicClientCookie clientCookie = new BasicClientCookie(key,
							value);
					// The cookies came from the backend; without a domain and path no request
					// would send them.
					clientCookie.setDomain(Uri.parse(ServerApi.backendUrl).getHost());
					clientCookie.setPath("/");
					httpClient.getCookieStore().addCookie(clientCookie);
				}
			} catch (Throwable e) {
				CrashHandler.report(e);
			}
		}
	}

	public static boolean getBoolean(Context context, String key,
			boolean defaultValue) {
		try {
			SharedPreferences prefs = getPrefs(context);
			defaultValue = prefs.getBoolean(key, defaultValue);
		} catch (Throwable e) {
			prefs = null;
		}
		return defaultValue;
	}

	public static String getString(Context context, String fileName, String key) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
			String stringValue = prefs.getString(key, null);

			if (stringValue != null && stringValue.length() == 0) {
				stringValue = null;
			}

			return stringValue;
		} else {
			return null;
		}
	}

	public static void putBoolean(Context context, String key, boolean value) {
		try {
			SharedPreferences prefs = getPrefs(context);
			Editor edit = prefs.edit();
			edit.putBoolean(key, value);
			edit.commit();
		} catch (Throwable e) {
			prefs = null;
		}
	}

	static void saveCookies(Context context, DefaultHttpClient httpClient) {
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();

		for (Cookie cookie : cookies) {
			putString(context, "COOKIES", cookie.getName(), cookie.getValue());
		}
	}
}
