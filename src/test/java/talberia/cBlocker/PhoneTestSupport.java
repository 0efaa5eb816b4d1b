package talberia.cBlocker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.BlockerDbHelper;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.ConfigManager;
import talberia.cBlocker.account.PrefsStore;

/**
 * Rules, waiting and the call log for the phone-event tests.
 */
public class PhoneTestSupport {

	/**
	 * Stores the config, just synced, where ConfigManager.getConfig finds it; saving rebuilds the
	 * block database. The call-log database is opened first: threads that log calls at the same
	 * time would race to create it.
	 */
	public static void storeConfig(Context context, JSONObject config) {
		new BlockerDbHelper(context).getDatabase();
		PrefsStore.putString(context, "CONFIG_STORE", "uuid", "test-device");
		ConfigManager.saveConfig(context, config);
	}

	/** Stores config where ConfigManager.getConfig finds it, fresh enough to need no server, and drops the built rules. */
	public static void useConfig(Context context, JSONObject config) throws Exception {
		config.put("lastSync", System.currentTimeMillis());
		PrefsStore.putString(context, "CONFIG_STORE", "uuid", "test-device");
		PrefsStore.putString(context, "CONFIG_STORE", "config", config.toString());
		PrefsStore.putString(context, "CONFIG_STORE", "OptimizedConfig", null);
		Field instance = BlockDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * A config whose section (block, allow or hide) has one entry for the number.
	 */
	public static JSONObject rule(String section, String number, BlockAction action, CallDirection direction)
			throws JSONException {
		JSONObject entry = new JSONObject().put("pattern", number);
		if (action != null) {
			entry.put("action", action.value);
			entry.put("direction", direction.value);
		}
		return new JSONObject().put("groups", new JSONArray())
				.put(section, new JSONObject().put("entries", new JSONArray().put(entry)));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 15 s, running the main looper's posted work meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			idle();
		}
	}

	/**
	 * "action/callType/message" of each call-log entry whose number ends with the digits.
	 */
	public static List<String> logged(Context context, String digits) {
		List<String> rows = new ArrayList<String>();
		Cursor c = new BlockerDbHelper(context).getDatabase()
				.rawQuery("SELECT number, actionTaken, callType, message FROM callLogs ORDER BY time", null);
		try {
			while (c.moveToNext()) {
				if (c.getString(0).replaceAll("\\D", "").endsWith(digits)) {
					rows.add(c.getInt(1) + "/" + c.getInt(2) + "/" + c.getString(3));
				}
			}
		} finally {
			c.close();
		}
		return rows;
	}
}
