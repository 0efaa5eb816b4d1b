/*
 * Starts the check on a call. Every path looks up block decisions for the number under one shared
 * lock, so only one check runs at a time and an event arriving during another is dropped, not
 * queued. A ringing call first drops the ringer to 1 and starts a delayed restore, then runs the
 * check on a max-priority thread; a dialed number goes straight to a thread. A single-permit
 * semaphore together with the saved volume lets only one mute be in effect, and the restore that
 * follows it puts the old level back.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import talberia.cBlocker.AppHelper;
import talberia.cBlocker.CallLogManager;
import talberia.cBlocker.EventsReceiver;
import talberia.cBlocker.NotificationHelper;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.BlockDatabase;
import talberia.cBlocker.account.BlockDecision;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.mms.MmsReader;
import talberia.cBlocker.res.StringRes;
import talberia.crash.CrashHandler;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class CallBlocker {
    /**
     * Shared with IncomingCallBlocker and OutgoingCallBlocker; every user calls tryLock, so a
     * check that finds it held is skipped, never waited for.
     */
    static ReentrantLock blockLock = new ReentrantLock();
    /**
     * One permit, taken when the ringer is muted and given back by VolumeRestoreDelay after
     * restoring, or by the catch below; tryAcquire without arguments does not honour the fairness
     * setting.
     */
    static Semaphore volumeSemaphore = new Semaphore(1, true);
    /**
     * Ring volume read just before muting; VolumeRestorer puts it back, using the stream maximum
     * when it is 0 or less.
     */
    static int savedVolume = 0;

    /**
     * Checks an event whose address and body come from mmsReader and, on a blocking action, aborts
     * the ordered broadcast so later receivers do not get it. new Handler() binds to the calling
     * thread, which needs a Looper.
     */
    public static void blockIncomingCall(Context context, EventsReceiver receiver, MmsReader mmsReader) {
        final Handler handler = new Handler();

        if (blockLock.tryLock()) {
            try {
                ArrayList<BlockDecision> actions = BlockDatabase.findDecisions(context, mmsReader.getAddress(), CallDirection.INCOMING);

                // Enqueued before any decision is applied, so the pending entry exists whatever
                // the rules say.
                CallLogManager.enqueuePendingCall(actions, mmsReader.getAddress(), mmsReader.getBody(), CallDirection.INCOMING);

                // Decisions apply in list order. Example: [HUNG_UP, NEVER_BLOCK] aborts and shows
                // the toast, then returns on the second entry; the finally still unlocks.
                for (BlockDecision action : actions) {
                    /* An allowing rule ends the check without processing the call log */
                    if (action.getAction() == BlockAction.NEVER_BLOCK.value || action.getAction() == BlockAction.NO_ACTION.value)
                        return;

                    // Each blocking entry aborts and toasts again, so two blocking entries give
                    // two toasts.
                    if (action.getAction() == BlockAction.HUNG_UP.value
                            || action.getAction() == BlockAction.SEND_TO_VOICEMAIL.value
                            || action.getAction() == BlockAction.SILENCE.value) {
                        receiver.abortBroadcast();
                        NotificationHelper.showToastFromResource(context, StringRes.textBlocked, handler, false);
                    }
                }

                /* Start the call log processing */
                CallLogManager.startProcessing(context, handler, null);
            } finally {
                blockLock.unlock();
            }
        }
    }

    /**
     * Runs the outgoing check off the calling thread; the Handler, bound to the caller's thread,
     * is used for its toast.
     */
    public static void blockOutgoingCall(Context context, String phoneNumber) {
        final Handler handler = new Handler();

        Thread t = new Thread(new OutgoingCallBlocker(context, phoneNumber, handler));
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Called on ringing: the ringer is quieted first, so it stays low while the decision is looked
     * up on the other thread.
     */
    public static void muteAndBlockIncoming(Context context, String phoneNumber) {
        final Handler handler = new Handler();
        muteAndScheduleRestore(context);

        Thread t = new Thread(new IncomingCallBlocker(context, phoneNumber, handler));
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public static void muteAndScheduleRestore(Context context) {
        try {
            // Only the first ring while no restore is pending gets the permit; a second ring
            // inside the 3 s window leaves the volume and savedVolume alone, so the muted level is
            // never saved as the original.
            if (volumeSemaphore.tryAcquire()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // Level 1 rather than 0, with no flags, so no volume UI is shown.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);

                // The restore thread waits 3 s, restores, then gives the permit back.
                Thread restoreThread = new Thread(new VolumeRestoreDelay(context));
                restoreThread.setPriority(Thread.NORM_PRIORITY);
                restoreThread.start();
            }
        } catch (Throwable e) {
            // Only the steps after the permit was taken throw, and no restore thread frees it then.
            volumeSemaphore.release();
            CrashHandler.report(e);
        }
    }

    /**
     * Hands a VolumeRestorer to AppHelper.runOnMainThread; the delayed thread and the off-hook and
     * idle callbacks all call this, so the volume may be set several times per call.
     */
    public static void restoreVolume(Context context) {
        AppHelper.runOnMainThread(new VolumeRestorer(context));
    }
}
