/*
 * One client session: user, peer address and a changeable current directory.
 */
package com.fenlefen.fileservice;

import java.io.File;
import java.net.SocketAddress;

public interface FileServiceSession {
    String getAuthenticatedUser();
    SocketAddress getPeerAddress();
    File getCurDir();
    void setCurDir(File dir);
}
