/*
 * Dialog button handler that saves an allow rule for the stored name and number through
 * SmartBlock, then ends the whole process.
 */
package talberia.cBlocker.callcontrol;

import android.content.Context;
import android.content.DialogInterface;

class AddAllowRuleClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final String name;
    private final String number;

    AddAllowRuleClickListener(Context c, String name, String number) {
        this.context = c;
        this.name = name;
        this.number = number;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SmartBlock.addAllowRule(context, name, number);
        // addAllowRule reports its own failures, so the exit is reached even when saving fails.
        SmartBlock.exitApp();
    }
}
