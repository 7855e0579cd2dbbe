/*
 * Carries out remote file operations on a JSch SFTP channel, turning SftpExceptions into
 * IOExceptions, or into false where the method reports a boolean. Listings are mapped to FTPFile
 * entries, and the FTP-only calls (file type, passive and active mode) do nothing, so callers can
 * use an SFTP session and an FTP session alike. logout drops only the channel, while close also
 * ends the SSH session under it.
 */
package com.fenlefen.fileservice.client;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A remote file session over a connected SFTP channel. Listings are given as FTPFile entries. A
 * file fetched with get is read whole, so the next command can follow on the channel at once.
 */
class SFTPSession implements Session {
	private final ChannelSftp channel;

	SFTPSession(ChannelSftp channel) {
		this.channel = channel;
	}

	@Override
	public boolean logout() throws IOException {
		channel.disconnect();
		return true;
	}

	@Override
	public void close() throws IOException {
		channel.disconnect();
		try {
			channel.getSession().disconnect();
		} catch (JSchException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean isOpen() {
		return channel.isConnected();
	}

	@Override
	public FTPFile[] list() throws IOException {
		return list(".");
	}

	@Override
	public FTPFile[] list(String path) throws IOException {
		try {
			List<FTPFile> files = new ArrayList<FTPFile>();
			// The listing comes back as an untyped Vector whose elements are LsEntry objects.
			for (Object o : (Vector<?>) channel.ls(path)) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
				SftpATTRS attrs = entry.getAttrs();
				FTPFile file = new FTPFile();
				file.setName(entry.getFilename());
				file.setSize(attrs.getSize());
				// Directory is checked before link, so an entry whose attributes report both is
				// listed as a directory.
				file.setType(attrs.isDir() ? FTPFile.DIRECTORY_TYPE
						: attrs.isLink() ? FTPFile.SYMBOLIC_LINK_TYPE : FTPFile.FILE_TYPE);
				Calendar time = Calendar.getInstance();
				// The modification time is in seconds. The long multiplier keeps the product from
				// overflowing int: for example, 2,000,000,000 s becomes 2,000,000,000,000 ms.
				time.setTimeInMillis(attrs.getMTime() * 1000L);
				file.setTimestamp(time);
				files.add(file);
			}
			return files.toArray(new FTPFile[files.size()]);
		} catch (SftpException e) {
			throw new IOException("Failed to list " + path, e);
		}
	}

	/**
	 * An existing directory is no failure.
	 */
	@Override
	public void mkdir(String dirName) throws IOException {
		try {
			channel.mkdir(dirName);
		} catch (SftpException e) {
			try {
				// A path that exists but is a plain file falls through, and the mkdir failure is
				// thrown.
				if (channel.stat(dirName).isDir())
					return;
			} catch (SftpException ignore) {
				// does not exist either: report the mkdir failure
			}
			throw new IOException("Failed to create directory " + dirName, e);
		}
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
		try {
			channel.get(sourceFileName, os);
		} catch (SftpException e) {
			throw new IOException("Failed to read " + sourceFileName, e);
		}
	}

	@Override
	public boolean remove(String remoteFileName) throws IOException {
		try {
			channel.rm(remoteFileName);
			return true;
		} catch (SftpException e) {
			// Any SFTP error, including a missing file, is reported as false rather than thrown.
			return false;
		}
	}

	@Override
	public void rename(String fromFileName, String toFileName) throws IOException {
		try {
			channel.rename(fromFileName, toFileName);
		} catch (SftpException e) {
			throw new IOException("Failed to rename " + fromFileName + " to " + toFileName, e);
		}
	}

	@Override
	public void write(InputStream ins, String remoteFileName) throws IOException {
		try {
			channel.put(ins, remoteFileName);
		} catch (SftpException e) {
			throw new IOException("Failed to write " + remoteFileName, e);
		}
	}

	@Override
	public OutputStream getOutputStream(String remoteFileName) throws IOException {
		try {
			// The stream comes straight from the channel, with no wrapper as in FTPSession.
			return channel.put(remoteFileName);
		} catch (SftpException e) {
			throw new IOException("Failed to write " + remoteFileName, e);
		}
	}

	@Override
	public boolean changeWorkingDirectory(String path) throws IOException {
		try {
			channel.cd(path);
			return true;
		} catch (SftpException e) {
			return false;
		}
	}

	/**
	 * SFTP moves bytes as they are: there is no transfer type to set.
	 */
	@Override
	public void setFileType(FileType ft) throws IOException {
	}

	@Override
	public boolean supportsPassiveMode() {
		// SFTP runs over the one SSH channel with no separate data connection, so there is no
		// passive or active mode to choose.
		return false;
	}

	@Override
	public boolean setPassiveMode() throws IOException {
		return false;
	}

	@Override
	public boolean setActiveMode() throws IOException {
		return false;
	}
}
