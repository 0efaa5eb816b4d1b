/*
 * Applies outgoing block decisions for a dialed number off the caller's thread, under
 * CallBlocker's shared lock. Decisions apply in list order and the first allow or no-action entry
 * stops them; for a blocking action it waits briefly for the call to leave idle, hangs up, then
 * toasts.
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

class OutgoingCallBlocker implements Runnable {
    private final Context context;
    private final String phoneNumber;
    private final Handler handler;

    OutgoingCallBlocker(Context c, String p, Handler h) {
        this.context = c;
        this.phoneNumber = p;
        this.handler = h;
    }

    @Override
    public void run() {
        // Skipped entirely while another check, incoming included, holds the lock.
        if (CallBlocker.blockLock.tryLock()) {
            try {
                ArrayList<BlockDecision> actions = BlockDatabase.findDecisions(context, phoneNumber, CallDirection.OUTGOING);

                /* Add the number to the call log queue */
                CallLogManager.enqueuePendingCall(actions, phoneNumber, null, CallDirection.OUTGOING);

                for (BlockDecision action : actions) {
                    if (action.getAction() == BlockAction.NEVER_BLOCK.value
                            || action.getAction() == BlockAction.NO_ACTION.value)
                        break;

                    /* Every blocking action ends an outgoing call */
                    if (action.getAction() == BlockAction.BLOCK_OUTGOING.value
                            || action.getAction() == BlockAction.HUNG_UP.value
                            || action.getAction() == BlockAction.SEND_TO_VOICEMAIL.value
                            || action.getAction() == BlockAction.SILENCE.value) {
                        /* Wait till the call is active and then hangup. Give up after
                        some time */
                        int tries = 10;
                        // Polls every 200 ms while the phone reports idle, at most 10 times, about
                        // 2 s in all. Example: the state leaves idle after 600 ms, so 3 sleeps
                        // run.
                        while (CallTerminator.isCallIdle() && tries-- > 0) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                            }
                        }

                        /* Hangup the call */
                        CallTerminator.endCallLoop(context);

                        // endCallLoop repeats only while an incoming ring is under 8 s old, so an
                        // ordinary outgoing call gets one hang-up and this toast about 2 s later.
                        NotificationHelper.showToastFromResource(context, StringRes.callBlocked, handler, false);
                    }
                }
            } finally {
                CallBlocker.blockLock.unlock();
            }
        }
    }

}
