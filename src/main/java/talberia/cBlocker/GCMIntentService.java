package talberia.cBlocker;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

/**
 * Push-message registration.
 */
public class GCMIntentService {
	// The app's sender id (its push project number)
	static final String SENDER_ID = "YOUR_SENDER_ID";

	public static void register(Context context) {
		GCMRegistrar.register(context, SENDER_ID);
	}
}
