/*
 * Scans a configured input directory for files that pass a filter, moves them into a working
 * directory, optionally sorts them, and hands each file to a work item. The work item builds a
 * message body from the file, runs it through the processing circuit, writes an optional response
 * file, and then deletes or moves the source. In DIR_SCAN context, process() dispatches
 * DirectoryScannerWorkItems either to the Service or to a single-thread executor. In FILE_LOAD
 * context, process(String, Message) runs a FileLoadWorkItem on the caller's thread and keeps it so
 * a later complete() call can finish it. The setters must be called before processing, because the
 * enum-named strings they store are parsed with valueOf only when they are used.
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
import java.util.Comparator;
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
 * Utility class for common functions of scanning and processing directories or files
 */
public class FileProcessor {
	
	/**
	 * Configuration strings are matched to these constants with valueOf, so they must equal a
	 * constant name exactly (case-sensitive); any other value throws IllegalArgumentException, and
	 * null throws NullPointerException.
	 */
	private enum MatchType { NAME, EXTENSION, REGEX } 
	private enum SortType { NAME, NAMECASEINSENSITIVE, EXTENSION, EXTENSIONCASEINSENSITIVE, SIZE, LASTMODIFIED }
	private enum SortDirection { ASCENDING, DESCENDING }
	private enum CompletionType { NOTHING, DELETE, MOVE } 
	/**
	 * Equals the name of ProcessingType.PARALLEL, which is one of the values that processFiles is
	 * parsed against in execute.
	 */
	public static String PROCESSING_TYPE_PARALLEL = "PARALLEL";
	private enum ProcessingType { PARALLEL, SEQUENTIAL };
	
	/**
	 * DIR_SCAN makes moveFile produce DirectoryScannerFile instances, makes execute dispatch work
	 * items, and makes createBody record body reads against a traffic leg; in FILE_LOAD context,
	 * execute returns without doing anything.
	 */
	public enum FileProcessorContext { DIR_SCAN, FILE_LOAD };
	/**
	 * RAWFILE has no case in createBody, so it keeps Body.CT_DEFAULT and attaches no headers.
	 */
	public enum InputFileType { RAWFILE, HTTPMESSAGE, FROM_EXTENSION, CONTENT_TYPE };
	
	private FileProcessorContext context;
	private AuditSettings auditSettings;
	private File inputDirectory;
	private FilenameFilter filter;
	private CompositeFileComparator comparator;	
	private File processingDirectory;
	private File responseDirectory;
	private String inputFileProcessingType;
	private String inputFileContentType;
	private Circuit processingCircuit;
    private File completionDirectory;
    private String completionType;
    private String outputFilePrefix;
    private String outputFileSuffix;    
    private String processFiles;
	/**
	 * Created on the first SEQUENTIAL run and reused afterwards, so files from successive scans
	 * queue behind each other on one thread.
	 */
	private ExecutorService fileConsumer;	
	
	/**
	 * Filled only by process(String, Message) and iterated by complete(); DIR_SCAN items never go
	 * into it.
	 */
	private Collection<FileLoadWorkItem> workItems = null;
	/**
	 * Shared by every InvocationContext that the work items create.
	 */
	private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();
	
	public FileProcessor(FileProcessorContext ctx) {
		this.context = ctx;
	}
	
	/**
	 * Waits at most 60 seconds and then returns even if queued files remain. Only the SEQUENTIAL
	 * executor is covered; items handed to the Service are not waited for.
	 */
	public void destroy() throws Throwable {
		if (null != fileConsumer) {
			fileConsumer.shutdown();
			fileConsumer.awaitTermination(60, TimeUnit.SECONDS); // wait up to 60 seconds for queued files to finish
		}
	}
	
	public void setAuditSettings(AuditSettings auditSettings) {
		this.auditSettings = auditSettings;
	}

	public void setInputDirectory(File inDir) {
		this.inputDirectory = inDir;
	}
	
	/**
	 * When the pattern for the chosen match type is null, the filter stays as it was, and a null
	 * filter makes File.list return every name. For example, NAME with "a.xml, *.csv" accepts
	 * exactly "a.xml" and any name matching *.csv.
	 */
	public void setInputFilter(String matchType, String namePattern, String extensionPattern, String regexPattern) {
		switch (MatchType.valueOf(matchType)) {
		case NAME: {
			if (null != namePattern) {
				this.filter = new FileNameFilter(namePattern);
			}
			break;
		}
		case EXTENSION: {
			if (null != extensionPattern) {
				this.filter = new FileExtensionFilter(extensionPattern);
			}
			break;
		}
		case REGEX: {
			if (null != regexPattern) {
				// The pattern is compiled as a Java regex, so an invalid pattern throws
				// PatternSyntaxException here at configuration time.
				this.filter = new GlobFilter(Pattern.compile(regexPattern));
			}
			break;
		}
		default: break;
		}
	}
	
	/**
	 * With sortFiles false, comparator stays null and sort() keeps the order File.list returned.
	 * Each case wraps a single comparator in CompositeFileComparator so that sort() can call its
	 * sort(File[]).
	 */
	public void setInputSorter(boolean sortFiles, String sortType, String sortDirection) {
		if (sortFiles) {
			SortDirection eDirection = SortDirection.valueOf(sortDirection);					
			switch(SortType.valueOf(sortType)) {
			case NAME: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? NameFileComparator.NAME_REVERSE : NameFileComparator.NAME_COMPARATOR});
				break;
			}
			case NAMECASEINSENSITIVE: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? NameFileComparator.NAME_INSENSITIVE_REVERSE : NameFileComparator.NAME_INSENSITIVE_COMPARATOR});
				break;					
			}
			case EXTENSION: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? ExtensionFileComparator.EXTENSION_REVERSE : ExtensionFileComparator.EXTENSION_COMPARATOR});
				break;
			}
			case EXTENSIONCASEINSENSITIVE: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? ExtensionFileComparator.EXTENSION_INSENSITIVE_REVERSE : ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR});
				break;
			}
			case SIZE: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? SizeFileComparator.SIZE_REVERSE : SizeFileComparator.SIZE_COMPARATOR});
				break;
			}
			case LASTMODIFIED: {
				this.comparator = new CompositeFileComparator(new Comparator[] {eDirection.equals(SortDirection.DESCENDING) ? LastModifiedFileComparator.LASTMODIFIED_REVERSE : LastModifiedFileComparator.LASTMODIFIED_COMPARATOR});
				break;	
			}
			default: break;
			}
		}
	}
	
	/**
	 * A null or empty workDir leaves scanned files where they are (see move). A null or empty
	 * responseDir turns off response writing for FileLoadWorkItem.
	 */
	public void setProcessingSettings(File workDir, File responseDir, String fileProcessingType,
			                          String fileContentType, String processFiles, Circuit circuit) {
		this.processingDirectory = workDir;
		this.responseDirectory = responseDir;
		this.inputFileProcessingType = fileProcessingType;
		this.inputFileContentType = fileContentType;
		this.processFiles = processFiles;
		this.processingCircuit = circuit;
	}
	
	/**
	 * Null prefix and suffix become "" so complete() only needs an emptiness check before
	 * renaming.
	 */
	public void setCompletionSettings(File completeDir, String completionType, String outPrefix, String outSuffix) {
		this.completionDirectory = completeDir;
		this.completionType = completionType;
		this.outputFilePrefix = null != outPrefix ? outPrefix : "";
		this.outputFileSuffix = null != outSuffix ? outSuffix : "";                
	}
		
	/**
	 * Runs one scan cycle. Files are moved before they are sorted, so the comparator sees the
	 * files at their new location. Any error is logged rather than thrown; files already moved
	 * before the failure stay in the processing directory.
	 */
	public void process() {
		try {
			Collection<File> files = scan();
			if (files.size() > 0) {
				files = move(files, this.processingDirectory);
				files = sort(files);
				execute(files);
			}
		}
		catch(Throwable t) {
			Trace.error(t);
		}
	}
	
	/**
	 * Handles a single file synchronously on the caller's thread and returns that item's success
	 * flag, or false if the path is missing or is a directory. The source is not deleted or moved
	 * here; the caller must call complete() afterwards.
	 */
	public boolean process(String fileName, Message m) throws Throwable {
		File f = new File(fileName);
		if (false == f.exists()) {
			Trace.error(fileName + " does not exist");
			return false;
		}
		else if (f.isDirectory()) {
			Trace.error(fileName + " is a directory");
			return false;
		}
		Collection<File> files = new ArrayList<File>();
		files.add(f);
		files = move(files, this.processingDirectory);
		boolean success = true;
		for (File file : files) {
			if (null == this.workItems) {
				this.workItems = new ArrayList<FileLoadWorkItem>();
			}
			FileLoadWorkItem w = new FileLoadWorkItem(file, m);
			this.workItems.add(w);
			w.run();
			success = w.isSuccessful();
		}
		return success;
	}
	
	/**
	 * A failure on one item is logged, and the remaining items are still completed.
	 */
	public void complete() {
		if (null != this.workItems) {
			for (FileLoadWorkItem w : this.workItems) {
				try {
					w.complete();
				}
				catch(Throwable e) {
					Trace.error("Failed to complete processing of file '" + w.file.getName() + "'.", e);
				}
			}
		}
	}
	
	/**
	 * A missing input directory is created with mkdir, so its parent must already exist. The names
	 * from File.list are resolved against the input directory to give full paths.
	 */
	private Collection<File> scan() throws Throwable {
		if (this.inputDirectory == null) {
			throw new Exception("Input directory is not configured");
		}
		if (false == this.inputDirectory.exists()) {
            Trace.debug(inputDirectory + " does not exist. Creating...");
            boolean created = this.inputDirectory.mkdir();
            if(!created){
                 throw new Exception("Input directory cannot be created: " + inputDirectory);
            }
		}
		Trace.debug("scanning " + this.inputDirectory + " for files...");
		Collection<File> files = new ArrayList<File>();
		for (String fileName : this.inputDirectory.list(this.filter)) {			
			files.add(new File(this.inputDirectory, fileName));			
		}
		return files;
	}
	
	/**
	 * A null or empty destination returns the input collection unchanged. The result of mkdir is
	 * ignored; if the directory cannot be created, the rename in moveFile fails and throws
	 * IOException. An exception partway through leaves the earlier files already moved.
	 */
	private Collection<File> move(Collection<File> files, File destDir) throws Throwable {
		if (null == destDir) {
			Trace.debug("Unable to move files. Destination directory has not been configured!");
			return files;
		}
		if (destDir.getPath().isEmpty()) {
			return files; //Configuration doesn't want processed files moved to a specific directory
		}
		if (false == destDir.exists()) {
			Trace.debug(destDir + " does not exist. Creating...");
			destDir.mkdir();
		}
		Trace.debug("Moving files to directory " + destDir);
		Collection<File> movedFiles = new ArrayList<File>();
		for (File file : files) {
			movedFiles.add(this.moveFile(file, destDir));
		}
		return movedFiles;
	}
	
	/**
	 * In DIR_SCAN, the original parent, modification time, length, hidden flag and canWrite value
	 * are read before the rename, while the file is still at its old location. On a name clash the
	 * name gets one random UUID prefix, for example "data.xml" becomes "<uuid>_data.xml", and
	 * there is no second check. complete() also uses this method.
	 */
	private File moveFile(File file, File destDir) throws Throwable {
		String name = file.getName();
        File destFile = (context.equals(FileProcessorContext.DIR_SCAN)) ? new DirectoryScannerFile(destDir, name, file.getParent(), String.valueOf(file.lastModified()), String.valueOf(file.length()), String.valueOf(file.isHidden()), String.valueOf(file.canWrite())) : new File(destDir, name);
		if (destFile.exists()) {
			name = UUID.randomUUID() + "_" + name;
			Trace.debug(destFile + " already exists, renaming: " + name);
			destFile = (context.equals(FileProcessorContext.DIR_SCAN)) ? new DirectoryScannerFile(destDir, name, file.getParent(), String.valueOf(file.lastModified()), String.valueOf(file.length()), String.valueOf(file.isHidden()), String.valueOf(file.canWrite())) : new File(destDir, name);
		}
		if (false == file.renameTo(destFile)) {
			throw new IOException("Failed to move file " + destFile.getAbsolutePath() + " to directory " + destDir);
		}
		return destFile;
	}
	
	/**
	 * Sorts only when a comparator is set and there are at least two files, and returns a new list
	 * in comparator order.
	 */
	private Collection<File> sort(Collection<File> files) throws Throwable {
		if (null != this.comparator && files.size() > 1) {
			Collection<File> sorted = new ArrayList<File>();
			for (File file : this.comparator.sort(files.toArray(new File[files.size()]))) {
				sorted.add(file);
			}
			files = sorted;
		}
		return files;
	}
	
	/**
	 * Returns right after queuing the files, without waiting for them. SEQUENTIAL uses one thread,
	 * so files run one at a time in sorted order; PARALLEL hands each file to the Service, which
	 * then controls concurrency and order.
	 */
	private void execute(Collection<File> files) {
		if (false == this.context.equals(FileProcessorContext.DIR_SCAN)) {
			return;
		}
		switch (ProcessingType.valueOf(this.processFiles)) {
		case PARALLEL: {
			for (File file : files) {
				Service.getInstance().addWorkItem(new DirectoryScannerWorkItem(file));
			}
			break;
		}
		case SEQUENTIAL: { 
			if (null == this.fileConsumer) {
				this.fileConsumer = Executors.newFixedThreadPool(1);
			}
			Trace.debug("Queuing files for processing...");
			for (File file : files) {
				fileConsumer.submit(new DirectoryScannerWorkItem(file));
			}
			Trace.debug("Files queued");
			break;
		}
		default: Trace.error("Invalid processing type: " + this.processFiles); break;
		}		
	}
	
	/**
	 * A File at the post-move location that keeps, as strings, the location and attributes the
	 * file had before the move. DirectoryScannerWorkItem.process reads them for the source path
	 * and the traffic monitor.
	 */
	private class DirectoryScannerFile extends File {
        public String origFileName;
        public String origFilePath;    
        public String origLastModified;
        public String origSize;
        public String origIsHidden;
        public String origReadOnly; 
        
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
	
	/**
	 * Per-file behaviour shared by both work item kinds. Subclass constructors set file, and
	 * methods here read the outer FileProcessor's settings.
	 */
	public abstract class FileProcessorWorkItem extends WorkItem {
		protected File file;
		
		/**
		 * DELETE ignores the result of delete. MOVE does nothing when completionDirectory is null
		 * or empty. For example, with prefix "done_" and suffix ".bak", "a.xml" ends as
		 * "done_a.xml.bak". NOTHING takes the default branch.
		 */
		protected void complete() throws Throwable {
			switch (CompletionType.valueOf(completionType)) {
			case DELETE: { file.delete(); break; }
			case MOVE: {
				if (null != completionDirectory && !completionDirectory.getPath().isEmpty()) {
					if (false == completionDirectory.exists()) {
						Trace.debug(completionDirectory + " does not exist. Creating...");
						completionDirectory.mkdir();
					}					
					File f = moveFile(file, completionDirectory);
					String fileName = f.getName();
					if (null != outputFilePrefix && !outputFilePrefix.isEmpty()) {
						fileName = outputFilePrefix + fileName;
					}
					if (null != outputFileSuffix && !outputFileSuffix.isEmpty()) {
						fileName = fileName + outputFileSuffix;
					}
					if (false == fileName.equals(f.getName())) {
						if (false == f.renameTo(new File(completionDirectory, fileName))) {
							throw new IOException("Failed to rename file " + f.getAbsolutePath() + " to " + fileName);
						}
					}
				}
				break;
			}
			default: break;
			}
		}
		
		/**
		 * HTTPMESSAGE parses MIME headers from the start of the file and closes that stream before
		 * the body is built; if no Content-Type is found, it falls back to Body.CT_TEXT_XML_UTF8.
		 * FROM_EXTENSION looks up "." plus the extension, for example ".csv" for "report.csv", and
		 * keeps the default when no MIME type is returned. CONTENT_TYPE uses the configured string
		 * as given.
		 */
		protected void createBody(Message message, Leg leg) throws Throwable {	
			ContentType ct = Body.CT_DEFAULT;		
			HeaderSet headers = null;
			switch (InputFileType.valueOf(inputFileProcessingType)) {
			case HTTPMESSAGE: {
				FileInputStream in = new FileInputStream(file);
				try {
					headers = new HeaderSet();
					headers.parseMIME(in);
				} finally {
					in.close();
				}
				ct = (ContentType)headers.getParsed(ContentType.parser);
				if (ct == null) {
					ct = Body.CT_TEXT_XML_UTF8;
				}
				break;
			}
			case FROM_EXTENSION: {
				String extension = FilenameUtils.getExtension(file.getName());
				extension = '.' + extension;
				Trace.debug("looking up mime type for the extension: " + extension);
				String mimeType = Service.getInstance().fileExtensionToMimeType(extension);
				if(mimeType != null){
					ct = new ContentType(ContentType.Authority.MIME, mimeType);
				}
				break;
			}
			case CONTENT_TYPE: {
				ct = new ContentType(ContentType.Authority.MIME, inputFileContentType);
				break;
			}
			default: break;
			}
			// In DIR_SCAN, each stream the body opens is wrapped so that its reads are recorded
			// against the correlation ID and leg, when a leg is given. correlationId is copied
			// into a final local so the anonymous class can capture it.
			if (context.equals(FileProcessorContext.DIR_SCAN)) {
				final CorrelationID correlationId = message.correlationId;
				message.put("content.body", Body.create(headers, ct, new FileContentSource(file) {
					@Override
					public InputStream getInputStream()
						throws IOException
					{
						if (null != leg) {
							return new TMRecordingInputStream(super.getInputStream(), correlationId, leg);
						}
						else {
							return super.getInputStream();
						}
					}
				}));
			}
			else {
				message.put("content.body", Body.create(headers, ct, new FileContentSource(file)));
			}
			// headers is non-null only in the HTTPMESSAGE case.
			if (null != headers) {
				message.put("http.headers", headers);
			}
		}
		
		/**
		 * Keeps the current file name. Because FileOutputStream is opened on this path, an
		 * existing response file with the same name is overwritten.
		 */
		protected File getResponseFile() {		
			return new File(responseDirectory, file.getName());
		}
		
		/* returns the written response file, or null when no response directory is configured */
		protected File writeResponseFile(Message m, Leg legSent) throws Throwable {
			if (null != responseDirectory && !responseDirectory.getPath().isEmpty()) {
				if (false == responseDirectory.exists()) {
					Trace.debug(responseDirectory + " does not exist. Creating...");
					responseDirectory.mkdir();
				}			
				File responseFile = getResponseFile();
				// The stream is closed in the finally block even if writing the body fails, which
				// can leave a partial response file behind.
				OutputStream fos = new FileOutputStream(responseFile);			
				Body b = (Body)m.get("content.body");
				try {
					b.write(fos, 4);
				} finally {
					fos.close();
				}
				return responseFile;
			}
			return null;
		}
	}
	
	/**
	 * Runs on the caller's thread and records failure in success instead of throwing; completion
	 * is left to FileProcessor.complete().
	 */
	public class FileLoadWorkItem extends FileProcessorWorkItem {
		private Message message;
		private boolean success = true;
		
		FileLoadWorkItem(File file, Message m) {
			this.file = file;
			this.message = m;
		}
		
		public boolean isSuccessful() {
			return this.success;
		}

		@Override
		public void run() {			
			try {
				this.createBody(this.message, null);				
				this.message.put("file.src.name", file.getName());
				this.message.put("file.src.path", file.getParent());	
				if (null != processingCircuit) {
					InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, processingCircuit), this.message);
				}
				writeResponseFile(this.message, null);
			} catch (Throwable t) {
				Trace.error("error processing file " + file, t);
				this.success = false;
			}
		}		
	}
	
	/**
	 * One item per file, each with its own traffic monitor.
	 */
	public class DirectoryScannerWorkItem extends FileProcessorWorkItem {		
		private DirectoryScannerTrafficMonitor dirScanTrafficMonitor = new DirectoryScannerTrafficMonitor();
		
		DirectoryScannerWorkItem(File file) {
			this.file = file;
		}
		
		/**
		 * A Disposer is pushed before processing and popped and disposed in finally, so the push
		 * and pop always pair up on executor or Service threads that get reused. Errors are logged
		 * and not rethrown.
		 */
		@Override
		public void run() {
			Trace.debug("processing file " + file);
			Disposer.pushForThread(new Disposer());
			try {
				this.process();
				Trace.info(file + " has been processed");
			} catch (Throwable t) {
				Trace.error("error processing file " + file, t);
			} finally {
				Disposer.popForThread().disposeAll();
			} 
		}
		
		/**
		 * auditSettings must be set before any item runs; "SYSTEM" uses the default CorrelationID.
		 * The inbound leg0 opens before the body is built, and the outbound leg1 opens only when a
		 * response file will be written. complete() runs only if every earlier step succeeded, so
		 * a failing file stays in the processing directory. In finally, leg1 closes before the
		 * message completes, and leg0 closes last.
		 */
		private void process() throws Throwable {
			Message m = null;
			Leg leg0 = null;
			Leg leg1 = null;
			try {			
				CorrelationID correlationId;
				if (auditSettings.getOpsSettingsUsage().equals("SYSTEM")) {
					correlationId = new CorrelationID(); // use SystemOpsSetting
				}
				else {
					correlationId = new CorrelationID(auditSettings);
				}
				m = new Message(correlationId, this);	
				if (Trace.isDebugEnabled()) {
					Trace.debug("DirectoryScanner message ID is: " + m.get("id"));	
				}
				if (null != m.correlationId) {
					leg0 = m.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, true);
				}			
				m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
				m.put( "File: Last Modified", String.valueOf(new Date(file.lastModified())) );
				m.put("File: Size", String.valueOf(file.length()) );
				// "Read Only" is the inverse of canWrite.
				m.put("File: Read Only", file.canWrite() ? String.valueOf( false ) : String.valueOf(true) );
				m.put( "File: Hidden", file.isHidden() ? String.valueOf(true) : String.valueOf(false) );
				this.createBody(m, leg0);				
				m.put("file.src.name", file.getName());
				m.put("message.uri", file.toURI());
				m.put("message.protocol.type", "file");
				// file is a DirectoryScannerFile only if moveFile produced it; with no processing
				// directory it is the plain File from scan, and its current parent is used
				// instead.
				if (file instanceof DirectoryScannerFile) { //check if original file name and path attributes has been set								
					final DirectoryScannerFile dirScanFile = (DirectoryScannerFile)file;
					m.put("file.src.path", dirScanFile.origFilePath); // put the original file path in the message
					m.put("message.source", dirScanFile.origFilePath);
					dirScanTrafficMonitor.onInFile(m, dirScanFile.origFileName, dirScanFile.origFilePath, dirScanFile.origLastModified, dirScanFile.origSize, dirScanFile.origIsHidden, dirScanFile.origReadOnly, leg0);
				}
				else {
					m.put("file.src.path", file.getParent());
					m.put("message.source", file.getParent());
					dirScanTrafficMonitor.onInFile(m, file.getName(), file.getParent(), String.valueOf(file.lastModified()), String.valueOf(file.length()), String.valueOf(file.isHidden()), String.valueOf(file.canWrite()), leg0);
				}
				if (null != processingCircuit) {
					InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, processingCircuit), m);
				}		        		
				// If writing fails, the monitor records the error and the exception is rethrown,
				// so complete() is skipped.
				if ((null != responseDirectory) && !responseDirectory.getPath().isEmpty()) {
					try {
						leg1 = m.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, false);
						final File responseFile = writeResponseFile(m, leg1);
						dirScanTrafficMonitor.onResultFile(leg1, responseFile);
					} catch (Throwable t) {
						dirScanTrafficMonitor.onErrorResultFile(leg1, t);
						throw t;
					}			
				}
				complete();
			} finally {
				if (null != m) {
					m.put("message.metrics.transaction", this);
					if (null != leg1) { 
						m.correlationId.closeLeg(leg1); 
					}
					m.complete();
					dirScanTrafficMonitor.onCircuitPath(m);
					if (null != leg0) {
						m.correlationId.closeLeg(leg0);
					}
				}
			}
		}
		
		/**
		 * This method does not check for a null or empty responseDirectory itself; it relies on
		 * the check made before it is called in process. The body is written through an
		 * EventStream so the bytes are recorded as "sent" on legSent, and the stream is flushed
		 * before fos is closed.
		 */
		@Override
		protected File writeResponseFile(Message m, Leg legSent) throws Throwable {
			if (false == responseDirectory.exists()) {
				Trace.debug(responseDirectory + " does not exist. Creating...");
				responseDirectory.mkdir();
			}			
			File responseFile = getResponseFile();
			OutputStream fos = new FileOutputStream(responseFile);
			EventStream eventStream = new EventStream(m.correlationId, "sent", legSent, fos);
			Body b = (Body)m.get("content.body");
			try {
				b.write(eventStream, 4);
				eventStream.flush();
			} finally {
				fos.close();
			}
			return responseFile;
		}
	}
	
	/**
	 * Takes a comma-separated list whose entries are trimmed; an empty string accepts every file.
	 */
	public class FileExtensionFilter implements FilenameFilter {
    	private Collection<String> extensions;
    	
    	public FileExtensionFilter(String extension) {
    		final String[] extensions = !extension.isEmpty() ? extension.split(",") : new String[0];    		
    		this.extensions = new ArrayList<String>(extensions.length);
    		for (String ext : extensions) {
    			this.extensions.add(ext.trim());
    		} 
    	}
    	
    	public boolean accept(File dir, String name) {
    		if (this.extensions.size() == 0) { return true; }
    		// This is an exact, case-sensitive membership test against whatever
    		// FileUtil.getExtension returns for the name.
    		return this.extensions.contains(FileUtil.getExtension(name));
    	}
    }
	
	/**
	 * Accepts names that match an entry exactly, or that match, case-sensitively, an entry
	 * containing * or ?. For example, "in_*.xml" accepts "in_01.xml" but not "IN_01.xml". An empty
	 * configuration string accepts every name.
	 */
	public class FileNameFilter implements FilenameFilter {
    	private Collection<String> names;
    	
    	public FileNameFilter(String fileName) {
    		final String[] names = !fileName.isEmpty() ? fileName.split(",") : new String[0];    		
    		this.names = new ArrayList<String>(names.length);
    		for (String name : names) {
    			this.names.add(name.trim());
    		} 
    	}
    	
    	public boolean accept(File dir, String name) {
    		if (this.names.size() == 0) { return true; }
    		if (false == this.names.contains(name)) {
    			for (String n : this.names) {
    				if (isWildcard(n) && FilenameUtils.wildcardMatch(name, n, IOCase.SENSITIVE)) {
    					return true;
    				}
    			}
    			return false;
    		}
    		return true;
    	}
    	
    	private boolean isWildcard(String s) {
    		return (s.contains("*") || s.contains("?"));
    	}
    }
}
