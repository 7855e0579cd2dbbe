/*
 * Maps FTP users to per-session home directories under an input root and resolves matching output
 * and quarantine paths for their files. homedirForUser builds absInDir/sessionId/userName, where
 * sessionId is "persistent" or a counter that continues past existing numeric dirs. SessionDetails
 * turns such paths back into session, user and relative path. Closing a transient session drops a
 * delete-me marker into its dirs in all three roots, which PurgeAction then removes. A relative
 * out or quarantine dir is placed per user, inside that user's input dir.
 */
package com.fenlefen.fileservice.impl;

import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.fileservice.FileSessionManager;
import com.fenlefen.trace.Trace;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileSystem implements FileSessionManager {

	public static final String DELETE_ME_FILE_NAME = "delete-me";
	public static final String PERSISTENT_SESSION_ID = "persistent";

	private File absInDir;
	private File outDir;
	private File quarantineDir; 
	private boolean persistent;
	private boolean deleteFileOnSuccessfulResponse;

	public FileSystem(File absInDir, File outDir, File quarantineDir, boolean persistent,
			boolean deleteFileOnSuccessfulResponse) {
		this.absInDir = absInDir;
		this.outDir = outDir;
		this.quarantineDir = quarantineDir;
		this.persistent = persistent;
		this.deleteFileOnSuccessfulResponse = deleteFileOnSuccessfulResponse;

		// Relative out and quarantine dirs are not created here because resolveFilePath puts them
		// inside each user's input dir.
		absInDir.mkdirs();
		if (outDir.isAbsolute()) {
			outDir.mkdirs();
		}
		
		if (quarantineDir.isAbsolute()) {
			quarantineDir.mkdirs();
		}
	}

	public SessionDetails parse(File absInFilePath) {
		return new SessionDetails(absInDir, absInFilePath);
	}

	public void quarantineFile(File absInFilePath, String suffix) {
		// Example: absInDir /in, quarantineDir /q, file /in/3/bob/a.txt, suffix ".bad" gives
		// /q/3/bob/a.txt.bad; with a relative "q" it gives /in/3/bob/q/a.txt.bad.
		File quarantineFile = resolveFilePath(quarantineDir, absInFilePath, suffix);
 
		if (!quarantineFile.getParentFile().exists()) {
			quarantineFile.getParentFile().mkdirs();
		}
		
		// deleteSourceAlways is true, so a file that cannot be moved is still removed from the
		// input dir.
		moveFile(absInFilePath, quarantineFile, true);
	}

	public File getOutFile(File absInFilePath, String suffix) {
		File result = resolveFilePath(outDir, absInFilePath, suffix);

		if (!result.getParentFile().exists()) {
			result.getParentFile().mkdirs();
		}

		return result;
	}
	
	public void deleteFile(File absInFilePath){
		// Deletes only when so configured; a failed delete is logged, not thrown.
		if (deleteFileOnSuccessfulResponse) {
			if (!absInFilePath.delete()){
				Trace.error("Could not delete file: " + absInFilePath.getAbsolutePath());
			}
		}
	}

	public String toString() {
		return "FileSystem: absInDir: " + absInDir.getAbsolutePath() 
				+ ", absOutDir: " + outDir.getAbsolutePath()
				+ ", absQuarantineDir: " + quarantineDir.getAbsolutePath()
				+ ", persistent: " + persistent
				+ ", deleteFileOnSuccessfulResponse: " + deleteFileOnSuccessfulResponse;
	}

	public File homedirForUser(String userName) {
		// In persistent mode every session shares the "persistent" dir, so a user gets the same
		// home each time; otherwise each call takes a new numbered session.
		String sessionId = persistent ? PERSISTENT_SESSION_ID : getNextSessionId();
		File relHomeDir = new File(sessionId, userName);
		return new File(absInDir, relHomeDir.getPath());
	}

	public void setCredentials(String username, Object cred) {
		credentials.put(username, cred);
	}

	public void closeSession(FileServiceSession session) {
		Trace.debug("Session closed for: " + session.getCurDir());
		if (!persistent) {
			// The session id is the first path element below absInDir of the session's current
			// dir.
			String sessionId = parse(session.getCurDir()).sessionId;
			markDirsForDeletion(sessionId);
		}
	}
	
	public Object getCredentials(String username) {
		return credentials.get(username);
	}

	public static boolean isCaseInsensitive() {
		Trace.debug("caseInsensitive: " + caseInsensitive);
		return caseInsensitive;
	}

	public static void moveFile(File sourceFile, File destFile, boolean deleteSourceAlways) {
		// Parents are created first because renameTo fails when the destination's directory is
		// missing.
		destFile.getParentFile().mkdirs();
		
		// A failed rename is logged. The source then stays where it was unless deleteSourceAlways is set.
		if (!sourceFile.renameTo(destFile)){
			Trace.error("Could not rename file: " + sourceFile + ", to destFile:" + destFile);
			if (deleteSourceAlways && !sourceFile.delete()) {
				Trace.error("Could not delete file: " + sourceFile.getAbsolutePath());
			}
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}

		try {
			closeable.close();
		} catch (IOException e) {
			Trace.error("Could not close given closeable.", e);
		}
	}

	public static boolean isPersistentDir(File relDirName) {
		// Only the last name element is compared, so a directory named "persistent" at any depth
		// matches.
		return relDirName.getName().equals(PERSISTENT_SESSION_ID);
	}

	public static File getDeleteMeFile(File dir) {
		return new File(dir, DELETE_ME_FILE_NAME);
	}

	private void markDirsForDeletion(String sessionId) {
		markDirectoryForDeletion(new File(absInDir, sessionId));
		
		if (outDir.isAbsolute()) {
			markDirectoryForDeletion(new File(outDir, sessionId));
		}
		
		if (quarantineDir.isAbsolute()) {
			markDirectoryForDeletion(new File(quarantineDir, sessionId));
		}
	}

	private void markDirectoryForDeletion(File dir) {
		Trace.debug("Marking transient dir as closed: " + dir);

		if (dir.exists()) {
			try {
				File file = new File(dir, DELETE_ME_FILE_NAME);
				// createNewFile returns false when the marker already exists, e.g. after a second
				// close or a restart scan; the dir stays marked either way.
				if (!file.createNewFile()){
				}
			} catch (IOException e) {
				Trace.error("Could not mark dir for deletion: " + dir, e);
			}
		}
	}

	private synchronized String getNextSessionId() {
		checkRestart();
		// Incremented before use; if /in holds dirs 1, 2 and 7, checkRestart sets 7 and this
		// returns "8".
		nextSessionId++;
		Trace.debug("Returning next session ids: " + nextSessionId);
		return Integer.toString(nextSessionId);
	}

	private File resolveFilePath(File targetDir, File absInFilePath, String suffix) {
		Trace.debug("FileSystem.resolveFilePath: absInFilePath: " + absInFilePath + ", targetDir: " + targetDir.getAbsolutePath() + ", suffix: " + suffix);

		if (suffix == null) {
			suffix = "";
		}

		SessionDetails sessionDetails = parse(absInFilePath);

		// Absolute target: target/session/user; relative target: absInDir/session/user/target.
		if (targetDir.isAbsolute()) {
			targetDir = new File(targetDir, sessionDetails.getRelUserDir().getPath());
		} else {
			File userInDir = new File(absInDir, sessionDetails.getRelUserDir().getPath());
			targetDir = new File(userInDir, targetDir.getPath());
		}

		File result = new File(targetDir, sessionDetails.relPath + suffix);
		Trace.debug("FileSystem.getFile: " + "result: " + result);
		return result;
	}

	// On first use, continue numbering after the highest existing session id
	// and mark the leftover session directories for deletion.
	private void checkRestart() {
		// A positive counter means ids are already being issued, so the scan does not repeat.
		if (nextSessionId > 0) {
			return;
		}

		int maxSessionId = 0;
		for (File file : absInDir.listFiles()) {
			if (file.isDirectory()) {
				String name = file.getName();
				if (name.equals(PERSISTENT_SESSION_ID)) {
					continue;
				}

				String sessionId = name;
				try {
					// A non-numeric name throws NumberFormatException, which is logged; that dir
					// is neither counted nor marked.
					int id = Integer.valueOf(file.getName());
					if (id > maxSessionId) {
						maxSessionId = id;
					}

					// Mark the session directories in all the dirs for deletion.
					markDirsForDeletion(sessionId);
				} catch (Throwable t) {
					Trace.error("Unexpected file name at: " + file.getAbsolutePath(), t);
				}
			}
		}
		this.nextSessionId = maxSessionId;
	}

	private Map<String, Object> credentials = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * Static, so every FileSystem instance in the JVM shares one counter.
	 */
	private static int nextSessionId = 0;
	/**
	 * True when the platform's File comparison ignores case, as on Windows.
	 */
	private static boolean caseInsensitive = new File("case").equals(new File("CaSe"));
}
