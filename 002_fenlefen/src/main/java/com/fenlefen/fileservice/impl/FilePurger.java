/*
 * Runs a PurgeAction over a set of directories on a single background thread with a fixed delay,
 * once the sleep interval, expiry age and dirs are set. start first tears down any earlier
 * schedule and schedules nothing when either time is zero. stop sets the action's quit flag,
 * cancels the job with interruption and shuts the pool down. The dirs are copied into the action
 * at start, so later changes only count after the next start.
 */
package com.fenlefen.fileservice.impl;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FilePurger {

	private ScheduledExecutorService scheduler;
	private ScheduledFuture<?> purgeHandler;
	private PurgeAction purger;
	private long sleepTime;
	private long fileExpiryTime;
	private Set<File> dirs = new HashSet<>();

	public FilePurger() {
		sleepTime = 0;
		fileExpiryTime = 0;
	}

	public long getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(long sleepTime) {
		this.sleepTime = sleepTime;
	}

	public long getFileExpiryTime() {
		return fileExpiryTime;
	}

	public void setFileExpiryTime(long fileExpiryTime) {
		this.fileExpiryTime = fileExpiryTime;
	}

	public Set<File> getDirs() {
		return dirs;
	}

	public void addDir(File dirname) {
		this.dirs.add(dirname);
	}

	public void setDirs(Set<File> dirs) {
		this.dirs = new HashSet<>(dirs);
	}

	public synchronized void start() {
		if (purgeHandler != null || purger != null || scheduler != null) {
			stop();
		}

		// Zero for either value keeps purging off; stop has already run, so a restart with zeros
		// leaves nothing scheduled.
		if (fileExpiryTime == 0 || sleepTime == 0)
			return;

		scheduler = Executors.newScheduledThreadPool(1);
		purger = new PurgeAction(fileExpiryTime, dirs);
		Trace.debug("Scheduling job every: " + sleepTime + " MILLISECONDS");
		// The first run also waits one sleepTime; e.g. 60000 purges one minute after start, then
		// one minute after each run ends.
		purgeHandler = scheduler.scheduleWithFixedDelay(purger, sleepTime, sleepTime, TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (purger != null) {
			// Quit is set first so a running purge returns at its next check, even if it does not
			// react to the interrupt.
			purger.quit();
			purger = null;
		}

		if (purgeHandler != null) {
			purgeHandler.cancel(true);
			purgeHandler = null;
		}

		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}

}
