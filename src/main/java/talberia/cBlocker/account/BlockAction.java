package talberia.cBlocker.account;

/**
 * What a rule does with a call. NO_ACTION is 0 and the actions that block are above 0, as the
 * call-log statistics count actionTaken > 0 as blocked; NEVER_BLOCK is below 0.
 */
public enum BlockAction {
    NEVER_BLOCK(-1),
    NO_ACTION(0),
    HUNG_UP(1),
    SEND_TO_VOICEMAIL(2),
    SILENCE(3),
    BLOCK_OUTGOING(4),
    HIDE_FROM_CALL_LOG(5);

    public final int value;

    BlockAction(int value) {
        this.value = value;
    }
}
