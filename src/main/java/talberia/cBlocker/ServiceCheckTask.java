package talberia.cBlocker;

import talberia.crash.CrashHandler;

import java.util.TimerTask;

/**
 * The Service's 60 s check: it stops the Service once Service.requestShutdown() was called, and
 * clears the request, so a later start runs.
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
				Service.shutdownRequested = false;
				service.stopSelf();
			}
		} catch (Throwable t) {
			CrashHandler.report(t);
		}
	}
}
