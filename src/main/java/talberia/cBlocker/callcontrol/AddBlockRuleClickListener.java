/*
 * Dialog button handler that saves a block rule for the stored name and number through SmartBlock,
 * then ends the whole process.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.content.DialogInterface;

class AddBlockRuleClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final String name;
    private final String number;

    AddBlockRuleClickListener(Context c, String name, String number) {
        this.context = c;
        this.name = name;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SmartBlock.addBlockRule(context, name, number);
        // addBlockRule reports its own failures, so the exit is reached even when saving fails.
        SmartBlock.exitApp();
    }
}
