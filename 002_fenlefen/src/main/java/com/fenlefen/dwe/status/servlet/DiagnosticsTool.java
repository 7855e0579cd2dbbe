/*
 * Packs diagnostic files into a zip written to a caller-supplied stream. archiveFiles gathers
 * trace files modified today, every regular file under the user configuration directory, and
 * install-directory files whose lowercased names match hs.*\.log. zip then stores each one
 * uncompressed, reading every file twice: once for length and CRC, once to write it. main runs the
 * tool into out.zip in the install directory.
 */
package com.fenlefen.dwe.status.servlet;

import com.fenlefen.common.Config;
import com.fenlefen.trace.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagnosticsTool {
	OutputStream out;
	public static boolean isToday(long timeStamp) {
		// Compares day of month, month and year in the default time zone, so any timestamp from
		// the same calendar day counts, whatever the hour.
		Calendar fileCreatedCalendar = Calendar.getInstance();
		fileCreatedCalendar.setTime(new Date(timeStamp));
		Calendar timeNowCalendar = Calendar.getInstance();
		timeNowCalendar.setTime(new Date());
		if(fileCreatedCalendar.get(Calendar.DATE)==timeNowCalendar.get(Calendar.DATE) &&
				fileCreatedCalendar.get(Calendar.YEAR)==timeNowCalendar.get(Calendar.YEAR) &&
				fileCreatedCalendar.get(Calendar.MONTH)==timeNowCalendar.get(Calendar.MONTH)){
			return true;
		}
		return false;
	}

	public DiagnosticsTool(OutputStream out) {
		this.out = out;
	}

	public void archiveFiles() throws IOException {
		try {
			File home = Config.getVDir("VINSTDIR");
			/* Get trace files */
			File trace = new File(home, "trace");
			File traceFiles[] = trace.listFiles(new FilenameFilter() {
				public boolean accept(File f, String name) {
					File file = new File(f, name);
					if (file.isDirectory()){
						return false;
					}
					long timeStamp = file.lastModified();
					if(isToday(timeStamp)){
						return true;
					}
					return false;
				}
			});
			Vector<File> files = new Vector<File>();
			// listFiles returns null when trace is missing or unreadable, so the null check lets
			// the archive go on without trace files.
			for (int i = 0; traceFiles != null && i < traceFiles.length; i++) {
				files.add(traceFiles[i]);
			}
			files.addAll(getAllConfFiles(Config.getUserConf()));
			File[] hsPidFiles = home.listFiles(new RegexFilenameFilter("hs.*\\.log$"));
			for (int i = 0; i < hsPidFiles.length; i++) {
				files.add(hsPidFiles[i]);
			}

			zip(files);
		} catch (IOException exp) {
			// I/O failures reach the caller; any other exception is only logged, and archiveFiles
			// returns normally.
			throw exp;
		} catch (Exception exp) {
			Trace.error(exp);
		}
	}

	public Vector<File> listFiles(File directory, FilenameFilter filter, boolean recurse) {
		Vector<File> files = new Vector<File>();
		File[] entries = directory.listFiles();

		// Each entry is tested with its parent directory and name; recursion descends into every
		// subdirectory whether or not the filter accepted it.
		for (File entry : entries) {
			if (filter == null || filter.accept(directory, entry.getName())){
				files.add(entry);
			}
			if (recurse && entry.isDirectory()){
				files.addAll(listFiles(entry, filter, recurse));
			}
		}

		return files;
	}

	private Vector<File> getAllConfFiles(File confDir) {
		Vector<File> files = listFiles(confDir, new FilenameFilter() {
			public boolean accept(File f, String name) {
				File file = new File(f, name);
				if (file.isDirectory()) {
					return false;
				}
				return true;
			}
		}, true);
		return files;
	}

	private void zip(Vector<File> files) throws IOException {
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		try {
			zos = new ZipOutputStream(out);
			byte[] buffer = new byte[1024];
			int bytesRead;

			/* Compute the crc over the whole file */
			CRC32 crc = new CRC32();
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				if (!file.exists()) {
					Trace.error("Skipping: " + file.toString());
					continue;
				}
				Trace.debug("Zipping " + file.toString());
				// STORED entries need size, compressed size and CRC before putNextEntry, hence
				// this first pass.
				long length = file.length();
				bis = new BufferedInputStream(new FileInputStream(file));
				crc.reset();
				long remaining = length;
				// Reading stops at the length measured at the start, so bytes appended later are
				// ignored.
				while (remaining > 0 && (bytesRead = bis.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
					crc.update(buffer, 0, bytesRead);
					remaining -= bytesRead;
				}
				// If the file shrank, the unread bytes are dropped from length: a 3000-byte file
				// that ends after 2500 bytes leaves remaining 500 and length 2500.
				length -= remaining;
				bis.close();

				/* Now write the file */
				bis = new BufferedInputStream(new FileInputStream(file));
				// The entry name is the file's path as built by the caller, not just its name.
				ZipEntry entry = new ZipEntry(file.toString());

				entry.setMethod(ZipEntry.STORED);
				entry.setCompressedSize(length);
				entry.setSize(length);
				entry.setCrc(crc.getValue());
				zos.putNextEntry(entry);

				remaining = length;
				while (remaining > 0 && (bytesRead = bis.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
					zos.write(buffer, 0, bytesRead);
					remaining -= bytesRead;
				}
				bis.close();
			}

		} catch (Exception exp) {
			Trace.error(exp);
			throw exp;
		} finally {
			try {
				if (bis != null)
					bis.close();

				// Closing the zip stream also closes out, so the stream given to the constructor
				// is closed after one call.
				if (zos != null)
					zos.close();
			} catch (IOException ioe) {
				Trace.error(ioe);
			}
		}
	}

	public static class RegexFilenameFilter implements FilenameFilter {
		String expression = null;

		public RegexFilenameFilter(String expression) {
			this.expression = expression;
			// Compiling here only makes an invalid expression fail at construction; the compiled
			// pattern is discarded.
			Pattern.compile(expression);
		}

		public boolean accept(File dir, String name) {
			boolean accept = true;
			if (expression != null) {
				// Names are lowercased and must match the whole expression, so "HS_1.LOG" matches
				// hs.*\.log.
				accept = name.toLowerCase().matches(expression);
			}
			Trace.debug("RegexFilenameFilter.accept(" + name + ") = " + accept);
			return accept;
		}
	}

	public static void main(String[] args) {
		try {
			File home = Config.getVDir("VINSTDIR");
			File zipFile = new File(home, "out.zip");
			FileOutputStream fos = new FileOutputStream(zipFile);
			try {
				DiagnosticsTool tool = new DiagnosticsTool(fos);
				tool.archiveFiles();
			} finally {
				fos.close();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
}
