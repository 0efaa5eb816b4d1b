/*
 * Drains the shared pending-call stack on its own thread, most recently pushed first. For each
 * call it derives a time and duration, merges the matched rules into one action, reason and
 * detail, and writes the call through CallLogManager.saveCall. Hidden calls get a scheduled
 * removal from the system log, and incoming voice calls get a notification. Once the stack is
 * empty, it asks CallLogManager to restart the queue clearer.
 */
package talberia.cBlocker;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import talberia.crash.CrashHandler;
import talberia.cBlocker.account.BlockDecision;
import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.CallType;
import talberia.cBlocker.callcontrol.SmartBlock;

import java.util.Date;
import java.util.Iterator;

class PendingCallProcessor implements Runnable {
	private final Date date;
	private final Context context;
	private final Handler handler;

	PendingCallProcessor(Date callDate, Context ctx, Handler uiHandler) {
		this.date = callDate;
		this.context = ctx;
		this.handler = uiHandler;
	}

	@Override
	public void run() {
		while (CallLogManager.pendingCalls!=null && !CallLogManager.pendingCalls.isEmpty()){
			try {
				// The null padding slots pop after the real calls and are skipped.
				PendingCall pendingCall = (PendingCall)CallLogManager.pendingCalls.pop();
				if (pendingCall==null){
					continue;
				}
				
				// Milliseconds since the epoch, as stamped by enqueuePendingCall.
				long queuedTime = pendingCall.time;
				
				long time = (new Date()).getTime();
				// Uses the given date only when it is not after now and the call was queued no
				// later than it; otherwise now. Example: date 10000, now 25000 gives a duration
				// of 15 seconds, the unit saveCall and the system call log use.
				long effectiveTime = this.date==null || queuedTime>(this.date.getTime()) || time<this.date.getTime() ? time : this.date.getTime();
				
				int duration = (int)((time - effectiveTime) / 1000);
				
				Boolean hidden = false;
				
				// Stays NO_ACTION unless some non-hide rule's action value equals a BlockAction
				// value.
				BlockAction mayorBlockAction = BlockAction.NO_ACTION;
				CallType callType;
				if (pendingCall.direction==CallDirection.OUTGOING){
					callType = CallType.CALL_TYPE_OUTGOING;
				} else {
					callType = TextUtils.isEmpty(pendingCall.message) ? CallType.CALL_TYPE_INCOMING : CallType.CALL_TYPE_INCOMING_SMS;
				}
				
				String blockReason = null;
				String blockDetail = null;
				
				BlockDecision pureHideRule = null;
				if (pendingCall.rules!=null && !pendingCall.rules.isEmpty()){
					for (Iterator iterator = pendingCall.rules.iterator(); iterator.hasNext(); ){
						BlockDecision rule = (BlockDecision) iterator.next();
						
						// Check if we shall only hide this call
						if (rule.getAction()==BlockAction.HIDE_FROM_CALL_LOG.value){
							// Hide rules are set aside, and only the last one is kept; it decides
							// action, detail and reason only when no other rule set an action.
							pureHideRule = rule;
							continue;
						}
						
						// The last matching action wins
						for (BlockAction blockAction : BlockAction.values()){
							if (rule.getAction() == blockAction.value){
								mayorBlockAction = blockAction;
							}
						}
						
						// Detail and reason likewise take the last non-empty value across the
						// non-hide rules.
						if (!TextUtils.isEmpty(rule.getDetail())){
							blockDetail = rule.getDetail();
						}
						
						String blkReason = rule.getReason(context);
						if (!TextUtils.isEmpty(blkReason)){
							blockReason = blkReason;
						}
					}
				}
				
				// A hide rule always marks the entry hidden. Its detail replaces any earlier one,
				// even an empty one.
				if (pureHideRule != null){
					hidden = true;
					if (mayorBlockAction==BlockAction.NO_ACTION){
						mayorBlockAction = BlockAction.HIDE_FROM_CALL_LOG;
						blockDetail = pureHideRule.getDetail();
						
						String blkReason = pureHideRule.getReason(context);
						if (!TextUtils.isEmpty(blkReason)){
							blockReason = blkReason;
						}
					}				
				}
				
				if (mayorBlockAction==null){
					throw new Exception("No valid action found");
				}
				
				// Without a contact name, the block detail is stored as the caller's name.
				String callerName = ContactsHelper.getCallerName(context, pendingCall.number);
				if (TextUtils.isEmpty(callerName)){
					callerName = blockDetail;
				}
				
				// A null phone-log id makes saveCall look up by time and number only and insert a
				// new row.
				CallLogManager.saveCall(context,
						null,
						effectiveTime,
						duration,
						pendingCall.number,
						callerName,
						pendingCall.message,
						callType,
						mayorBlockAction,
						hidden,
						blockReason);
				
				// Messages are left out because the retry searches the call log; it searches with
				// the same effectiveTime saved here.
				if (hidden&&callType!=CallType.CALL_TYPE_INCOMING_SMS){
					CallLogManager.scheduleRetry(context, pendingCall.number, effectiveTime, callType);
				}
				
				// Only incoming voice calls notify; outgoing calls and messages do not.
				if (callType == CallType.CALL_TYPE_INCOMING){
					SmartBlock.showSmartBlockNotification(context, this.handler, mayorBlockAction, callerName, pendingCall.number);
				}
			} catch (Throwable err){
				// A failing call is reported and the loop moves on to the next one.
				CrashHandler.report(err);
			}
		}
		
		CallLogManager.restartQueueClearer();
	}
}
