/*
 * Waits two seconds, then empties the shared pending-call stack if the phone is idle; an interrupt
 * cancels it.
 */
package talberia.cBlocker;

import talberia.cBlocker.callcontrol.CallTerminator;

class QueueClearer implements Runnable {
	QueueClearer() {
	}

	@Override public void run() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			return;
		}
		
		if (CallTerminator.isCallIdle()){
			CallLogManager.pendingCalls.clear();
		}
	}
}
