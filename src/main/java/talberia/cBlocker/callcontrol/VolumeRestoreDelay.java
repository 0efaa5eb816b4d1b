/*
 * Waits 3 s after a mute, then restores the ring volume and returns the semaphore permit so the
 * next ring can mute again.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;

class VolumeRestoreDelay implements Runnable {
    private final Context context;

    VolumeRestoreDelay(Context c) {
        this.context = c;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000);
        } catch (Throwable ignore) {
            // An interrupted wait returns early, yet the finally still restores and releases.
            return;
        } finally {
            try {
                CallBlocker.restoreVolume(context);
            } finally {
                CallBlocker.volumeSemaphore.release();
            }
        }
    }

}
