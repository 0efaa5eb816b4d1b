/*
 * String resource ids; SpecialGroup passes them to Context.getString to fetch display text. Each
 * field is a static final int with a literal initializer, so it is a compile-time constant that
 * Java copies into the classes reading it. A changed value takes effect there only after those
 * classes are recompiled.
 */
package talberia.cBlocker.res;

public final class StringRes {
    public static final int app_name = 2131099649;
    /**
     * The allowed, blocked and hidden reason ids are separate constants numbered 1 to 6. Code
     * choosing one must name it, since this class offers no lookup by number.
     */
    public static final int callAllowedReason1 = 2131099663;
    public static final int callAllowedReason2 = 2131099664;
    public static final int callAllowedReason3 = 2131099665;
    public static final int callAllowedReason4 = 2131099666;
    public static final int callAllowedReason5 = 2131099667;
    public static final int callAllowedReason6 = 2131099668;
    public static final int callBlocked = 2131099651;
    public static final int callBlockedReason1 = 2131099657;
    public static final int callBlockedReason2 = 2131099658;
    public static final int callBlockedReason3 = 2131099659;
    public static final int callBlockedReason4 = 2131099660;
    public static final int callBlockedReason5 = 2131099661;
    public static final int callBlockedReason6 = 2131099662;
    public static final int callHiddenReason1 = 2131099669;
    public static final int callHiddenReason2 = 2131099670;
    public static final int callHiddenReason3 = 2131099671;
    public static final int callHiddenReason4 = 2131099672;
    public static final int callHiddenReason5 = 2131099673;
    public static final int callHiddenReason6 = 2131099674;
    public static final int notification1 = 2131099654;
    public static final int notification1title = 2131099653;
    public static final int notification2 = 2131099656;
    public static final int notification2title = 2131099655;
    public static final int please_wait = 2131099650;
    public static final int purchase_title = 2131099648;
    public static final int smartBlockButton1Message = 2131099685;
    public static final int smartBlockButton2Message = 2131099686;
    public static final int smartBlockMessage = 2131099684;
    public static final int smartBlockTitle = 2131099683;
    /**
     * SpecialGroup binds these ids by name, not by position: SMART, declared fifth, uses
     * specialGroupName0, and UNKNOWN uses specialGroupName4. Reordering the enum constants
     * therefore leaves their display names unchanged.
     */
    public static final int specialGroupName0 = 2131099675;
    public static final int specialGroupName1 = 2131099676;
    public static final int specialGroupName2 = 2131099677;
    public static final int specialGroupName4 = 2131099678;
    public static final int specialGroupName5 = 2131099679;
    public static final int specialGroupName6 = 2131099680;
    public static final int specialGroupName7 = 2131099681;
    public static final int specialGroupName8 = 2131099682;
    public static final int textBlocked = 2131099652;
}
