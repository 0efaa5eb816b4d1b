/*
 * Keeps carrier call forwarding in step with the active forwarding rule by dialing activation or
 * deactivation codes. checkForwarding compares a stored flag with whether a rule is active and
 * acts only when they differ, so repeated calls with no change dial nothing. Turning forwarding on
 * also posts notification 10, which the turn-off path cancels.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import talberia.cBlocker.NotificationHelper;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.PrefsStore;
import talberia.cBlocker.account.TimeRule;
import talberia.cBlocker.res.DrawableRes;
import talberia.cBlocker.res.StringRes;

public class CallForwarding {
    public static void checkForwarding(Context context) {
        // Records what was last dialed, not what the carrier reports.
        boolean isCallForwarding = PrefsStore.getBoolean(context, "FORWARDING_CALLS", false);
        TimeRule forwardRule = BlockDatabase.getActiveCallForward(context);
        boolean shouldCallForward = forwardRule != null;

        if (!isCallForwarding && shouldCallForward) {
            try {
                applyForwarding(context, true, forwardRule.number);
                showForwardingNotification(context, forwardRule);
            } finally {
                // Set in finally, so a failed dial or notification still marks forwarding on and
                // enabling is not retried until the flag clears.
                PrefsStore.putBoolean(context, "FORWARDING_CALLS", true);
            }
        } else if (isCallForwarding && !shouldCallForward) {
            try {
                applyForwarding(context, false, null);
            } finally {
                // Turning off likewise clears the flag and removes notification 10 even if dialing
                // throws.
                PrefsStore.putBoolean(context, "FORWARDING_CALLS", false);
                NotificationHelper.cancelNotification(context, 10);
            }
        }
    }

    private static void showForwardingNotification(Context context, TimeRule forwardRule) {
        String title = context.getString(StringRes.notification1title);
        String message = context.getString(StringRes.notification1);

        Time endTime = new Time();
        endTime.set(forwardRule.endTime);

        // The format gets the rule number and the end time in milliseconds, which it prints as
        // the time of day.
        message = String.format(message, forwardRule.number, endTime.toMillis(false));

        NotificationHelper.showNotification(context,
                title,
                message,
                10,
                true,
                DrawableRes.forward,
                "CALL_FORWARDING",
                null);
    }

    /**
     * Fills the stored template: {number} becomes the phone number, or nothing when phone is null,
     * then every # is percent-encoded. Example: template *21*{number}# with phone 5551234 gives
     * *21*5551234%23.
     */
    public static void applyForwarding(Context context, boolean enableForwarding, String phone) {
        String callForwardCode =
                enableForwarding ? BlockDatabase.getActivationCode(context) : BlockDatabase.getDeactivationCode(context);

        // An empty or missing code for the requested direction means nothing is dialed.
        if (!TextUtils.isEmpty(callForwardCode)) {
            String number = phone == null ? "" : phone;

            String hashString = Uri.encode("#");
            callForwardCode = callForwardCode.replace("{number}", number);
            // Encoding after substitution also encodes any # that came in with the number.
            callForwardCode = callForwardCode.replace("#", hashString);

            // dialCode holds the caller's thread for about 4 s.
            CallTerminator.dialCode(context, callForwardCode);
        }
    }
}
