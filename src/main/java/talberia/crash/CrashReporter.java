package talberia.crash;

import android.content.Context;

public class CrashReporter {

	/**
	 * Installs a CrashHandler as the default uncaught-exception handler. Registering again, as
	 * each start of the Service does, replaces the earlier CrashHandler and keeps the handler it
	 * had replaced, so a throwable is logged once.
	 */
	public static void register(Context context, String deviceId, String appId) {
		CrashHandler.deviceId = deviceId;
		CrashHandler.appId = appId;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashHandler) {
			previous = ((CrashHandler) previous).previous;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
	}
}
