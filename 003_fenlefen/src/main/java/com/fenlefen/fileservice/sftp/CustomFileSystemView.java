/*
 * Maps SFTP paths onto one user's home directory and passes finished uploads to the file handling
 * policy. Each file it returns is a CustomNativeSshFile with a back-reference to this view, so a
 * write-then-close or a successful move calls handleFile here. The constructor creates the user's
 * file-service session and stores it on the server session so it can be closed later.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.fileservice.DefaultFileServiceSession;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.sshd.server.FileSystemView;
import org.apache.sshd.server.SshFile;
import org.apache.sshd.server.filesystem.NativeSshFile;

class CustomFileSystemView implements FileSystemView {

	CustomFileSystemView(CustomServerSession session, String userName, File homeDir, boolean caseInsensitive, FileHandlingPolicy fileHandlingPolicy, AuditSettings auditSettings) {
		super();
		this.userName = userName;
		// Kept as given for handleFile, while physicalHomeDir is the SSHD-normalised form used to
		// resolve and trim client paths.
		this.originalHomeDir = homeDir.getAbsolutePath();
		this.physicalHomeDir = NativeSshFile.getPhysicalName(homeDir.getAbsolutePath(), "/", "/", caseInsensitive);
		this.caseInsensitive = caseInsensitive;
		this.fileHandlingPolicy = fileHandlingPolicy;
		this.fileServiceSession = new DefaultFileServiceSession(userName, session.getIoSession().getRemoteAddress(),auditSettings);
		session.setFileServiceSession(fileServiceSession);
	}

	public void handleFile(CustomNativeSshFile customNativeSshFile) {
		try {
			String asbPath = customNativeSshFile.getAbsolutePath();
			// The absolute path is the user-visible one, such as /in/a.txt, so java.io.File joins
			// it under the home directory as home/in/a.txt.
			File f = new File(originalHomeDir, asbPath);
			
			Trace.debug("userName: " + userName);
			Trace.debug("originalHomeDir: " + originalHomeDir);
			Trace.debug("relativeFilePath: " + asbPath);
			fileHandlingPolicy.fileUploaded(fileServiceSession, f);
		} catch (Exception e) {
			Trace.error("Handle file failure", e);
		}
	}

	@Override
	public SshFile getFile(String file) {
		return getFile(physicalHomeDir, file);
	}

	@Override
	public SshFile getFile(SshFile baseDir, String file) {
		return getFile(physicalHomeDir, file);
	}

	private SshFile getFile(String dir, String file) {
		Trace.debug("getFile: dir: " + dir + ", file: " + file);
		String physicalName = NativeSshFile.getPhysicalName(dir, "/", file, caseInsensitive);
		Trace.debug("physicalName: " + physicalName);

		File fileObj = new File(physicalName);
		// Keeps the last character of the home prefix as the leading separator: with
		// physicalHomeDir /srv/u/ and physicalName /srv/u/a.txt, substring(6) yields /a.txt.
		String userFileName = physicalName.substring(physicalHomeDir.length() - 1);
		Trace.debug("userFileName: " + userFileName + " , fileObj: " + fileObj.getAbsolutePath() + " , username: " + userName + "\n");
		CustomNativeSshFile customNativeSshFile = new CustomNativeSshFile(userFileName, fileObj, userName, this);
		return customNativeSshFile;
	}

	private final String userName;
	private final String originalHomeDir;
	private final String physicalHomeDir;
	private final boolean caseInsensitive;
	private final FileHandlingPolicy fileHandlingPolicy;
	private final FileServiceSession fileServiceSession;
}
