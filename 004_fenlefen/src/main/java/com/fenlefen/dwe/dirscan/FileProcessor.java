/*
 * Picks up files from an input directory, moves them into a processing directory, turns each one
 * into a message whose body streams the file content, runs that message through an optional
 * circuit, and then deletes, moves or leaves the file. In DIR_SCAN context, process() scans,
 * filters, sorts and optionally caps the file list, then queues one DirectoryScannerWorkItem per
 * file on a fixed thread pool. In FILE_LOAD context, process() only stages files, while
 * process(String, Message) handles one named file on the calling thread and keeps its work item
 * until complete() is called. Scanning, moving, body creation and completion all read
 * configuration fields that the setters fill in. destroy() stops the pool and returns leftover
 * files from the processing directory to the input directory.
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.GlobFilter;
import com.fenlefen.config.Circuit;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.AuditSettings;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.FileContentSource;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TMRecordingInputStream;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;

/**
 * The inner work item classes are non-static and read this instance's fields directly, so one
 * instance's settings apply to every file it queues.
 */
public class FileProcessor
{
	/**
	 * These enums are looked up with valueOf, so configuration strings must equal these constant
	 * names exactly.
	 */
	private static enum MatchType {NAME, EXTENSION, REGEX}
	private static enum SortType {NAME, NAMECASEINSENSITIVE, EXTENSION, EXTENSIONCASEINSENSITIVE, SIZE, LASTMODIFIED}
	private static enum SortDirection {ASCENDING, DESCENDING}

	public static enum CompletionType {NOTHING, DELETE, MOVE}
	public static enum FileProcessorContext {DIR_SCAN, FILE_LOAD}
	public static enum InputFileType {RAWFILE, HTTPMESSAGE, FROM_EXTENSION, CONTENT_TYPE}

	/**
	 * Fixed at construction. DIR_SCAN enables the per-scan cap, the thread pool, the
	 * DirectoryScannerFile wrapper and traffic recording; FILE_LOAD uses plain files.
	 */
	private final FileProcessorContext context;
	private AuditSettings auditSettings;
	private File inputDirectory;
	/**
	 * Stays null when no filter is set, and File.list with a null filter returns every name.
	 */
	private FilenameFilter filter;
	/**
	 * Null means files keep their directory listing order.
	 */
	private CompositeFileComparator comparator;

	private File processingDirectory;		// working directory where files are picked up and processed
	private File responseDirectory;			// output directory for response content

	private String inputFileProcessingType;
	private String inputFileContentType;
	private Circuit processingCircuit;

	private File completionDirectory;		// output directory for completed files
	private CompletionType completionType;
	private String outputFilePrefix;
	private String outputFileSuffix;

	/**
	 * The cap applies only when this flag is true and the context is DIR_SCAN.
	 */
	private boolean restrictMaxFilesToProcess = false;
	private int maxFilesToProcessPerScan = Integer.MAX_VALUE;
	private int maxThreadsToProcessScan = 1;

	/**
	 * Created on the first scan that finds files and reused afterwards, so its thread count is
	 * fixed by maxThreadsToProcessScan at that moment.
	 */
	private ExecutorService fileConsumer;
	/**
	 * Holds the FILE_LOAD items run by process(String, Message) so complete() can finish them
	 * later; created on first use.
	 */
	private Collection<FileLoadWorkItem> workItems = null;
	/**
	 * Every work item passes this shared handler to its invocation context.
	 */
	private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();

	public FileProcessor(FileProcessorContext ctx)
	{
		this.context = ctx;
	}

	public void destroy() throws Throwable
	{
		// Files are returned to the input directory after the pool is shut down. If the
		// completion type is NOTHING they are left in the processing directory.
		if(null != fileConsumer)
		{
			fileConsumer.shutdown();
			// Waits at most 60 seconds for queued and running items, then carries on whether or
			// not they finished.
			fileConsumer.awaitTermination(60, TimeUnit.SECONDS);
		}

		moveUnprocessedFilesBackToInputDir();
	}

	public void setAuditSettings(AuditSettings auditSettings)
	{
		this.auditSettings = auditSettings;
	}

	public void setInputDirectory(File inDir)
	{
		this.inputDirectory = inDir;
	}

	public void setInputFilter(String matchType, String namePattern, String extensionPattern, String regexPattern)
	{
		// valueOf needs the exact constant name, e.g. "EXTENSION"; any other string throws
		// IllegalArgumentException. A null pattern for the chosen type leaves the current filter
		// unchanged.
		switch(MatchType.valueOf(matchType))
		{
		case NAME:
			if(null != namePattern)
			{
				filter = new FileNameFilter(namePattern);
			}
			break;
		case EXTENSION:
			if(null != extensionPattern)
			{
				filter = new FileExtensionFilter(extensionPattern);
			}
			break;
		case REGEX:
			if(null != regexPattern)
			{
				filter = new GlobFilter(Pattern.compile(regexPattern));
			}
			break;
		}
	}

	public void setInputSorter(boolean sortFiles, String sortType, String sortDirection)
	{
		if(sortFiles)
		{
			// Both strings must be exact constant names such as "SIZE" and "DESCENDING". Each case
			// wraps a single commons-io comparator and picks its reverse form for DESCENDING.
			SortDirection eDirection = SortDirection.valueOf(sortDirection);

			switch(SortType.valueOf(sortType))
			{
			case NAME:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? NameFileComparator.NAME_REVERSE : NameFileComparator.NAME_COMPARATOR)
						);
				break;
			case NAMECASEINSENSITIVE:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? NameFileComparator.NAME_INSENSITIVE_REVERSE : NameFileComparator.NAME_INSENSITIVE_COMPARATOR)
						);
				break;
			case EXTENSION:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? ExtensionFileComparator.EXTENSION_REVERSE : ExtensionFileComparator.EXTENSION_COMPARATOR)
						);
				break;
			case EXTENSIONCASEINSENSITIVE:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? ExtensionFileComparator.EXTENSION_INSENSITIVE_REVERSE : ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR)
						);
				break;
			case SIZE:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? SizeFileComparator.SIZE_REVERSE : SizeFileComparator.SIZE_COMPARATOR)
						);
				break;
			case LASTMODIFIED:
				comparator = new CompositeFileComparator(
						(eDirection.equals(SortDirection.DESCENDING) ? LastModifiedFileComparator.LASTMODIFIED_REVERSE : LastModifiedFileComparator.LASTMODIFIED_COMPARATOR)
						);
				break;
			}
		}
	}

	public void setProcessingSettings(File workDir, File responseDir,
			InputFileType fileProcessingType, String fileContentType, Circuit circuit)
	{
		// Passes the enum's name, so both overloads store the string that createBody later turns
		// back into an InputFileType.
		setProcessingSettings(workDir, responseDir, fileProcessingType.name(), fileContentType, circuit);
	}

	public void setProcessingSettings(File workDir, File responseDir,
			String fileProcessingType, String fileContentType, Circuit circuit)
	{
		processingDirectory = workDir;
		responseDirectory = responseDir;
		inputFileProcessingType = fileProcessingType;
		inputFileContentType = fileContentType;
		processingCircuit = circuit;
	}

	public void setDirScanSettings(String processingType, boolean useMaxFiles, int maxFilesPerScan, int maxThreads)
	{
		restrictMaxFilesToProcess = useMaxFiles;
		// Values below one are raised to one, e.g. 0 gives a cap of one file per scan.
		maxFilesToProcessPerScan = Math.max(maxFilesPerScan, 1);
		// Only a processing type of PARALLEL, in any letter case, allows more than one thread.
		// Anything else, including null, forces one thread, so the FIFO pool handles files one at
		// a time in sorted order.
		if ("PARALLEL".equalsIgnoreCase(processingType)) {
			maxThreadsToProcessScan = Math.max(maxThreads, 1);
		} else {
			maxThreadsToProcessScan = 1;
		}
	}

	public void setCompletionSettings(File completeDir, CompletionType completionType,
			String outPrefix, String outSuffix)
	{
		completionDirectory = completeDir;
		this.completionType = completionType;
		// A null prefix or suffix becomes empty, which complete() treats as no rename.
		outputFilePrefix = null != outPrefix ? outPrefix : "";
		outputFileSuffix = null != outSuffix ? outSuffix : "";
	}

	public void setCompletionSettings(File completeDir, String completionType,
			String outPrefix, String outSuffix)
	{
		// The string must be an exact CompletionType name such as "MOVE".
		setCompletionSettings(completeDir, CompletionType.valueOf(completionType),
				outPrefix, outSuffix);
	}

	public void process()
	{
		try
		{
			Collection<File> files = scan();

			// When no files are found, nothing is moved and no pool is created for this scan.
			if(files.size() <= 0) return;

			files = sort(files);

			// The cap is applied after sorting, so the first N files in sort order are kept; e.g.
			// 10 files with a cap of 3 keep the first three and leave the other seven for later
			// scans.
			if(restrictMaxFilesToProcess && maxFilesToProcessPerScan < files.size() && context.equals(FileProcessorContext.DIR_SCAN))
			{
				ArrayList<File> fileList = new ArrayList<File>(files);
				files = fileList.subList(0, maxFilesToProcessPerScan);
			}

			// When a processing directory is configured, files are renamed into it before queuing,
			// so later scans of the input directory no longer list them. In DIR_SCAN context each
			// returned File is a DirectoryScannerFile.
			files = move(files, processingDirectory);

			// In FILE_LOAD context this method only stages files; nothing is queued.
			if(!context.equals(FileProcessorContext.DIR_SCAN)) return;

			Trace.debug("Queuing files for processing...");
			if(null == fileConsumer)
				fileConsumer = Executors.newFixedThreadPool(maxThreadsToProcessScan);

			for(File file : files)
			{
				// Each file becomes its own task; errors inside a task are logged by its run() and
				// never reach this loop.
				fileConsumer.submit(new DirectoryScannerWorkItem(file));
			}
			Trace.debug("Files queued");
		}
		catch(Throwable t)
		{
			// Any failure in scanning, sorting or moving ends this scan after logging. Files
			// already moved stay in the processing directory.
			Trace.error(t);
		}
	}

	/**
	 * Returns false without moving anything when the path is missing or is a directory. Otherwise
	 * it processes the single file on the calling thread and returns whether its work item
	 * succeeded.
	 */
	public boolean process(String fileName, Message m) throws IOException
	{
		File f = new File(fileName);

		if(!f.exists())
		{
			Trace.error(fileName + " does not exist");
			return false;
		}

		if(f.isDirectory())
		{
			Trace.error(fileName + " is a directory");
			return false;
		}

		Collection<File> files = new ArrayList<File>();
		files.add(f);

		// After the move, the work item reads the file from the processing directory, not from
		// fileName.
		files = move(files, processingDirectory);

		boolean success = true;

		for(File file : files)
		{
			if(null == workItems)
				workItems = new ArrayList<FileLoadWorkItem>();

			FileLoadWorkItem w = new FileLoadWorkItem(file, m);
			workItems.add(w);
			// Runs synchronously; completion waits for complete(), so the file stays in the
			// processing directory until then.
			w.run();
			success = w.isSuccessful();
		}
		return success;		
	}

	private void moveUnprocessedFilesBackToInputDir()
	{
		// With NOTHING, files in the processing directory count as finished and are left there.
		if(completionType == CompletionType.NOTHING)
			return;

		if(processingDirectory == null || !processingDirectory.exists())
			return;

		Collection<File> files = new ArrayList<File>();
		// Uses the same input filter as the scan, so only names that the filter accepts are
		// returned.
		for(String fileName : processingDirectory.list(filter))
		{
			File file = new File(processingDirectory, fileName);				
			if(file.isFile())
				files.add(file);
		}

		if(files.size() > 0)
		{
			try
			{
				// If names already exist in the input directory, moveFile adds a random prefix
				// instead of overwriting them.
				move(files, inputDirectory);
				Trace.info("Unprocessed files returned to input folder");
			}
			catch (IOException e)
			{
				Trace.error( "Failed to move unprocessed files from processing folder to input folder",e);
			}
		}		
	}

	/**
	 * Completes every retained FILE_LOAD item according to the completion type; a failure on one
	 * file is logged and the loop moves on to the next.
	 */
	public void complete()
	{
		if(null != workItems)
		{
			for(FileLoadWorkItem w : workItems)
			{
				try
				{
					w.complete();
				}
				catch(Throwable e)
				{
					Trace.error("Failed to complete processing of file '" + w.file.getName() + "'.", e);
				}
			}
		}
	}

	private Collection<File> scan()
	throws Throwable
	{
		if(inputDirectory == null)
		{
			throw new Exception("Input directory is not configured");
		}

		if(!inputDirectory.exists())
		{
			Trace.debug(inputDirectory + " does not exist. Creating...");
			// mkdir creates only the last path element, so a missing parent makes creation fail
			// and aborts the scan.
			boolean created = inputDirectory.mkdir();
			if(!created)
				throw new Exception("Input directory cannot be created: " + inputDirectory);
		}

		Trace.debug("scanning " + inputDirectory + " for files...");
		Collection<File> files = new ArrayList<File>();
		for(String fileName : inputDirectory.list(filter))
		{
			File file = new File(inputDirectory, fileName);
			// Subdirectories whose names pass the filter are skipped; only regular files are
			// returned.
			if(file.isFile())
				files.add(file);
		}
		return files;
	}

	private Collection<File> move(Collection<File> files, File destDir) throws IOException
	{
		// A null or empty destination returns the input unchanged, so the files are processed
		// where they are.
		if(null == destDir)
		{
			Trace.debug("Will not move files. Destination directory has not been configured");
			return files;
		}

		if(destDir.getPath().isEmpty())
			return files;

		if(!destDir.exists())
		{
			Trace.debug(destDir + " does not exist. Creating...");
			destDir.mkdir();
		}

		Trace.debug("Moving files to directory " + destDir);

		Collection<File> movedFiles = new ArrayList<File>();
		for(File file : files)
		{
			// Stops at the first failed rename, and files moved before it stay moved.
			movedFiles.add(moveFile(file, destDir));
		}
		return movedFiles;
	}	

	/**
	 * Renames file into destDir, adding a random UUID prefix when the name is taken, e.g. a.xml
	 * becomes <uuid>_a.xml. In DIR_SCAN context the result also carries the source's parent path,
	 * lastModified, length, hidden and canWrite values. These are read before the rename, because
	 * afterwards the old path no longer refers to the file.
	 */
	private File moveFile(File file, File destDir)
	throws IOException
	{
		String name = file.getName();
		
		File destFile = context.equals(FileProcessorContext.DIR_SCAN) ?
				new DirectoryScannerFile(destDir, name, file.getParent(), String.valueOf(file.lastModified()), 
							String.valueOf(file.length()),String.valueOf(file.isHidden()),String.valueOf(file.canWrite())) :
				new File(destDir, name);
		if(destFile.exists())
		{
			name = UUID.randomUUID() + "_" + name;
			Trace.debug(destFile + " already exists, renaming: " + name);
			destFile = context.equals(FileProcessorContext.DIR_SCAN) ?
				new DirectoryScannerFile(destDir, name, file.getParent(), String.valueOf(file.lastModified()), 
						String.valueOf(file.length()),String.valueOf(file.isHidden()),String.valueOf(file.canWrite())) :
				new File(destDir, name);
		}
		// File.renameTo signals failure only by returning false, which this line turns into an
		// IOException.
		if(!file.renameTo(destFile))
			throw new IOException("Failed to move file " + destFile.getAbsolutePath() + " to directory " + destDir);
		return destFile;
	}

	private Collection<File> sort(Collection<File> files)
	throws Throwable
	{
		// Without a comparator, or with fewer than two files, the original collection is returned.
		if(null != comparator)
		{
			if(files.size() > 1)
			{
				Collection<File> sorted = new ArrayList<File>();
				// The commons-io sort orders the array in place and returns it, and its order is
				// copied into a new list.
				for(File file : comparator.sort(files.toArray(new File[files.size()])))
				{
					sorted.add(file);
				}
				files = sorted;
			}
		}
		return files;
	}

	/**
	 * Common base for both work item kinds. It holds the file being processed and provides body
	 * creation, response writing and completion, all driven by the outer FileProcessor's settings.
	 */
	public abstract class FileProcessorWorkItem extends WorkItem
	{
		protected File file;

		protected void complete() throws Throwable
		{
			switch(completionType)
			{
			case NOTHING:
				break;

			case DELETE:
				if(!file.delete())
					throw new IOException("Failed to delete file " + file.getAbsolutePath());
				break;

			// Without a usable completion directory the file stays where it is. Otherwise it is
			// moved first, possibly gaining a UUID prefix, and then renamed with the prefix and
			// suffix; e.g. prefix done_ and suffix .bak turn a.xml into done_a.xml.bak.
			case MOVE:
				if(null != completionDirectory && !completionDirectory.getPath().isEmpty())
				{
					if(!completionDirectory.exists())
					{
						Trace.debug(completionDirectory + " does not exist. Creating...");
						completionDirectory.mkdir();
					}

					File f = moveFile(file, completionDirectory);

					String fileName = f.getName();
					if(null != outputFilePrefix && !outputFilePrefix.isEmpty())
					{
						fileName = outputFilePrefix + fileName;
					}
					if(null != outputFileSuffix && !outputFileSuffix.isEmpty())
					{
						fileName = fileName + outputFileSuffix;
					}
					// The second rename happens only when a prefix or suffix actually changed the
					// name.
					if(!fileName.equals(f.getName()))
					{
						if(!f.renameTo(new File(completionDirectory, fileName)))
							throw new IOException("Failed to rename file " + f.getAbsolutePath() + " to " + fileName);
					}
				}
				break;
			}
		}

		protected void createBody(Message message, Leg leg) throws Throwable
		{
			// RAWFILE keeps this default type and sets no headers.
			ContentType ct = Body.CT_DEFAULT;

			HeaderSet headers = null;
			switch(InputFileType.valueOf(inputFileProcessingType))
			{
			case HTTPMESSAGE:

				// Only the header block is parsed here, and this stream is closed afterwards; the
				// body below gets its own FileContentSource for the file.
				try(FileInputStream in = new FileInputStream(file))
				{
					headers = new HeaderSet();
					headers.parseMIME(in);
				}
				ct = (ContentType)headers.getParsed(ContentType.parser);
				// A header block without a Content-Type header falls back to
				// Body.CT_TEXT_XML_UTF8.
				if(ct == null)
					ct = Body.CT_TEXT_XML_UTF8;
				break;
				
			case FROM_EXTENSION:

				String extension = FilenameUtils.getExtension(file.getName());
				// The lookup key includes the dot, e.g. report.csv gives ".csv", and a name
				// without an extension gives just ".". An unknown extension keeps the default
				// type.
				extension = "." + extension;
				Trace.debug("looking up mime type for the extension: " + extension);
				String mimeType = Service.getInstance().fileExtensionToMimeType(extension);

				if(mimeType != null)
				{
					/* if the corresponding extension is found */
					ct = new ContentType(ContentType.Authority.MIME, mimeType);
				}
				break;

			case CONTENT_TYPE:
				// Uses the configured content type string exactly as given.
				ct = new ContentType(ContentType.Authority.MIME, inputFileContentType);
				break;
			}
			
			// In DIR_SCAN context, when a leg is given, every stream opened for the body is
			// wrapped so that reads are recorded against the message's correlation ID and that
			// leg.
			if (context.equals(FileProcessorContext.DIR_SCAN)) {
				// Copied into a final local so the anonymous class can capture it.
				final CorrelationID correlationId = message.correlationId;
				message.put("content.body",
					Body.create(headers, ct,
						new FileContentSource(file) {
							public InputStream getInputStream() throws IOException {
								if (null != leg) {
									return new TMRecordingInputStream(super.getInputStream(), correlationId, leg);
								} else {
									return super.getInputStream();
								}
							}
						}
					)
				);
			} else {
				message.put("content.body", Body.create(headers, ct, new FileContentSource(file)));
			}

			// Only the HTTPMESSAGE case sets headers, so only it publishes http.headers.
			if(null != headers)
			{
				message.put("http.headers", headers);
			}
		}

		protected File getResponseFile()
		{
			// The response file takes the input file's current name, which may include a UUID
			// prefix from a move. An existing file of that name is overwritten.
			return new File(responseDirectory, file.getName());					
		}

		protected File writeResponseFile(Message m, Leg legSent) throws Throwable
		{

			// With no response directory there is no response file, and the method returns null.
			if(null == responseDirectory || responseDirectory.getPath().isEmpty())
			{
				return null;
			}

			if(!responseDirectory.exists())
			{
				Trace.debug(responseDirectory + " does not exist. Creating...");
				responseDirectory.mkdir();
			}


			File responseFile = getResponseFile();

			try(OutputStream fos = new FileOutputStream(responseFile))
			{
				Body b = (Body)m.get("content.body");
				// Writes the message body as it stands after the circuit has run.
				b.write(fos, 4);
			}

			return responseFile;			
		}
	}

	/**
	 * Processes one file synchronously into a message supplied by the caller and records whether
	 * that succeeded.
	 */
	public class FileLoadWorkItem extends FileProcessorWorkItem
	{
		private Message message;
		private boolean success = true;

		FileLoadWorkItem(File file, Message m)
		{
			this.file = file;
			this.message = m;
		}

		public boolean isSuccessful()
		{ return success; }

		public void run()
		{
			try
			{
				createBody(message, null);
				message.put("file.src.name", file.getName());
				message.put("file.src.path", file.getParent());

				if(null != processingCircuit)
				{					
					// When configured, the circuit runs on the calling thread with this item as
					// the invocation's work item.
					InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, processingCircuit), message);
				}

				writeResponseFile(message, null);
			}
			catch(Throwable t)
			{
				// Any failure, including one while writing the response, is logged and sets
				// success to false; nothing is thrown to the caller.
				Trace.error("error processing file " + file, t);
				success = false;
			}
		}
	}

	/**
	 * Task queued for each scanned file. It builds its own message, records inbound and response
	 * traffic, runs the circuit, writes the response and then completes the file.
	 */
	public class DirectoryScannerWorkItem extends FileProcessorWorkItem
	{
		private DirectoryScannerTrafficMonitor dirScanTrafficMonitor = new DirectoryScannerTrafficMonitor();
		
		DirectoryScannerWorkItem(File file)
		{
			this.file = file;
		}		

		public void run() 
		{	
			Trace.debug("processing file " + file);

			Disposer disposer = new Disposer();
			// Registers a per-thread disposer while this file is processed, so anything registered
			// during processing is released in the finally block, even after errors.
			Disposer.pushForThread(disposer);

			try
			{
				process();
				Trace.info(file + " has been processed");
			}
			catch(Throwable t)
			{
				Trace.error("error processing file " + file, t);
			}
			finally
			{
				disposer = Disposer.popForThread();
				disposer.disposeAll();
				disposer = null;
			}
		}	

		private void process()
		throws Throwable
		{
			Message m = null;
			Leg leg0 = null;
			Leg leg1 = null;
			
			try
			{
				// Use the system-wide or the configured audit settings for the correlation ID
				CorrelationID correlationId;
				// auditSettings must be set before files are queued, because every item reads it
				// here.
				if(auditSettings.getOpsSettingsUsage().equals("SYSTEM"))
				{
					correlationId = new CorrelationID();
				}
				else
				{
					correlationId = new CorrelationID(auditSettings);
				}

				m = new Message(correlationId, this);
				if(Trace.isDebugEnabled())
					Trace.debug("DirectoryScanner message ID is: " + m.get("id") );				
				
				if(m.correlationId != null) {
					// leg0 is the inbound leg for the file; leg1 below is the outbound leg for the
					// response.
					leg0 = m.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, true);
				}

				m.put("monitoring.enabled", Boolean.valueOf(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
				m.put("File: Last Modified",String.valueOf(new Date(file.lastModified())));
				m.put("File: Size", String.valueOf(file.length()));
				// Read Only is the inverse of canWrite, e.g. a writable file gives "false".
				m.put("File: Read Only", (file.canWrite() ? String.valueOf(false) : String.valueOf(true)));
				m.put("File: Hidden", (file.isHidden() ? String.valueOf(true) : String.valueOf(false)));

				createBody(m, leg0);
				
				m.put("file.src.name", file.getName());
				m.put("file.src.path", file.getParent());
				
				m.put("message.uri", file.toURI());
				m.put("message.source", file.getParent());
				m.put("message.protocol.type", "file");
				
				// Files moved in DIR_SCAN context carry their pre-move parent path and attributes,
				// so inbound traffic is recorded with input-directory values.
				if (file instanceof DirectoryScannerFile) {
					DirectoryScannerFile dirScanFile = (DirectoryScannerFile)file; 
					dirScanTrafficMonitor.onInFile(m, dirScanFile.origFileName, dirScanFile.origFilePath, 
							dirScanFile.origLastModified, dirScanFile.origSize, dirScanFile.origIsHidden,
							dirScanFile.origReadOnly, leg0);
				} else {
					dirScanTrafficMonitor.onInFile(m, file.getName(), file.getParent(), 
												String.valueOf(file.lastModified()), String.valueOf(file.length()),
												String.valueOf(file.isHidden()), String.valueOf(file.canWrite()), leg0);
				}
				
				if(null != processingCircuit)
				{					
					InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, processingCircuit), m);
				}

				if(null != responseDirectory && !responseDirectory.getPath().isEmpty())
				{
					try {
						// On failure the error is recorded on leg1 and rethrown, which skips
						// complete().
						leg1 = m.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, false);
						
						File responseFile = writeResponseFile(m, leg1);
						dirScanTrafficMonitor.onResultFile(leg1, responseFile);
					} catch (Throwable t) {
						dirScanTrafficMonitor.onErrorResultFile(leg1, t);
						throw t;
					}			
				}
				
				// Reached only when everything above succeeded. A failed file stays in the
				// processing directory until destroy() moves it back, unless the completion type
				// is NOTHING.
				complete();
			}
			finally
			{
				// Cleanup runs in the reverse order of opening: the response leg is closed, the
				// message is completed, the circuit path is recorded, and then the inbound leg is
				// closed.
				if (m != null) {
					m.put("message.metrics.transaction", this);
					if (leg1 != null) {
						m.correlationId.closeLeg(leg1);
					}
					
					m.complete();
					
					dirScanTrafficMonitor.onCircuitPath(m);
					
					if(leg0 != null) {
						m.correlationId.closeLeg(leg0);
					}					
				}
			}
		}	
		
		@Override
		protected File writeResponseFile(Message m, Leg legSent) throws Throwable
		{
			// Its only caller in this class reaches it after checking that responseDirectory is
			// set and not empty.
			if(!responseDirectory.exists())
			{
				Trace.debug(responseDirectory + " does not exist. Creating...");
				responseDirectory.mkdir();
			}


			File responseFile = getResponseFile();

			try(OutputStream fos = new FileOutputStream(responseFile))
			{
				// Bytes pass through an EventStream tagged sent on legSent, so the response
				// content is recorded as outgoing traffic.
				EventStream eventStream = new EventStream(m.correlationId, "sent", legSent, fos);
				Body b = (Body)m.get("content.body");
				b.write(eventStream, 4);
			}

			return responseFile;		
		}
	}

	/**
	 * Accepts names whose extension, as FileUtil.getExtension returns it, equals one of the
	 * comma-separated entries; e.g. "xml, txt" gives the entries xml and txt after trimming. An
	 * empty pattern accepts everything.
	 */
	public class FileExtensionFilter implements FilenameFilter
	{
		private Collection<String> extensions;

		public FileExtensionFilter(String extension)
		{
			String[] extensions = (!extension.isEmpty() ? extension.split(",") : new String[] {});
			this.extensions = new ArrayList<String>(extensions.length);
			for(String ext : extensions)
			{
				this.extensions.add(ext.trim());
			}
		}

		@Override
		public boolean accept(File dir, String name)
		{
			if(extensions.size() == 0) return true;

			return extensions.contains(FileUtil.getExtension(name));
		}
	}

	/**
	 * Accepts a name equal to one of the comma-separated entries, or one matching an entry that
	 * contains * or ? as a case-sensitive wildcard; e.g. in_*.xml matches in_01.xml but not
	 * IN_01.xml. An empty pattern accepts everything.
	 */
	public class FileNameFilter implements FilenameFilter
	{
		private Collection<String> names;

		public FileNameFilter(String fileName)
		{
			String[] names = ( !fileName.isEmpty() ? fileName.split(",") : new String[] {});
			this.names = new ArrayList<String>(names.length);
			for(String name : names)
			{
				this.names.add(name.trim());
			}
		}

		@Override
		public boolean accept(File dir, String name)
		{
			if(names.size() == 0) return true;

			if(!names.contains(name))
			{
				for(String n : names)
				{
					// Entries without wildcards were already handled by the exact contains check
					// above.
					if(isWildcard(n))
					{
						if( FilenameUtils.wildcardMatch(name, n, IOCase.SENSITIVE) )
						{
							return true;
						}
					}
				}
				return false;
			}
			return true;
		}

		private boolean isWildcard(String s)
		{
			return (s.contains("*") || s.contains("?"));
		}
	}
	
	// Extension of a java File to pass additional file meta data from the directory scanner
	private class DirectoryScannerFile extends File {
		public String origFileName;
		public String origFilePath;
		public String origLastModified;
		public String origSize;
		public String origIsHidden;
		public String origReadOnly;
		
		/**
		 * The path points at the destination, while the orig fields hold values read from the
		 * source before the rename. origFileName is the destination name, which may carry a UUID
		 * prefix.
		 */
		public DirectoryScannerFile(File parent, String child, String origPath, String origLastModified, 
						String origSize, String origIsHidden, String origReadOnly) {
			super(parent, child);
			
			this.origFileName = child;
			this.origFilePath = origPath;			
			this.origLastModified = origLastModified;
			this.origSize = origSize;
			this.origIsHidden = origIsHidden;
			this.origReadOnly = origReadOnly;
		}
	}
}
