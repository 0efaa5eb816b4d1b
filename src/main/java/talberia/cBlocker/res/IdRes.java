/*
 * Twelve named int constants, each value distinct, so no two names share an id. As compile-time
 * constants they are copied into the classes that read them, so a changed value needs those
 * classes recompiled.
 */
package talberia.cBlocker.res;

public final class IdRes {
    public static final int button1 = 2131230730;
    public static final int button2 = 2131230731;
    public static final int buttonsLayout = 2131230729;
    public static final int image = 2131230727;
    public static final int item_description = 2131230722;
    public static final int item_name = 2131230721;
    public static final int item_price = 2131230723;
    public static final int purchase_item_root = 2131230720;
    public static final int purchase_layout_root = 2131230724;
    public static final int text = 2131230728;
    public static final int textView1 = 2131230725;
    public static final int toast_layout_root = 2131230726;
}
