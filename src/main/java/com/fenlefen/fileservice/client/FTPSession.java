/*
 * Carries out remote file operations on an FTPClient that FTPSessionFactory has already connected
 * and logged in. Where the client reports success as a boolean, that boolean is either passed back
 * or turned into an IOException carrying the server's last reply. A transfer ends in one of two
 * ways: get reads the whole file into memory, while getOutputStream finishes the pending command
 * when the returned stream is closed.
 */
package com.fenlefen.fileservice.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A remote file session over a logged-in FTP or FTPS client. A file fetched with get is read
 * whole, so the next command can follow on the same control connection at once.
 */
class FTPSession implements Session {
	private final FTPClient client;

	FTPSession(FTPClient client) {
		this.client = client;
	}

	@Override
	public boolean logout() throws IOException {
		return client.logout();
	}

	@Override
	public void close() throws IOException {
		client.disconnect();
	}

	@Override
	public boolean isOpen() {
		return client.isConnected();
	}

	@Override
	public FTPFile[] list() throws IOException {
		return client.listFiles();
	}

	@Override
	public FTPFile[] list(String path) throws IOException {
		return client.listFiles(path);
	}

	@Override
	public void mkdir(String dirName) throws IOException {
		if (client.makeDirectory(dirName))
			return;
		// Built before the checks below, because failure reads the client's last reply, which the
		// PWD and CWD commands would replace.
		IOException refused = failure("make directory " + dirName);
		// an existing directory is fine, as over SFTP
		String cwd = client.printWorkingDirectory();
		if (cwd == null || !client.changeWorkingDirectory(dirName))
			throw refused;
		// Moving into the directory only proves it exists; this goes back so the working directory
		// is unchanged.
		client.changeWorkingDirectory(cwd);
	}

	@Override
	public InputStream get(String path) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// The whole file is held in memory until the returned stream is read.
		read(path, data);
		return new ByteArrayInputStream(data.toByteArray());
	}

	@Override
	public boolean close(InputStream ins) throws IOException {
		ins.close();
		return true;
	}

	@Override
	public void read(String sourceFileName, OutputStream os) throws IOException {
		if (!client.retrieveFile(sourceFileName, os))
			throw failure("retrieve " + sourceFileName);
	}

	@Override
	public boolean remove(String remoteFileName) throws IOException {
		return client.deleteFile(remoteFileName);
	}

	@Override
	public void rename(String fromFileName, String toFileName) throws IOException {
		if (!client.rename(fromFileName, toFileName))
			throw failure("rename " + fromFileName + " to " + toFileName);
	}

	@Override
	public void write(InputStream ins, String remoteFileName) throws IOException {
		if (!client.storeFile(remoteFileName, ins))
			throw failure("store " + remoteFileName);
	}

	@Override
	public OutputStream getOutputStream(final String remoteFileName) throws IOException {
		// Null means the server did not open the transfer; the reply explains why.
		OutputStream out = client.storeFileStream(remoteFileName);
		if (out == null)
			throw failure("store " + remoteFileName);
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// FilterOutputStream would otherwise pass arrays on one byte at a time.
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				// The data connection must be closed first, because the server sends the final
				// transfer reply only then, and completePendingCommand waits for it.
				super.close();
				if (!client.completePendingCommand())
					throw failure("store " + remoteFileName);
			}
		};
	}

	@Override
	public boolean changeWorkingDirectory(String path) throws IOException {
		return client.changeWorkingDirectory(path);
	}

	@Override
	public void setFileType(FileType ft) throws IOException {
		if (!client.setFileType(ft == FileType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE))
			throw failure("set file type " + ft);
	}

	@Override
	public boolean supportsPassiveMode() {
		return true;
	}

	@Override
	public boolean setPassiveMode() throws IOException {
		// Only the client's mode changes here, for later transfers; no command goes to the server,
		// so the result is always true.
		client.enterLocalPassiveMode();
		return true;
	}

	@Override
	public boolean setActiveMode() throws IOException {
		client.enterLocalActiveMode();
		return true;
	}

	private IOException failure(String what) {
		return new IOException("FTP server refused to " + what + ": " + client.getReplyString());
	}
}
