/*
 * Deletes transaction directories under the user conf tmp folder whose manifest is older than 600
 * minutes, then schedules itself again. The shared map keeps at most one Timer under timerKey, and
 * run cancels and removes that entry before schedule() creates a fresh one. Whole purges are
 * serialized by purgeLock, and each directory is checked under the manifest lock so a purge cannot
 * interleave with a manifest read or write.
 */
package com.fenlefen.api.deployment.transaction;

import com.fenlefen.audit.Audit;
import com.fenlefen.common.Config;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TransactionPurgeTask extends TimerTask {
	private static Object purgeLock = new Object();
	final String timerKey = "PurgeTimer-for-Transactional-Deployment";
	private Map<String,Timer> outstandingPurgeTimers;
	private static final int DEFAULT_TIMEOUT = 600; // in minutes

	public TransactionPurgeTask(Map<String,Timer> outstandingPurgeTimers) {
		this.outstandingPurgeTimers = outstandingPurgeTimers;
	}

	@Override
	public void run() {
		Disposer.pushForThread();

		boolean rescheduleTask = true;

		try {
			synchronized (purgeLock) {
				purge();
			}
		} catch (Throwable e) {
			Trace.error(e);
		} finally {
			if (rescheduleTask) {
				// The entry is the Timer that fired this task, and removing it is what lets
				// schedule() pass its containsKey check and start the next one.
				outstandingPurgeTimers.get(timerKey).cancel();
				outstandingPurgeTimers.remove(timerKey);

				schedule();
			}
			Disposer.popForThread().disposeAll();
		}
	}

	public void schedule() {
		// schedule to continue purge later, but only if there is not one already scheduled
		// this prevents having more than one existing purge timer at one time
		synchronized (outstandingPurgeTimers) {
			if (!outstandingPurgeTimers.containsKey(timerKey)) {
				Timer timer = new Timer();
				Trace.debug(String.format("Scheduling to run deployment transaction purge task in %d minutes", DEFAULT_TIMEOUT));
				// 600 × 60 × 1000 gives 36,000,000 ms, a single run ten hours later; recurrence
				// comes only from run() calling schedule() again.
				timer.schedule(new TransactionPurgeTask(outstandingPurgeTimers), DEFAULT_TIMEOUT*60*1000);
				outstandingPurgeTimers.put(timerKey, timer);
			}
		}
	}

	private void purge() throws IOException {
		Trace.debug("Running deployment transaction purge task");

		Path tmp = FileSystems.getDefault().getPath(Config.getUserConf().toString(), "tmp");
		// The glob matches both open .deployment and -committed.deployment directories, so
		// committed transactions expire too.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream( tmp, "*.deployment" )) {

		for (Path path : directoryStream) {
			synchronized (ManifestOperations.manifestLock) {

				// retrieve the manifest
				if (Files.isDirectory(path)) {
					Trace.error(String.format("Checking directory %s for stale transaction", path));

					TransactionManifest manifest = ManifestOperations.readManifest(path);

					long age = manifest.age();
					Trace.debug(String.format("Transaction %s age is %d minutes, created: %s, updated: %s, committed %s", manifest.id, TimeUnit.MILLISECONDS.toMinutes(age), manifest.created, manifest.updated, manifest.committed));
					// Ages are truncated to whole minutes, so a transaction 600 minutes 59 seconds
					// old is kept until it reaches 601.
					if (TimeUnit.MILLISECONDS.toMinutes(age) > DEFAULT_TIMEOUT) {
						Trace.debug("Removing deployment transaction " + manifest.id);
						TransactionOperations.removeTransaction(path);

						HashMap<String, String> auditMeta = new HashMap<>();
						auditMeta.put("transactionId",manifest.id);
						Audit.write("Purging deployment transaction", 1109,"N/A","success","",auditMeta);
					}
				}
			}
		}
		}
	}
}
