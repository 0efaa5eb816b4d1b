/*
 * Static helpers for user-facing messages. Toasts are wrapped in a Runnable and posted to a
 * caller-supplied Handler, so they are shown on that handler's thread. Notifications open App with
 * a HANDLER extra plus any string extras from the given table. Both notification methods key on
 * the same id, so cancelNotification with an id removes what showNotification posted under it.
 * Failures are passed to CrashHandler instead of being thrown.
 */
package talberia.cBlocker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import talberia.crash.CrashHandler;

import java.util.Hashtable;

public class NotificationHelper {

	/**
	 * Posts, through the handler, a toast of the string resource.
	 */
	public static void showToastFromResource(Context context, int resId, Handler handler, boolean longDuration) {
		handler.post(new ResourceToast(context, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
	}

	public static void cancelNotification(Context context, int id) {
		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		} catch (Throwable t) {
			CrashHandler.report(t);
		}
	}

	/**
	 * Ongoing notifications stay until cancelled; all others clear themselves when tapped. A null
	 * context makes the call do nothing.
	 */
	public static void showNotification(Context context,
			CharSequence contentTitle, CharSequence contentText, int id,
			boolean ongoing, int iconId, String handler, Hashtable bundle) {

		if (context != null)
			try {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				long created = System.currentTimeMillis();
				Notification.Builder mBuilder = new Notification.Builder(
						context).setSmallIcon(iconId).setContentText(
						contentText).setWhen(created);

				if (ongoing) {
					mBuilder.setOngoing(true);
				} else {
					mBuilder.setAutoCancel(true);
				}

				Context appContext = context.getApplicationContext();
				Intent notificationIntent = new Intent();
				notificationIntent.setAction("android.intent.action.MAIN");
				notificationIntent.setClass(appContext, App.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Notification notification;

				notificationIntent.putExtra("HANDLER", handler);

				// Keys and values must be Strings: any other entry throws ClassCastException,
				// which is reported, and no notification is posted.
				if (bundle != null) {
					for (Object k : bundle.keySet()) {
						String key = (String) k;
						notificationIntent.putExtra(key, (String) bundle
								.get(key));
					}
				}

				// PendingIntents match while ignoring extras: the notification id as request code
				// gives each notification its own, and FLAG_UPDATE_CURRENT puts in the new extras.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentText(contentText).setContentIntent(
						contentIntent);

				mBuilder.setContentTitle(contentTitle);
				notification = mBuilder.build();

				notificationManager.notify(id, notification);

			} catch (Throwable t) {
				CrashHandler.report(t);
			}
	}

	/**
	 * Holds what the toast needs, so the toast can be built later on the handler's thread.
	 */
	static class ResourceToast implements Runnable {
		private final Context context;
		private final int resId;
		private final int duration;

		ResourceToast(Context context, int resId, int duration) {
			this.context = context;
			this.resId = resId;
			this.duration = duration;
		}

		public void run() {
			try {
				Toast.makeText(this.context, this.resId, this.duration).show();
			} catch (Throwable t) {
				CrashHandler.report(t);
			}
		}
	}
}
