/*
 * Runs an endless background loop that, after each sleep, loads the stored domain status,
 * refreshes it and rectifies the domain when it is out of sync. One shared instance comes from a
 * lazily initialized holder class, and only an interrupt ends the loop; other errors are logged
 * and the next cycle still runs.
 */
package com.fenlefen.api.domain;

import com.fenlefen.api.domain.controller.DomainStatusController;
import com.fenlefen.api.domain.model.DomainStatus;
import com.fenlefen.trace.Trace;

public class DomainStatusThread implements Runnable {

	private DomainStatusThread() {
	}

	private static class DomainStatusThreadHolder {
		public static DomainStatusThread dst = new DomainStatusThread();
	}

	public static DomainStatusThread getInstance() {
		return DomainStatusThreadHolder.dst;
	}

	@Override
	public void run() {
		while (true) {
			try {

				// DOMAIN_STATUS_INTERVAL is in seconds, so the default 120 gives 120000 ms;
				// sleeping comes first, so the first check waits one full interval.
				long interval = DomainStatusThread.interval * 1000;
				Thread.sleep(interval);
				Trace.debug("DomainStatusThread: Initiating build and rectify. Time interval "
						+ interval + "ms");
				DomainStatusController controller = new DomainStatusController();
				DomainStatus status = controller.loadFromDisk();
				status = controller.refreshDomainStatus(status);
				if (status.outOfSync()) {
					status = controller.rectifyDomain(status);
				}

			} catch (InterruptedException e) {
				Trace.debug("DomainStatusThread interrupted.");
				break;
			} catch (Exception unexpected) {
				Trace.error("Error running DomainStatus: ", unexpected);
			}
		}
	}

	private static final int interval = Integer.parseInt(System.getProperty(
			"DOMAIN_STATUS_INTERVAL", "120"));
}
