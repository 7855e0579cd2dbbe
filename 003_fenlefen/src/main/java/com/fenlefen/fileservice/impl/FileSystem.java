/*
 * Maps FTP users to per-session home directories under an input root and derives output and
 * quarantine paths for uploaded files from where they sit there. homedirForUser hands out either
 * one shared persistent directory or a fresh numeric session directory. The numeric ids come from
 * a static counter, which on first use resumes past existing numeric directories and marks them
 * for deletion. closeSession marks a transient session's directories with a delete-me file instead
 * of removing them. resolveFilePath places out and quarantine files either under an absolute root
 * mirroring the user's relative directory, or inside the user's own in directory.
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
    private File outDir; // absolute, or relative to the user's in directory
    private File quarantineDir; // absolute, or relative to the user's in directory
    private boolean persistent;
    private boolean deleteFileOnSuccessfulResponse;

    
    public FileSystem(File absInDir, File outDir, File quarantineDir, boolean persistent, boolean deleteFileOnSuccessfulResponse) {
        this.absInDir = absInDir;
        this.outDir = outDir;
        this.quarantineDir = quarantineDir;
        this.persistent = persistent;
        this.deleteFileOnSuccessfulResponse = deleteFileOnSuccessfulResponse;

        // Relative out and quarantine directories are not created here; they only exist per user
        // under a session directory and are made on demand by getOutFile and quarantineFile.
        absInDir.mkdirs();
        if (outDir.isAbsolute())
            outDir.mkdirs();
        if (quarantineDir.isAbsolute())
            quarantineDir.mkdirs();
    }

    public SessionDetails parse(File absInFilePath) {
        return new SessionDetails(absInDir, absInFilePath);
    }

    /**
     * Move a file to quarantine.
     */
    public void quarantineFile(File absInFilePath, String suffix) {
        File quarantineFile = resolveFilePath(quarantineDir, absInFilePath, suffix);

        if (!quarantineFile.getParentFile().exists())
            quarantineFile.getParentFile().mkdirs();

        // deleteSourceAlways is true, so the input file leaves the in directory even when the
        // rename fails.
        moveFile(absInFilePath, quarantineFile, true);
    }

    public File getOutFile(File absInFilePath, String suffix) {
        File result = resolveFilePath(outDir, absInFilePath, suffix);
        if (!result.getParentFile().exists())
            result.getParentFile().mkdirs();
        return result;
    }

    public void deleteFile(File absInFilePath) {
        // With the flag off the file stays where it is; a failed delete is only logged, never
        // thrown.
        if (deleteFileOnSuccessfulResponse) {
            if (!absInFilePath.delete()) {
                Trace.error("Could not delete file: " + absInFilePath.getAbsolutePath());
            }
        }
    }

    @Override
    public String toString() {
        return "FileSystem: absInDir: " + absInDir.getAbsolutePath() + ", "
                + "absOutDir: " + outDir.getAbsolutePath() + ", "
                + "absQuarantineDir: " + quarantineDir.getAbsolutePath() + ", "
                + "persistent: " + persistent + ", "
                + "deleteFileOnSuccessfulResponse: " + deleteFileOnSuccessfulResponse;
    }

    @Override
    public File homedirForUser(String userName) {
        // Persistent mode reuses one directory for every login, giving for example
        // absInDir/persistent/alice; otherwise each call uses up a new id, giving for example
        // absInDir/7/alice.
        String sessionId = persistent ? PERSISTENT_SESSION_ID : getNextSessionId();
        File relHomeDir = new File(sessionId, userName);
        File absHomeDir = new File(absInDir, relHomeDir.getPath());
        return absHomeDir;
    }

    /**
     * User credentials.
     */
    private Map<String, Object> credentials = Collections.synchronizedMap(new HashMap<String, Object>());

    public void setCredentials(String username, Object cred) {
        credentials.put(username, cred);
    }

    /**
     * Marks the session's directories for deletion when not persistent and disposes its correlation id.
     */
    @Override
    public void closeSession(FileServiceSession session) {
        Trace.debug("Session closed for: " + session.getCurDir());
        if (!persistent) {
        	// The id is parsed from the session's current directory, not from the home directory
        	// handed out at login.
        	String sessionId = parse(session.getCurDir()).sessionId;
        	markDirsForDeletion(sessionId);
        }
        // The correlation id is disposed for persistent sessions as well.
        session.getCorrelationID().dispose();
    }

    public Object getCredentials(String username) {
        return credentials.get(username);
    }

    public static boolean isCaseInsensitive() {
        Trace.debug("caseInsensitive: " + caseInsensitive);
        return caseInsensitive;
    }

    /**
     * Shared by all FileSystem instances; zero means no id has been issued yet, which triggers the
     * restart scan.
     */
    private static int nextSessionId = 0;

    /**
     * Renames the source file to the destination, creating the destination's parent directories.
     */
    public static void moveFile(File sourceFile, File destFile, boolean deleteSourceAlways) {
        destFile.getParentFile().mkdirs();
        // A failed rename is logged. The source then stays where it was unless deleteSourceAlways is set.
        if (!sourceFile.renameTo(destFile)) {
        	Trace.error("Could not rename file: " + sourceFile + ", to destFile:" + destFile);
        	if (deleteSourceAlways && !sourceFile.delete()) {
        		Trace.error("Could not delete file: " + sourceFile.getAbsolutePath());
        	}
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (IOException e) {
            Trace.error("Could not close given closeable.", e);
        }
    }

    public static boolean isPersistentDir(File relDirName) {
        // Only the last path element is compared, so both persistent and in/persistent match.
        return relDirName.getName().equals(PERSISTENT_SESSION_ID);
    }

    public static File getDeleteMeFile(File dir) {
        return new File(dir, DELETE_ME_FILE_NAME);
    }

	private void markDirsForDeletion(String sessionId) {
		// Relative out and quarantine dirs lie inside the user's in directory under
		// absInDir/sessionId, so marking that directory covers them; only absolute roots need
		// their own session subdirectory marked.
		markDirectoryForDeletion(new File(absInDir, sessionId));
        if (outDir.isAbsolute())
            markDirectoryForDeletion(new File(outDir, sessionId));
        if (quarantineDir.isAbsolute())
            markDirectoryForDeletion(new File(quarantineDir, sessionId));
	}

	private void markDirectoryForDeletion(File dir) {
		Trace.debug("Marking transient dir as closed: " + dir);
		// A missing directory is skipped and an existing marker counts as done; only an I/O error
		// is logged.
		if (dir.exists()) {
		    try {
		        File file = new File(dir, DELETE_ME_FILE_NAME);
		        if (!file.createNewFile()) {
		            // already there
		        }
		    } catch (IOException e) {
		        Trace.error("Could not mark dir for deletion: " + dir, e);
		    }
		}
	}

    private synchronized String getNextSessionId() {
        checkRestart();
        // Ids run 1, 2, 3 and so on; after a restart that found directories 1 and 5, the first id
        // handed out is 6.
        nextSessionId++;
        Trace.debug("Returning next session ids: " + nextSessionId);
        return Integer.toString(nextSessionId);
    }

    private File resolveFilePath(File targetDir, File absInFilePath, String suffix) {
        Trace.debug("FileSystem.resolveFilePath: absInFilePath: " + absInFilePath + ", targetDir: "
                + targetDir.getAbsolutePath() + ", suffix: " + suffix);
        // A null suffix leaves the file name unchanged.
        if (suffix == null)
            suffix = "";
        SessionDetails sessionDetails = parse(absInFilePath);

        // For example, with parsed user dir 3/alice, relPath docs/a.txt and suffix .out, an
        // absolute outDir /out gives /out/3/alice/docs/a.txt.out, while a relative outDir out
        // gives absInDir/3/alice/out/docs/a.txt.out.
        if (targetDir.isAbsolute()) {
            targetDir = new File(targetDir, sessionDetails.getRelUserDir().getPath());
        } else {
            File userInDir = new File(absInDir, sessionDetails.getRelUserDir().getPath());
            targetDir = new File(userInDir, targetDir.getPath());
        }

        File result = new File(targetDir, sessionDetails.relPath + suffix);
        Trace.debug("FileSystem.getFile: result: " + result);
        return result;
    }

    /**
     * Runs before a session id is handed out while no id has been issued yet:
     * marks existing session directories for deletion and keeps the highest
     * session id found so that ids are not reused.
     */
    private void checkRestart() {
        if (nextSessionId > 0) // not first run
            return;

        int maxSessionId = 0;
        for (File file : absInDir.listFiles()) {
            if (file.isDirectory()) {
                String name = file.getName();
                if (!name.equals(PERSISTENT_SESSION_ID)) {
                    String sessionId = name;
                    try {
                        // A non-numeric name throws here; it is logged, and that directory is
                        // neither counted nor marked.
                        int id = Integer.valueOf(file.getName());
                        if (id > maxSessionId)
                            maxSessionId = id;

                        markDirsForDeletion(sessionId);
                    } catch (Throwable t) {
                        Trace.error("Unexpected file name at: " + file.getAbsolutePath(), t);
                    }
                }
            }
        }

        // The caller increments after this, so the first id is above every existing one; with no
        // numeric directories it starts at 1.
        nextSessionId = maxSessionId;
    }

    // whether the file system treats names differing only in case as the same file
    private static boolean caseInsensitive = new File("case").equals(new File("CaSe"));
}
