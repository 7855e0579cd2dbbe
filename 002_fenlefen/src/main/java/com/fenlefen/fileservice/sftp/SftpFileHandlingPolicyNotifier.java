/*
 * Turns Apache SSHD SFTP events into upload notifications for a FileHandlingPolicy. Each session
 * gets a set of files it has open for writing. Opening a file handle with the WRITE option records
 * the file, and closing that handle removes it and reports the upload. A move reports its
 * destination when that is a regular file. A failed operation is logged as an error; a successful
 * one reaches the policy only when a policy is set and the session is a FileServiceSession.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;

/**
 * A notifier to Fenlefen {@link FileHandlingPolicy}
 */
class SftpFileHandlingPolicyNotifier implements SftpEventListener {

    private FileHandlingPolicy fileHandlingPolicy;
    /**
     * Files currently open for writing, keyed by the underlying IoSession. A File opened twice for
     * writing in one session is held once, so only the first close reports it.
     */
    private Map<IoSession, Set<File>> sessionsWritebleFiles = new ConcurrentHashMap<>();

    public SftpFileHandlingPolicyNotifier() { }

    public SftpFileHandlingPolicyNotifier(FileHandlingPolicy fileHandlingPolicy) {
        setFileHandlingPolicy(fileHandlingPolicy);
    }

    public void setFileHandlingPolicy(FileHandlingPolicy fileHandlingPolicy) {
        this.fileHandlingPolicy = fileHandlingPolicy;
    }

    public FileHandlingPolicy getFileHandlingPolicy() {
        return fileHandlingPolicy;
    }

    @Override
    public void initialized(ServerSession session, int version) throws IOException {
        // putIfAbsent keeps an existing set if the same IoSession is initialized again. Files
        // opened before this call are not tracked, because open finds no set.
        sessionsWritebleFiles.putIfAbsent(session.getIoSession(), new ConcurrentSkipListSet<>());
    }

    @Override
    public void destroying(ServerSession session) throws IOException {
        // Drops the set, so handles closed after this point produce no notification.
        sessionsWritebleFiles.remove(session.getIoSession());
    }

    @Override
    public void open(ServerSession session, String remoteHandle, Handle localHandle) {
        if (localHandle instanceof FileHandle) {
            Set<? extends OpenOption> openOptions = ((FileHandle) localHandle).getOpenOptions();
            // Only write-opened handles count as uploads; read-only handles are ignored here, and
            // non-file handles are ignored by the check above.
            if (openOptions.contains(StandardOpenOption.WRITE)) {
                Set<File> writeblePaths = sessionsWritebleFiles.get(session.getIoSession());
                if (writeblePaths != null) {
                    writeblePaths.add(localHandle.getFile().toFile());
                }
            }
        }
    }

    @Override
    public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) {
        Set<File> writeblePaths = sessionsWritebleFiles.get(session.getIoSession());
        File file = localHandle.getFile().toFile();
        // remove returns true only for a file that open recorded in this session. Closing a read
        // handle, or closing the same file a second time, reports nothing. The thrown value is
        // passed on so that a failed close is logged instead of handed to the policy.
        if (writeblePaths != null && writeblePaths.remove(file)) {
            notify(session, file, thrown);
        }
    }

    @Override
    public void moved(ServerSession session, Path srcPath, Path dstPath, java.util.Collection<CopyOption> opts, Throwable thrown) {
        File file = dstPath.toAbsolutePath().toFile();
        // Only notify when the move target exists as a regular file
        if (file.isFile()) {
            notify(session, file, thrown);
        }
    }

    /**
     * A non-null thrown always takes the error-log branch, even when no policy is set. Exceptions
     * from the policy are caught and logged, so they do not propagate back into SFTP event
     * handling.
     */
    private void notify(ServerSession session, File file, Throwable thrown) {
        if (thrown != null) {
            Trace.error("File " + file.toString() + ", uploaded failure., by username, " + session.getUsername() + ", clientVersion: "
                + session.getClientVersion() + ", clientAddress: " + session.getClientAddress(), thrown);
        } else if (fileHandlingPolicy != null && session instanceof FileServiceSession) {
            try {
                if (Trace.isDebugEnabled()) {
                    Trace.debug("File " + file.toString() + ", uploaded, size: " + file.length() + ", by username, " + session.getUsername() + ", clientVersion: "
                        + session.getClientVersion() + ", clientAddress: " + session.getClientAddress());
                }
                fileHandlingPolicy.fileUploaded((FileServiceSession) session, file);
            } catch (Exception e) {
                Trace.error(e);
            }
        }
    }

}
