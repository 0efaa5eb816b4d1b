/*
 * Sends one explicit broadcast with a fixed init action to the companion package, after a
 * three-second pause, so that package's receiver can start its setup.
 */
package talberia.cBlocker;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

class InitBroadcaster implements Runnable {

	private final Context context;

	InitBroadcaster(Context context) {
		this.context = context;
	}

	public void run() {
		Log.i("talberia.cBlocker", "Sening Broadcast: start");
		try {
			// An interrupt only cuts the wait short; the broadcast is still sent.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
		Intent request = new Intent(
				"talberia.cBlocker.intent.action.INIT");
		request.setPackage("talberia.cBlocker.Hidden");
		// The flag lets a package in the stopped state, such as one never launched since install,
		// still receive the broadcast.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			request.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		context.sendBroadcast(request);
		Log.i("talberia.cBlocker", "Sening Broadcast: end");
	}
}
