/*
 * Named int constants with literal initializers, copied into reading classes at compile time.
 */
package talberia.cBlocker.res;

public final class DrawableRes {
    public static final int forward = 2130837504;
    public static final int icon = 2130837505;
    public static final int silent = 2130837506;
}
