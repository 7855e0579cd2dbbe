package com.fenlefen.fileservice;

import java.io.File;

/**
 * Supplies each user's home directory at login and is told when a connection closes.
 */
public interface FileSessionManager {
    /**
     * Determines the local directory for a given user.
     * The local directory is the directory that will be bound to the home directory
     * of the authenticated user.
     *
     * @param username the name of the authenticated user
     * @return a folder
     */
    File homedirForUser(String username);

    /** Notification that the session is closed. */
    void closeSession(FileServiceSession session);
}
