package talberia.cBlocker.account;

/**
 * Direction a rule applies to. No value is 0, which BlockDatabase reads as "not given".
 */
public enum CallDirection {
    INCOMING(1),
    OUTGOING(2),
    IN_OUT(3);

    public final int value;

    CallDirection(int value) {
        this.value = value;
    }
}
