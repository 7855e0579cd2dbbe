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

/**
 * The DiagnosticsTool is used to gather files that potentially contribute to
 * an analysis of the current status and history of the API gateway instance
 * it is running on. This includes the following files:
 * <p><ul>
 *  <li>All files under the user configuration folder</li>
 *  <li>The files in the $VINSTDIR/trace folder that were modified on the current day</li>
 *  <li>Java log files (hs*.log) in the $VINSTDIR folder</li>
 * </ul>
 * <p>
 * All the files are archived in a single zip file.
 */
public class DiagnosticsTool
{
	OutputStream out = null;

	public static boolean isToday(long timeStamp)
	{
		// Create a calendar object of the file creation timestamp and
		// today's date.
		Calendar fileCreatedCalendar = Calendar.getInstance();
		fileCreatedCalendar.setTime(new Date(timeStamp));

		Calendar timeNowCalendar = Calendar.getInstance();
		timeNowCalendar.setTime(new Date());

		if ((fileCreatedCalendar.get(Calendar.DATE) == timeNowCalendar.get(Calendar.DATE)) &&
				(fileCreatedCalendar.get(Calendar.YEAR) == timeNowCalendar.get(Calendar.YEAR)) &&
				(fileCreatedCalendar.get(Calendar.MONTH) == timeNowCalendar.get(Calendar.MONTH)))
			return true;
		else return false;
	}

	/**
	 * Create the diagnostics tool with the specified output stream to be used for
	 * the archive of files.
	 * @param out The output stream to store the complete archive of files.
	 */
	public DiagnosticsTool(OutputStream out)
	{
		this.out = out;
	}

	public void archiveFiles() throws IOException
	{
		try
		{
			// Get the trace files that were modified today

			File home = Config.getVDir("VINSTDIR");
			File trace = new File(home,"trace");
			File[] traceFiles = trace.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {

					File file = new File(f, name);
					if (file.isDirectory())
						return false;

					long timeStamp = file.lastModified();

					if (isToday(timeStamp))
						return true;
					else return false;
				}
			});

			Vector<File> files = new Vector<File>();
			for(int i = 0;traceFiles != null && i < traceFiles.length;i++)
			{
				files.add(traceFiles[i]);
			}

			// Add all the configuration files
			files.addAll(getAllConfFiles(Config.getUserConf()));

			// Fetch the hs*.log files
			File[] hsPidFiles = home.listFiles(new RegexFilenameFilter("hs.*\\.log$"));

			for (int i=0;i < hsPidFiles.length;i++)
				files.add(hsPidFiles[i]);

			zip(files);
		} catch (IOException exp) {
			throw exp;
		} catch (Exception exp)	{
			Trace.error(exp);
		}
	}

	public Vector<File> listFiles(File directory, FilenameFilter filter, boolean recurse)
	{
		Vector<File> files = new Vector<File>();
		File[] entries = directory.listFiles();

		for (File entry : entries)
		{
			if (filter == null || filter.accept(directory, entry.getName()))
				files.add(entry);
			if (recurse && entry.isDirectory())
				files.addAll(listFiles(entry, filter, recurse));
		}
		return files;
	}

	private Vector<File> getAllConfFiles(File confDir) {
		// List all files, skipping the directories themselves
		Vector<File> confFiles = listFiles(confDir, new FilenameFilter(){
			@Override
			public boolean accept(File f, String name) {
				File file = new File(f, name);
				if (file.isDirectory())
					return false;
				else
					return true;
			}			
		}, true /* Look recursively to get all files */);
		
		return confFiles;
	}
	
	private void zip(Vector<File> files) throws IOException {
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		try
		{
			zos = new ZipOutputStream(out);

			byte[] buffer = new byte[1024];
			CRC32 crc = new CRC32();

			for (int i = 0; i < files.size(); i++)
			{
				File file = files.get(i);
				
				if (!file.exists())
				{
					Trace.error("Skipping: " + file.toString());
					continue;
				} else
					Trace.debug("Zipping " + file.toString());

				// Pre-compute the check sum of the uncompressed data, up to the length the file has
				// now, so a file that grows meanwhile is stored as it was.
				long length = file.length();
				bis = new BufferedInputStream(new FileInputStream(file));
				crc.reset();
				
				int bytesRead = 0;
				long remaining = length;
				while (remaining > 0 && (bytesRead = bis.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
				{
					crc.update(buffer, 0, bytesRead);
					remaining -= bytesRead;
				}
				length -= remaining;

				bis.close();
			
				bis = new BufferedInputStream(new FileInputStream(file));

				ZipEntry entry = new ZipEntry(file.toString());

				// Setup of ZipEntry
				entry.setMethod(ZipEntry.STORED);
				entry.setCompressedSize(length);
				entry.setSize(length);

				// Set the precomputed crc into ZipEntry
				entry.setCrc(crc.getValue());

				zos.putNextEntry(entry);

				remaining = length;
				while (remaining > 0 && (bytesRead = bis.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1)
				{
					zos.write(buffer, 0, bytesRead);
					remaining -= bytesRead;
				}

				bis.close();
			}
			zos.close();
		} catch (Exception exp)	{
			Trace.error(exp);
			throw exp;
		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception exp) {
				Trace.error(exp);
			}
			if (zos != null) {
				try {
					zos.close();
				} catch (Exception exp) {
					Trace.error(exp);
					try {
						out.close();
					} catch (Exception e) {
						Trace.error(e);
					}
				}
			}
		}
	}

	
	/**
	 * A FilenameFilter that uses a regular expression to accept a file.
	 */
	public static class RegexFilenameFilter implements FilenameFilter {
		String expression = null;
		
		/**
		 * Instantiate a new regex filename filter, using the given expression.
		 * 
		 * @param expression
		 *            the regular expression to use in the file processing.
		 */
		public RegexFilenameFilter(String expression) {
			this.expression = expression;
			Pattern.compile(expression);
		}
		
		/** Check whether file should be accepted. */
		@Override
		public boolean accept(File dir, String name) {
			boolean accept = true;
			
			if (expression != null) {
				accept = name.toLowerCase().matches(expression);
			}
			Trace.debug("RegexFilenameFilter.accept("+name+") = "+accept);
			return accept;
		}
	}

	public static void main(String[] args)
	{
		try
		{
			File home = Config.getVDir("VINSTDIR");
			File zipFile = new File(home, "out.zip");

			FileOutputStream fos = new FileOutputStream(zipFile);

			DiagnosticsTool tool = new DiagnosticsTool(fos);
			tool.archiveFiles();
		} catch (Exception exp)	{
			exp.printStackTrace();
		}
	}
}
