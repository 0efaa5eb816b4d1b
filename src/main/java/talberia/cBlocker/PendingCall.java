/*
 * Mutable record of one queued call: the time it was queued, its number, message, direction and
 * matched rules.
 */
package talberia.cBlocker;

import java.util.ArrayList;

import talberia.cBlocker.account.CallDirection;

class PendingCall {
	public Long time;

	public String number;

	public String message;

	public CallDirection direction;
	
	public ArrayList rules;
}
