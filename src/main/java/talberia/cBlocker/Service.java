/*
 * Runs in the background as a sticky, unbound service. On creation it registers crash reporting
 * and push messaging, listens for the per-minute TIME_TICK broadcast, starts call listening
 * through CallTerminator, and runs ServiceCheckTask once a minute. onDestroy cancels the timer and
 * unregisters the receiver. Whether the service should run is stored as serviceStateActive in
 * CONFIG_STORE, and applyServiceState starts or stops it to match.
 */
package talberia.cBlocker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import talberia.DeviceInfo;
import talberia.cBlocker.callcontrol.CallTerminator;
import talberia.crash.CrashHandler;
import talberia.crash.CrashReporter;

import java.util.Timer;
import java.util.TimerTask;

public class Service extends android.app.Service {


	static boolean shutdownRequested;
	EventsReceiver eventsReceiver;

	public static void requestShutdown() {
		shutdownRequested = true;
	}

	Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {

		CrashReporter.register(this, DeviceInfo.getDeviceId(this),
				"YOUR_APP_ID");

		try {
			GCMIntentService.register(this);
		} catch (Throwable t) {
			CrashHandler.report(t);
		}

		Log.i("talberia.cBlocker", "Service starting");

		try {
			eventsReceiver = new EventsReceiver();
			// TIME_TICK is delivered only to receivers registered in code, not in the manifest,
			// which is why it is registered here and removed in onDestroy.
			IntentFilter timeTick = new IntentFilter("android.intent.action.TIME_TICK");
			registerReceiver(eventsReceiver, timeTick);
		} catch (Throwable t) {
			CrashHandler.report(t);
		}

		CallTerminator.startListening(this);

		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {
			CrashHandler.report(t);
		}

		try {
			timer = new Timer();
			// The first run comes 1500 ms after creation, then one every 60000 ms, on the Timer's
			// own thread rather than the main thread.
			timer.schedule(createTimerTask(), 1500, 60000);
		} catch (Throwable t) {
			CrashHandler.report(t);
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Throwable t) {
			CrashHandler.report(t);
		}

		try {
			if (eventsReceiver != null) {
				unregisterReceiver(eventsReceiver);
			}
		} catch (Throwable e) {
			CrashHandler.report(e);
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent,
		// which may then be null, is ignored.
		return START_STICKY;
	}

	public static boolean isServiceActive(Context context) {
		SharedPreferences appSettings = context.getSharedPreferences("CONFIG_STORE", Context.MODE_PRIVATE);
		// A missing key counts as active, so the service runs until something stores false.
		return appSettings.getBoolean("serviceStateActive", true);
	}

	public static void applyServiceState(Context context) {
		if (isServiceActive(context)) {
			context.startService(new Intent(context, Service.class));
		} else {
			context.stopService(new Intent(context, Service.class));
		}
	}

	private TimerTask createTimerTask() {
		return new ServiceCheckTask(this);
	}


}
