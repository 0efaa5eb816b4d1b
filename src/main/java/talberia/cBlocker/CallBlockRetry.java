/*
 * Removes one call from the system call log by retrying. Up to five times, it sleeps three
 * seconds, looks the call up by number, time and type through CallLogStore, and tries to delete
 * it. It stops at the first deletion that reports success. An interrupt during a sleep ends it at
 * once.
 */
package talberia.cBlocker;

import android.content.Context;

import talberia.cBlocker.account.CallLogStore;
import talberia.cBlocker.account.PhoneLogRecord;

class CallBlockRetry implements Runnable {
    private final Context context;
    private final String phoneNumber;
    private final long time;
    private final int callType;

    CallBlockRetry(Context ctx, String number, long callTime, int callType) {
        this.context = ctx;
        this.phoneNumber = number;
        this.time = callTime;
        this.callType = callType;
    }

    @Override public void run() {
        int attempts = 5;
        PhoneLogRecord record = null;

        try {
            // The post-decrement test lets the body run five times (5, 4, 3, 2 and 1 pass; 0
            // stops).
            while (attempts-- > 0){
                // Wait before attempting to delete the call log.
                Thread.sleep(3000);

                record = CallLogStore.findCallByNumber(context, this.phoneNumber, this.time, this.callType);
                if (CallLogStore.deleteCallRecord(context, record)){
                    break;
                }
            }
        } catch (InterruptedException e) {
            return;
        } 
    }
}
