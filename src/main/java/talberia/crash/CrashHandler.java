package talberia.crash;

import android.util.Log;

/**
 * Logs throwables with their thread and the device and app id that CrashReporter registered. As
 * the default uncaught-exception handler, which CrashReporter installs, it then hands the
 * throwable on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	static String deviceId;
	static String appId;

	final Thread.UncaughtExceptionHandler previous;

	CrashHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static void report(Throwable t) {
		logException(Thread.currentThread(), t);
	}

	public static void logException(Thread thread, Throwable t) {
		Log.e("talberia.crash", "Exception in thread " + thread.getName() + ", device " + deviceId + ", app "
				+ appId, t);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		try {
			logException(thread, t);
		} finally {
			if (previous != null) {
				previous.uncaughtException(thread, t);
			}
		}
	}
}
