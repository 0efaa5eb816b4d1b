/*
 * Puts the ring stream back to CallBlocker.savedVolume, showing no volume UI.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.media.AudioManager;

import talberia.crash.CrashHandler;

class VolumeRestorer implements Runnable {
    private final Context context;

    VolumeRestorer(Context c) {
        this.context = c;
    }

    @Override
    public void run() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A saved level of 0 or less, as before any mute or when the ringer was already at 0,
            // becomes the stream maximum and is stored for later restores. Example: saved 0 and
            // maximum 7 set the ring to 7.
            if (CallBlocker.savedVolume <= 0) {
                CallBlocker.savedVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            }

            audioManager.setStreamVolume(AudioManager.STREAM_RING, CallBlocker.savedVolume, 0);
        } catch (Throwable t) {
            CrashHandler.report(t);
        }
    }
}
