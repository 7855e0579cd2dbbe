/*
 * Callback receiving a session and a file the client uploaded.
 */
package com.fenlefen.fileservice;

import java.io.File;

public interface FileHandlingPolicy {
    public void fileUploaded (FileServiceSession session, File fileReceived) throws Exception;
}
