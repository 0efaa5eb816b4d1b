/*
 * Exits the process when a dialog it is attached to is cancelled.
 */
package talberia.cBlocker.callcontrol;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
        SmartBlock.exitApp();
    }

}
