package talberia.cBlocker.account;

import android.content.Context;

import java.io.Serializable;

/**
 * One rule's verdict on a number: its action, the reason (a string resource or a text) and a
 * tag naming the rule. Serializable, as BlockDatabase is stored serialized.
 */
public class BlockDecision implements Serializable {

    private final Integer action;
    private final int reasonId;
    private final String reason;
    private final String tag;

    public BlockDecision(Integer action, int reasonId, String tag) {
        this.action = action;
        this.reasonId = reasonId;
        this.reason = null;
        this.tag = tag;
    }

    public BlockDecision(Integer action, String reason, String tag) {
        this.action = action;
        this.reasonId = 0;
        this.reason = reason;
        this.tag = tag;
    }

    /**
     * An entry that names no action hangs up, the action SmartBlock writes for new block rules.
     */
    public int getAction() {
        return (this.action == null) ? BlockAction.HUNG_UP.value : this.action;
    }

    public String getDetail() {
        return this.tag;
    }

    public String getReason(Context context) {
        if (this.reasonId != 0) {return context.getString(this.reasonId);}
        return this.reason;
    }
}
