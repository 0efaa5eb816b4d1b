package talberia.cBlocker.account;

/**
 * A record of the system call log, as CallLogStore.findCallByNumber found it.
 */
public class PhoneLogRecord {

    public final long id;

    PhoneLogRecord(long id) {
        this.id = id;
    }
}
