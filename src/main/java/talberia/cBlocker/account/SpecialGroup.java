/*
 * Fixed set of special groups, each pairing a short label string with a string resource id.
 * getLabel returns the label as given, and getDisplayName resolves the id through the supplied
 * Context, so the displayed text comes from that context's resources.
 */
package talberia.cBlocker.account;

import android.content.Context;
import talberia.cBlocker.res.StringRes;

public enum SpecialGroup {
    COMMUNITY("P-COMMUNITY", StringRes.specialGroupName1),
    MYCONTACTS("P-MYCONTACTS", StringRes.specialGroupName2),
    UNKNOWN("P-UNKNOWN", StringRes.specialGroupName4),
    ANYNUMBER("P-ANYNUMBER", StringRes.specialGroupName5),
    SMART("S-SMART", StringRes.specialGroupName0),
    HIDE_EVERYONE("H-EVERYONE", StringRes.specialGroupName6),
    HIDE_BLOCKED("H-BLOCKED", StringRes.specialGroupName7),
    HIDE_CONTACTS("H-CONTACTS", StringRes.specialGroupName8);

    private String label;
    private int resId;

    SpecialGroup(String label, int resId) {
        this.label = label;
        this.resId = resId;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName(final Context context) {
        return context.getString(this.resId);
    }
}
