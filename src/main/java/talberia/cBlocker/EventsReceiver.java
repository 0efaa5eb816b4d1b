package talberia.cBlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import talberia.cBlocker.callcontrol.CallBlocker;
import talberia.cBlocker.callcontrol.CallForwarding;
import talberia.cBlocker.mms.MmsReader;
import talberia.crash.CrashHandler;

/**
 * The manifest registers it for incoming SMS and MMS, dialled numbers and boot; the Service
 * registers it for the once-a-minute TIME_TICK.
 */
public class EventsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				CallForwarding.checkForwarding(context);
			} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)
					|| "android.provider.Telephony.WAP_PUSH_RECEIVED".equals(action)) {
				// A blocked message aborts this ordered broadcast.
				CallBlocker.blockIncomingCall(context, this, new MmsReader(intent));
			} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
				CallBlocker.blockOutgoingCall(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				Service.applyServiceState(context);
			}
		} catch (Throwable t) {
			CrashHandler.report(t);
		}
	}
}
