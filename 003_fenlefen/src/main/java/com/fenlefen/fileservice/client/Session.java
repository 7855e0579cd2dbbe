/*
 * Protocol-neutral contract for an open remote file session, as returned by a SesssionFactory. It
 * covers login state, directory listing, streamed reads and writes, renames, deletes and FTP
 * transfer modes. Listings use the Apache Commons Net FTPFile type whatever the protocol.
 */
package com.fenlefen.fileservice.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPFile;

public interface Session {

	public enum FileType { BINARY, ASCII }
	
	public enum FTPConnectionType { FTP, FTPS, SFTP }
	
	boolean logout() throws IOException;
	
	void close() throws IOException;
	
	boolean isOpen();
	
	FTPFile[] list() throws IOException;
	
	FTPFile[] list(String path) throws IOException;
	
	void mkdir (String dirName) throws IOException;
	
	InputStream get (String path) throws IOException;
	
	boolean close (InputStream ins) throws IOException;
	
	void read (String sourceFileName, OutputStream os) throws IOException;
	
	boolean remove (String remoteFileName) throws IOException;
	
	void rename (String fromFileName, String toFileName) throws IOException;
	
	void write (InputStream ins, String remoteFileName) throws IOException;
	
	OutputStream getOutputStream(String remoteFileName) throws IOException;
	
	boolean changeWorkingDirectory(String path) throws IOException;
	
	void setFileType(FileType ft) throws IOException;

	/**
	 * Callers can check this before choosing passive or active mode with the two methods below.
	 */
	boolean supportsPassiveMode();
	
	boolean setPassiveMode() throws IOException;
	
	boolean setActiveMode() throws IOException;	
	
}
