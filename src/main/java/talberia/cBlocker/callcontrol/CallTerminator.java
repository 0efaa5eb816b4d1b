/*
 * Listens to call state and holds the ways a blocked call is ended. startListening registers one
 * listener; onCallStateChanged records the state and last ring time that the loops poll, starts
 * the mute-and-check on ringing, and on idle clears every loop flag, flushes queued calls and
 * restores the ringer. Hang-ups go through the telephony service got by reflection and repeat
 * while the phone rang within 8 s; handleCall adds fake headset-button presses and process kills
 * as fallbacks. The static flags are plain fields shared across threads, each both a guard against
 * starting its loop twice and a stop signal cleared on idle.
 */
package talberia.cBlocker.callcontrol;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import talberia.cBlocker.AppHelper;
import talberia.cBlocker.CallLogManager;
import talberia.cBlocker.account.PrefsStore;
import talberia.crash.CrashHandler;

import java.lang.reflect.Method;
import java.util.Date;

import com.remote.control.service.IServiceControl;

public class CallTerminator extends PhoneStateListener {
    /**
     * True while handleCall runs; the headset and hang-up loops continue only while it is set, and
     * the idle callback clears it to stop them.
     */
    static boolean endingCall;
    /**
     * Guard and stop flag for endCallLoop.
     */
    static boolean hangUpLoopActive;
    /**
     * Guard and stop flag for endCallRetryLoop.
     */
    static boolean hangUpRetryActive;
    /**
     * When the phone last went off hook; null until the first off-hook event, and passed to call
     * log processing on idle.
     */
    static Date lastCallDate;
    /**
     * The registered listener; startListening builds a new one only while this is null.
     */
    static CallTerminator _instance;
    /**
     * Epoch ms of the last ringing callback; starts at 0, so isRingingRecently is false until a
     * ring is seen.
     */
    static long lastRingTime;
    /**
     * Ringing never updates this, so it keeps OFFHOOK when a second call rings during a call; it
     * starts at 0, the idle value.
     */
    static int callState;
    private Context context;
    private TelephonyManager telephonyManager;

    /**
     * A null context throws here, and startListening reports it.
     */
    private CallTerminator(Context c) {
        this.context = c;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void startListening(Context context) {
        // A null context also enters and fails in the constructor, leaving _instance unchanged;
        // _instance is assigned before listen, so if listen throws it stays set and later calls do
        // nothing.
        if ((_instance == null) || (context == null)) {
            try {
                _instance = new CallTerminator(context);
                _instance.telephonyManager.listen(_instance, CallTerminator.LISTEN_CALL_STATE);
            } catch (Throwable t) {
                CrashHandler.report(t);
            }
        }
    }

    /**
     * Ends the call at least once, then repeats while handleCall is active and the phone is off
     * hook or rang within 8 s; a successful pass takes about 4 s.
     */
    static void repeatHangUp(Context context, IServiceControl tservice) {
        while (true) {
            endCallOrRecover(context, tservice);

            if ((isOffHook() || isRingingRecently()) && endingCall)
                continue;
            else
                break;
        }
    }

    /**
     * Dials the code through the telephony service, then waits 4 s. A null service still waits.
     */
    public static void dialCode(Context context, String code) {
        try {
            IServiceControl tservice = getTelephonyService(context);
            if (tservice != null)
                tservice.dial(code);

            Thread.sleep(4000);

        } catch (Throwable e) {
            CrashHandler.report(e);
        }
    }

    /**
     * Counts whole seconds since the last ring: 8.9 s truncates to 8 and still counts, 9 s does
     * not.
     */
    public static boolean isRingingRecently() {
        boolean ret = false;
        try {
            Date now = new Date();
            int sinceLastRing = (int) ((now.getTime() - lastRingTime) / 1000);
            if (sinceLastRing <= 8)
                ret = true;
        } catch (Throwable t) {
            CrashHandler.report(t);
        }

        return ret;
    }

    /**
     * Repeats hang-ups until no ring was seen for over 8 s or the idle callback clears the flag; a
     * second call while it runs returns at once. The 2 s wait follows only a successful endCall,
     * and a failed lookup or hang-up is reported before the condition is checked again.
     */
    public static void endCallLoop(Context context) {
        if (!hangUpLoopActive) {
            hangUpLoopActive = true;

            while (true) {
                try {
                    /* Look up the telephony service */
                    IServiceControl tservice = getTelephonyService(context);

                    /* Hangup the call */
                    tservice.endCall();

                    /* Wait a while before running the loop again */
                    Thread.sleep(2000);
                } catch (Throwable t) {
                    CrashHandler.report(t);
                }

                if (isRingingRecently() && hangUpLoopActive)
                    continue;
                else
                    break;
            }

            // Cleared on exit so a later call can start the loop again.
            hangUpLoopActive = false;
        }
    }

    /**
     * Presses the headset button and repeats every 2 s while the phone is not off hook, rang
     * within 8 s and handleCall is active; it stops once a press answers the call and the state
     * turns off hook.
     */
    private static void pressMediaButtonLoop(Context context, IServiceControl tservice) {
        while (true) {
            try {
                pressHeadsetButton(context);

                /* Wait a while before running the loop again */
                Thread.sleep(2000);
            } catch (Throwable t) {
                CrashHandler.report(t);
            }

            if (!isOffHook() && isRingingRecently() && endingCall) {
                continue;
            } else {
                break;
            }
        }
    }

    /**
     * Reads the state cached by the listener, not the TelephonyManager.
     */
    public static boolean isOffHook() {
        return callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    /**
     * Same loop as endCallLoop but with its own flag, so it runs even while endCallLoop is active.
     */
    public static void endCallRetryLoop(Context context) {
        if (!hangUpRetryActive) {
            hangUpRetryActive = true;

            while (true) {
                try {
                    /* Look up the telephony service */
                    IServiceControl tservice = getTelephonyService(context);

                    /* Hangup the call */
                    tservice.endCall();

                    /* Wait a while before running the loop again */
                    Thread.sleep(2000);
                } catch (Throwable t) {
                    CrashHandler.report(t);
                }

                if (isRingingRecently() && hangUpRetryActive)
                    continue;
                else
                    break;
            }

            hangUpRetryActive = false;
        }
    }

    /**
     * One hang-up attempt. If endCall throws, including for a null service, it kills the telephony
     * provider and phone background processes, then fakes a headset plug, press and unplug; each
     * recovery step reports its own failure so the next still runs. Every path ends with another 2
     * s wait.
     */
    private static void endCallOrRecover(Context context, IServiceControl tservice) {
        try {
            tservice.endCall();
            Thread.sleep(2000);
        } catch (Throwable e) {
            try {
                /* Kill the phone and telephony provider processes */
                ActivityManager mgr = (ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                mgr.killBackgroundProcesses("com.android.providers.telephony");
                mgr.killBackgroundProcesses("com.android.phone");
                Thread.sleep(1000);
            } catch (Throwable e1) {
                CrashHandler.report(e1);
            }

            try {
                /* Simulate a plugged headset and press its button */
                simulateHeadset(context);
                Thread.sleep(1000);
            } catch (Throwable e2) {
                CrashHandler.report(e2);
            }
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Asks the TelephonyManager directly; false when no listener was registered, so
     * OutgoingCallBlocker's wait ends at once then.
     */
    public static boolean isCallIdle() {
        return (_instance != null) && (_instance.telephonyManager != null)
                && (_instance.telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Runs the headset loop, then the hang-up loop, on the calling thread; a second call while one
     * runs returns at once. The service is looked up once, so if it is null every hang-up pass
     * takes the recovery path.
     */
    public static void handleCall(Context context) {
        if (!endingCall) {
            try {
                endingCall = true;

                /* Look up the telephony service */
                IServiceControl tservice = getTelephonyService(context);

                /* Press the headset button while the call is still ringing */
                pressMediaButtonLoop(context, tservice);

                /* Then keep ending the call */
                repeatHangUp(context, tservice);
            } finally {
                // Cleared even if a loop throws, so later calls are not locked out.
                endingCall = false;
            }
        }
    }

    /**
     * Sends a down event, waits 400 ms, then an up event, as ordered broadcasts delivered only to
     * receivers holding CALL_PRIVILEGED.
     */
    private static void pressHeadsetButton(Context context) throws InterruptedException {
        {
            // Simulate a press of the headset button
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));

            context.getApplicationContext().sendOrderedBroadcast(buttonDown,
                    "android.permission.CALL_PRIVILEGED");

            Thread.sleep(400);

            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

            context.getApplicationContext().sendOrderedBroadcast(buttonUp,
                    "android.permission.CALL_PRIVILEGED");
        }
    }

    /**
     * Announces a plugged headset with microphone to registered receivers only, presses its
     * button, and always broadcasts the unplug in finally, so the fake headset is removed even if
     * the press is interrupted.
     */
    private static void simulateHeadset(Context context) throws InterruptedException {
        try {
            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 1);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            context.getApplicationContext().sendOrderedBroadcast(headSetUnPluggedIntent, null);

            pressHeadsetButton(context);

        } finally {
            Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedIntent.putExtra("state", 0);
            headSetUnPluggedIntent.putExtra("microphone", 1);
            headSetUnPluggedIntent.putExtra("name", "Headset");
            context.getApplicationContext().sendOrderedBroadcast(headSetUnPluggedIntent, null);
        }
    }

    /**
     * Calls the TelephonyManager's hidden getITelephony by reflection and casts the result; up to
     * four tries, stopping at the first non-null result and sleeping 100 ms only after an
     * exception. Only the last failure is reported, and null comes back when all fail.
     */
    private static IServiceControl getTelephonyService(Context context) {
        IServiceControl tservice = null;
        for (int i = 3; i >= 0; i--) {
            try {
                Context c = context.getApplicationContext();
                if (c == null) {
                    c = context;
                }

                TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeclaredMethod looks only at methods declared on the runtime class itself,
                // not its superclasses.
                Class<?> managerClass = Class.forName(tm.getClass().getName());
                Method m = managerClass.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                tservice = (IServiceControl) m.invoke(tm);

                if (tservice != null)
                    break;
            } catch (Throwable t) {
                if (i == 0)
                    CrashHandler.report(t);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        }

        return tservice;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (this.telephonyManager != null) {
            try {
                // Passes LISTEN_NONE for _instance to stop call state updates when this object is
                // finalized.
                this.telephonyManager.listen(_instance, CallTerminator.LISTEN_NONE);
            } catch (Throwable t) {
                CrashHandler.report(t);
            }
        }
    }

    /**
     * Does nothing when the context is null or AppHelper reports the hidden app running; every
     * failure is reported instead of thrown back to the telephony framework.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (this.context != null) {
            try {
                if (AppHelper.isHiddenAppRunning(context))
                    return;

                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING: {
                        // True only when a call is already active, since ringing never changes
                        // callState.
                        boolean onCall = isOffHook();
                        // Stamped before the check thread starts, so the hang-up loops see this
                        // ring.
                        lastRingTime = (new Date()).getTime();
                        // With GetBlockWhileOnACall off, a call that rings during an active call
                        // is left alone.
                        if (PrefsStore.getBoolean(context, "GetBlockWhileOnACall", false) || !onCall) {
                            /* Mute the phone volume while we check for action */
                            CallBlocker.muteAndBlockIncoming(context, incomingNumber);
                        }
                        break;
                    }

                    case TelephonyManager.CALL_STATE_IDLE: {
                        // Idle ends everything: clearing these flags makes each running hang-up
                        // and headset loop exit on its next check.
                        callState = state;
                        endingCall = false;
                        hangUpLoopActive = hangUpRetryActive = false;

                        /* Flush queued up calls */
                        Handler handler = new Handler();
                        CallLogManager.startProcessing(context, handler, lastCallDate);

                        /* Restore volume if possible */
                        CallBlocker.restoreVolume(context);

                        break;
                    }

                    case TelephonyManager.CALL_STATE_OFFHOOK: {
                        callState = state;
                        // Marks when the call connected; the next idle passes it to call log
                        // processing.
                        lastCallDate = new Date();
                        // The headset press answers the call, so while handleCall is ending it
                        // this keeps hanging up, on its own thread so that idle still arrives.
                        if (endingCall) {
                            /* Keep ending the call */
                            new Thread(new EndCallLoopTask(context)).start();
                        }

                        /* Restore the ringer volume */
                        CallBlocker.restoreVolume(context);

                        break;
                    }

                    default:
                        callState = state;
                        break;
                }

            } catch (Throwable t) {
                CrashHandler.report(t);
            }
        }
    }
}
