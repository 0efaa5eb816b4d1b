package talberia.cBlocker.account;

import android.provider.CallLog;

/**
 * Type stored in callLogs.callType. Calls use the system call log's types, so imported and
 * queued calls share them and a system record can be looked up by this value.
 */
public enum CallType {
    CALL_TYPE_INCOMING(CallLog.Calls.INCOMING_TYPE),
    CALL_TYPE_OUTGOING(CallLog.Calls.OUTGOING_TYPE),
    CALL_TYPE_INCOMING_SMS(100);

    public final int value;

    CallType(int value) {
        this.value = value;
    }
}
