/*
 * A native SSHD file that records whether it was opened for writing, and reports finished uploads
 * and successful moves to its owning view.
 */
package com.fenlefen.fileservice.sftp;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.sshd.server.SshFile;
import org.apache.sshd.server.filesystem.NativeSshFile;

class CustomNativeSshFile extends NativeSshFile {

	CustomNativeSshFile(String userFileName, File fileObj, String userName, CustomFileSystemView view) {
		super(userFileName, fileObj, userName);
		this.view = view;
	}

	@Override
	public OutputStream createOutputStream(long offset) throws IOException {
		OutputStream result = super.createOutputStream(offset);
		// Set only after the superclass has opened the stream, so a failed open leaves the flag
		// false and a later close reports nothing.
		this.openedForWriting = true;
		return result;
	}

	/**
	 * Does nothing for files that were only read or listed; the flag is never cleared, so each
	 * call on a written file reports it again.
	 */
	public void handleClose() {
		if (this.openedForWriting) {
			Trace.debug("File closed after write:" + this.getAbsolutePath());
			view.handleFile(this);
		}
	}

	/**
	 * The destination is handled as an upload only when the move succeeds. dest must be a
	 * CustomNativeSshFile.
	 */
	@Override
	public boolean move(SshFile dest) {
		boolean result = super.move(dest);
		if (result) {
			view.handleFile((CustomNativeSshFile) dest);
		}
		return result;
	}

	// Instance members
	private final CustomFileSystemView view;
	private boolean openedForWriting;

}
