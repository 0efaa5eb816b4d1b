package talberia.cBlocker.callcontrol;

import android.content.Context;

/**
 * Runs CallTerminator.endCallLoop off the call-state listener's thread, so that the listener
 * still gets the idle state that ends the loop.
 */
class EndCallLoopTask implements Runnable {
    private final Context context;

    EndCallLoopTask(Context c) {
        this.context = c;
    }

    @Override
    public void run() {
        CallTerminator.endCallLoop(context);
    }
}
