/*
 * Deletes expired or marked directories under each configured root when run. A transient
 * subdirectory, one not named "persistent", is removed whole when it holds a delete-me marker or
 * was last modified before now minus fileExpiryTime. Inside a "persistent" subdirectory, each
 * child dir is removed on age alone. The quit flag is checked between roots and entries so stop
 * takes effect early. Runs are serialized across all instances by locking on the class.
 */
package com.fenlefen.fileservice.impl;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;

class PurgeAction implements Runnable {

	private long fileExpiryTime;
	private Set<File> dirs;
	private volatile boolean quit;

	public PurgeAction(long fileExpiryTime, Set<File> dirs) {
		this.fileExpiryTime = fileExpiryTime;
		// Copied, so later changes to the caller's set do not reach a scheduled action.
		this.dirs = new HashSet<>(dirs);
	}

	public synchronized void quit() {
		this.quit = true;
	}

	public synchronized boolean getQuit() {
		return quit;
	}

	public void run() {
		// The class-level lock keeps two instances, e.g. an old one left over from a restart, from
		// purging the same trees at once.
		synchronized (getClass()) {
			purgeDirectories();
		}
	}

	private void purgeDirectories() {
		// Example: fileExpiryTime 3600000 at 12:00 gives a cutoff of 11:00; anything last modified
		// earlier counts as expired.
		long cutOffTime = new Date().getTime() - fileExpiryTime;
		Trace.debug("Purging dirs: " + "fileExpiryTime: " + fileExpiryTime + " = cutoff time: " + new Date(cutOffTime));
		for (File dir : dirs) {

			if (getQuit()) {
				return;
			}

			Trace.debug("Directory: " + dir);
			for (File file : dir.listFiles()) {
				if (file.isDirectory()) {
					// Each handler checks isPersistentDir itself, so exactly one of the two acts
					// on a given directory.
					handleTransientDirs(file, cutOffTime);
					handlePersistentDirs(file, cutOffTime);
				}
				if (getQuit()) {
					return;
				}
			}
		}
	}

	private void handlePersistentDirs(File dir, long cutOffTime) {
		if (!FileSystem.isPersistentDir(dir)) {
			return;
		}

		for (File file : dir.listFiles()) {

			if (file.isDirectory()) {
				
				// Children of the persistent dir are judged by age only; no marker is consulted.
				if (file.lastModified() < cutOffTime) {
					Trace.debug("Deleteing persistent directory created before cutoff time: " + dir);
					try {
						FileUtils.deleteDirectory(file);
					} catch (IOException e) {
						Trace.error("Cannot delete directory: " + file, e);
					}
				}

				if (getQuit()) {
					return;
				}
			}
		}
	}

	private void handleTransientDirs(File dir, long cutOffTime) {
		if (FileSystem.isPersistentDir(dir)) {
			return;
		}

		boolean deleteMe = false;
		File deleteMeFile = FileSystem.getDeleteMeFile(dir);
		Trace.debug("Checking if delete me file exists: " + deleteMeFile);
		if (deleteMeFile.exists()) {
			Trace.debug("Deleteing transient directory: " + dir);
			deleteMe = true;
		}

		// The marker and age tests are independent; either one is enough to delete the dir.
		if (dir.lastModified() < cutOffTime) {
			Trace.debug("Deleteing transient directory created before cutoff time: " + dir);
			deleteMe = true;
		}

		if (deleteMe) {
			try {
				FileUtils.deleteDirectory(dir);
			} catch (IOException e) {
				Trace.error("Cannot delete directory", e);
			}
		}
	}
}
