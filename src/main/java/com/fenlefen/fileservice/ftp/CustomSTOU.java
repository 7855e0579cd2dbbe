package com.fenlefen.fileservice.ftp;

import org.apache.ftpserver.command.impl.STOU;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.impl.FtpIoSession;

/**
 * STOU that keeps the unique name it chose (the path under the user's home directory) in the
 * session attribute "fenlefen-stou-unique-filename", where the upload handler reads it.
 */
class CustomSTOU extends STOU {

    @Override
    protected FtpFile getUniqueFile(FtpIoSession session, FtpFile oldFile) throws FtpException {
        FtpFile file = super.getUniqueFile(session, oldFile);
        if (file != null) {
            session.setAttribute("fenlefen-stou-unique-filename", file.getAbsolutePath());
        }
        return file;
    }
}
