/*
 * Applies the block decisions for a ringing call on its own thread, in list order. It shares
 * CallBlocker's lock, so a check arriving while another runs is skipped. Each blocking action
 * shows a toast and then runs one of CallTerminator's hang-up routines, which hold this thread and
 * the lock until their loops end.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.os.Handler;

import talberia.cBlocker.CallLogManager;
import talberia.cBlocker.NotificationHelper;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.BlockDecision;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.res.StringRes;

import java.util.ArrayList;

class IncomingCallBlocker implements Runnable {
    private final Context context;
    private final String phoneNumber;
    private final Handler handler;

    IncomingCallBlocker(Context c, String p, Handler h) {
        this.context = c;
        this.phoneNumber = p;
        this.handler = h;
    }

    @Override
    public void run() {
        // tryLock does not wait; when the lock is held, this call is neither enqueued nor blocked.
        if (CallBlocker.blockLock.tryLock()) {
            try {
                ArrayList<BlockDecision> actions = BlockDatabase.findDecisions(context, phoneNumber, CallDirection.INCOMING);

                // Body is null because only the number is known for a ringing call.
                CallLogManager.enqueuePendingCall(actions, phoneNumber, null, CallDirection.INCOMING);

                for (BlockDecision action : actions) {
                    // The first allow or no-action entry stops the loop, so blocking entries
                    // listed after it are ignored; call log processing is left to the idle
                    // callback.
                    if (action.getAction() == BlockAction.NEVER_BLOCK.value || action.getAction() == BlockAction.NO_ACTION.value)
                        break;

                    /* Each blocking action ends the call in its own way */
                    if (action.getAction() == BlockAction.HUNG_UP.value) {
                        // Toasts go through the Handler from the ringing callback's thread, since
                        // this runs on a worker thread.
                        NotificationHelper.showToastFromResource(context, StringRes.callBlocked, handler, false);
                        /* Aggressive block through the telephony service and the headset button */
                        CallTerminator.handleCall(context);
                    } else if (action.getAction() == BlockAction.SEND_TO_VOICEMAIL.value) {
                        NotificationHelper.showToastFromResource(context, StringRes.callBlocked, handler, false);
                        /* Hangup the call repeatedly */
                        CallTerminator.endCallLoop(context);
                    } else if (action.getAction() == BlockAction.SILENCE.value) {
                        NotificationHelper.showToastFromResource(context, StringRes.callBlocked, handler, false);
                        // The retry loop has its own flag, so it still runs while endCallLoop is
                        // active.
                        CallTerminator.endCallRetryLoop(context);
                    }
                }
            } finally {
                CallBlocker.blockLock.unlock();
            }
        }
    }
}
