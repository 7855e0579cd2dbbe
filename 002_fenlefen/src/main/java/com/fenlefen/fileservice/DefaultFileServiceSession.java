/*
 * Holds one client's authenticated user name and peer address, both fixed at construction, plus a
 * current directory that callers may change through setCurDir.
 */
package com.fenlefen.fileservice;

import java.io.File;
import java.net.SocketAddress;

public class DefaultFileServiceSession implements FileServiceSession {
    public void setCurDir(File dir) {
        this.workDir = dir;
    }

    public File getCurDir() {
        return workDir;
    }

    public DefaultFileServiceSession(String user, SocketAddress remote) {
        this.remote  = remote;
        this.user = user;
    }

    public String getAuthenticatedUser() {
        return user;
    }

    public SocketAddress getPeerAddress() {
        return remote;
    }

    final private SocketAddress remote;
    final private String user;
    /**
     * Null until setCurDir is first called.
     */
    private File workDir;
}
