package talberia.cBlocker;

import talberia.crash.CrashHandler;

import java.util.TimerTask;

/**
 * The Service's 60 s check: it stops the Service once Service.requestShutdown() was called.
 */
class ServiceCheckTask extends TimerTask {
	private final Service service;

	ServiceCheckTask(Service service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			if (Service.shutdownRequested) {
				service.stopSelf();
			}
		} catch (Throwable t) {
			CrashHandler.report(t);
		}
	}
}
