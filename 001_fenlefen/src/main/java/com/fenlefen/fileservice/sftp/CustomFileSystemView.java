/*
 * Maps each SFTP path of one user onto files under that user's home directory and reports uploads
 * to the file handling policy. The constructor keeps the home directory both as given and in
 * sshd's physical form. It also attaches a new file service session, tied to the user and client
 * address, to the server session. getFile resolves names from the physical home directory and
 * wraps each in a CustomNativeSshFile holding a reference back to this view, through which
 * handleFile is called.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.fileservice.DefaultFileServiceSession;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.trace.Trace;

import java.io.File;

import org.apache.sshd.server.FileSystemView;
import org.apache.sshd.server.SshFile;
import org.apache.sshd.server.filesystem.NativeSshFile;

class CustomFileSystemView implements FileSystemView {

	private final String userName;
	private final String originalHomeDir;
	private final String physicalHomeDir;
	private final boolean caseInsensitive;
	private final FileHandlingPolicy fileHandlingPolicy;
	private final FileServiceSession fileServiceSession;
	
	CustomFileSystemView(CustomServerSession session, String userName, File homeDir, boolean caseInsensitive, FileHandlingPolicy fileHandlingPolicy) {
		this.userName = userName;
		this.originalHomeDir = homeDir.getAbsolutePath();
		this.physicalHomeDir = NativeSshFile.getPhysicalName(homeDir.getAbsolutePath(), "/", "/", caseInsensitive);
		this.caseInsensitive = caseInsensitive;
		this.fileHandlingPolicy = fileHandlingPolicy;
		this.fileServiceSession = new DefaultFileServiceSession(userName, session.getIoSession().getRemoteAddress());
		session.setFileServiceSession(fileServiceSession);
	}
	
	/**
	 * Joins the file's user-visible path to the original home directory to get its real location;
	 * any exception from the policy is logged, not rethrown.
	 */
	public void handleFile(CustomNativeSshFile customNativeSshFile) {
		try {
			String relativeFilePath = customNativeSshFile.getAbsolutePath();
			File absFilePath = new File(originalHomeDir, relativeFilePath);
			Trace.debug("userName: " + this.userName);
			Trace.debug("originalHomeDir: " + originalHomeDir);
			Trace.debug("relativeFilePath: " + relativeFilePath);
			fileHandlingPolicy.fileUploaded(fileServiceSession, absFilePath);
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
		// Paths are always resolved against the user's home directory
		return getFile(physicalHomeDir, file);
	}
	
	private SshFile getFile(String dir, String file) {
		Trace.debug("getFile: dir: " + dir + ", file: " + file);
		String physicalName = NativeSshFile.getPhysicalName(dir, "/", file, this.caseInsensitive);
		Trace.debug("physicalName: " + physicalName);
		File fileObj = new File(physicalName);
		// Cuts off the home prefix but keeps its last character, so if the physical home is
		// "/data/u/", then "/data/u/a.txt" becomes "/a.txt".
		String userFileName = physicalName.substring(physicalHomeDir.length() - 1);
		
		Trace.debug("userFileName: " + userFileName + " , fileObj: " + fileObj.getAbsolutePath() + " , username: " + userName + "\n");
		return new CustomNativeSshFile(userFileName, fileObj, userName, this);
	}
	
}
