package com.fenlefen.kps.admin;

import com.fenlefen.kps.Store;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the KPS admin operations (backup, restore, clear, passphrase change) one at a time on a
 * background thread. A start answers 202 when the task is accepted and 409 while another task runs;
 * isDone reports the state of the last task.
 */
public class AdminAsync {

	public static final TaskResult TASK_COMPLETE = new TaskResult(200, "Operation complete.");
	public static final TaskResult IS_DONE_PENDING = new TaskResult(202, "Operation in progress.");
	public static final TaskResult IS_DONE_NO_TASK = new TaskResult(200, "No operation in progress.");

	private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "KPS admin task");
		t.setDaemon(true);
		return t;
	});

	private static Future<?> task;

	/**
	 * The backup copies the objects as stored, so secure properties stay encrypted under the
	 * passphrase whose test value is given.
	 */
	public static TaskResult startBackup(final Store store, final File file, final String passphraseTest) {
		return start("Backup of " + store.getIdentity(), () -> Admin.backup(store, file));
	}

	/**
	 * With reencrypt, the secure properties in the file are decrypted with the given passphrase and
	 * encrypted again with the store's current one; otherwise the objects are copied as stored.
	 */
	public static TaskResult startRestore(final File file, final Store store, final String passphrase, final Boolean reencrypt) {
		return start("Restore of " + store.getIdentity(), () -> {
			if (Boolean.TRUE.equals(reencrypt)) {
				Admin.passphraseChange(file, passphrase, store);
			} else {
				Admin.restore(file, store);
			}
		});
	}

	public static TaskResult startClear(final Store store) {
		return start("Clear of " + store.getIdentity(), () -> Admin.clear(store));
	}

	/**
	 * Backs the store up to the file, clears it, re-adds the objects re-encrypted from the old
	 * passphrase to the current one, re-encrypts the passphrase test and takes the store out of
	 * admin mode.
	 */
	public static TaskResult startPassphraseChange(final File backupFile, final String oldpp, final Store store) {
		return start("Passphrase change of " + store.getIdentity(), () -> {
			Admin.backup(store, backupFile);
			Admin.clear(store);
			Admin.passphraseChange(backupFile, oldpp, store);
			Schema schema = new Schema(store);
			try {
				schema.reEncryptPassphraseTest();
			} finally {
				schema.close();
			}
			store.setAdminMode(false);
		});
	}

	public static synchronized TaskResult isDone() {
		if (task == null) {
			return IS_DONE_NO_TASK;
		}
		if (!task.isDone()) {
			return IS_DONE_PENDING;
		}
		try {
			task.get();
			return TASK_COMPLETE;
		} catch (ExecutionException e) {
			return new TaskResult(500, "Operation failed: " + e.getCause().getMessage());
		} catch (InterruptedException e) {
			return new TaskResult(500, "Operation interrupted.");
		}
	}

	private interface Task {
		void run() throws Exception;
	}

	private static synchronized TaskResult start(final String name, final Task work) {
		if (task != null && !task.isDone()) {
			return new TaskResult(409, "Another operation is in progress. " + name + " not started.");
		}
		task = executor.submit(() -> {
			try {
				work.run();
				Trace.info("KPS: " + name + " complete.");
				return null;
			} catch (Exception e) {
				Trace.error("KPS: " + name + " failed.", e);
				throw e;
			}
		});
		return new TaskResult(202, name + " started.");
	}
}
