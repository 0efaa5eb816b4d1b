/*
 * Declares no members, so it holds no constants.
 */
package talberia.cBlocker.res;

public final class AttrRes {
}
