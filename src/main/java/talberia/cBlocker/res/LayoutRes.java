/*
 * Named int constants; toast_layout, set in the static block, is not a compile-time constant.
 */
package talberia.cBlocker.res;

public final class LayoutRes {
    public static final int purchase_item = 2130903040;
    public static final int purchase_layout = 2130903041;
    public static final int toast_layout;

    static {
        toast_layout = 2130903042;
    }
}
