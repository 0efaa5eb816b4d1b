/*
 * Static Android helpers: one defers a task to the main thread, and two report whether a package
 * is installed or has a running process.
 */
package talberia.cBlocker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AppHelper {

	public static void runOnMainThread(Runnable task) {
		// The task is queued on the main looper and runs later, even when this is called from the
		// main thread.
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
		try {
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Whether the companion package talberia.cBlocker.Hidden has a running process.
	 */
	public static boolean isHiddenAppRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if ("talberia.cBlocker.Hidden".equals(process.processName)) {
					return true;
				}
			}
		}
		return false;
	}
}
