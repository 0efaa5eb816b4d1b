// Stand-in for the push-messaging client (com.google.android.gcm.GCMRegistrar), which no registry
// serves: registering gives the device a registration id it generates once and keeps in its own
// preferences, so later calls, and ConfigManager.getDeviceUuid, find the same id.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/**
	 * The id registration gave, or "" when the device is not registered yet.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers once; a device that has an id keeps it.
	 */
	public static synchronized void register(Context context, String... senderIds) {
		if (getRegistrationId(context).length() == 0) {
			getPreferences(context).edit().putString(PROPERTY_REG_ID, UUID.randomUUID().toString()).commit();
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
