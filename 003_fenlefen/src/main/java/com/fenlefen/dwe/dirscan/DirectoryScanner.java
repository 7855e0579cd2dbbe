/*
 * Watches an input directory for files matching a glob pattern, runs each through the configured
 * top circuit and writes the resulting body to an output directory. A daemon poller wakes every
 * pollRateMs, or when configure or unload notify this object's monitor, and lists the input
 * directory. Each match is moved into the work directory, taking it out of later listings, and
 * queued on the service as a FileScannerItem. Its worker builds the message, runs the circuit,
 * writes the output file and deletes the work file or moves it to the complete directory, while a
 * traffic monitor records inbound and outbound legs.
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.util.GlobFilter;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.FileContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
import com.fenlefen.system.TMRecordingInputStream;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.VariantObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Directory scanner transport module for DWE.
 */
public class DirectoryScanner extends TransportModule {

	private Circuit topCircuit;
	/**
	 * completeDir is null when none is configured; processed work files are then deleted instead
	 * of moved.
	 */
	private File inDir, outDir, completeDir, workDir;
	private String inPattern, outPrefix, outSuffix;
	private int pollRateMs;
	private Thread pollerThread;
	private boolean stop;
	/**
	 * Null when no pattern is configured, in which case File.list accepts every name in inDir.
	 */
	private GlobFilter nameFilter;
    	private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();
    	private DirectoryScannerTrafficMonitor dirScanTrafficMonitor = new DirectoryScannerTrafficMonitor();
	

	/**
	 * One queued file. The string fields describe the file as it was before the move into workDir
	 * and go unchanged to the traffic monitor; file is the moved copy in workDir that the message
	 * reads.
	 */
	private class FileScannerItem extends WorkItem {
		private String oldFileName, oldFilePath, lastModified, fileSize, isHidden, readOnly;
		private File file;

		FileScannerItem(String oldFileName, String oldFilePath, String lastModified, String fileSize, String isHidden, String readOnly, File file) {
			this.oldFileName = oldFileName;
			this.oldFilePath = oldFilePath;
			this.lastModified = lastModified;
			this.fileSize = fileSize;
			this.isHidden = isHidden;
			this.readOnly = readOnly;
			this.file = file;
		}

		@Override
		public void run() {
			Trace.info("daemon processing work item for file "+file); 
			// A Disposer is pushed for this thread so anything registered during processing is
			// disposed in finally, even when processing throws.
			Disposer.pushForThread(new Disposer());

			try {
				runUnsafe();
				Trace.info("file "+file+" processed");
			} catch (IOException ioe) {
				Trace.error("error processing file "+file, ioe);
			} finally {
				Disposer.popForThread().disposeAll();
			}
		}
		
		
		/**
		 * Only IOException is caught: it is reported to the traffic monitor as an error result,
		 * rethrown wrapped and logged by run. Other exceptions pass through both.
		 */
		private void runUnsafe()
				throws IOException {
			Message fenlefenMessage = null;
			VariantObject o = null;
			try {
				String name = file.getName();
				String extension = FilenameUtils.getExtension(name);                      
				// getExtension returns an empty string for a name without a dot, so such a file is
				// looked up as "."; report.xml is looked up as ".xml". With no mapping the default
				// body content type is used.
				extension = "." + extension;
				Trace.debug("looking up mime type for the extension: " + extension);
				String mimeType = Service.getInstance().fileExtensionToMimeType(extension);
				Trace.debug("process file "+name+" with mimetype "+mimeType);
				
				ContentType ct = Body.CT_DEFAULT;
				if (mimeType != null)
					ct = new ContentType(ContentType.Authority.MIME, mimeType);
				
				CorrelationID correlationId;
				// SYSTEM usage gives a correlation id from the default constructor; any other
				// setting builds it from this transport's audit settings.
				if (DirectoryScanner.this.getAuditSettings().getOpsSettingsUsage().equals("SYSTEM"))
					correlationId = new CorrelationID();
				else
					correlationId = new CorrelationID(DirectoryScanner.this.getAuditSettings());
				
		    	fenlefenMessage = new Message(correlationId, this);
		    	
		    	// The inbound leg is opened only when a correlation id exists; its number tags the
		    	// bytes recorded while the body is read.
		    	if (fenlefenMessage.correlationId != null)
	                	o = fenlefenMessage.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, true);
	                final int leg = DirectoryScannerTrafficMonitor.getLeg(o);
	    	 
		    	Trace.debug("DirectoryScanner message ID is: " + fenlefenMessage.get("id"));
		    	
		    	fenlefenMessage.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
		    	fenlefenMessage.put("File: Last Modified", String.valueOf(new Date(file.lastModified())));
		    	fenlefenMessage.put("File: Size", String.valueOf(file.length()));
		    	// These values come from the moved work file, whereas the constructor fields
		    	// describe the original; Last Modified here is a Date string, not milliseconds.
		    	fenlefenMessage.put("File: Read Only", file.canWrite() ? String.valueOf(false) : String.valueOf(true));
		    	fenlefenMessage.put("File: Hidden", file.isHidden() ? (String.valueOf(true)) : (String.valueOf(false)));
		    	// Every read of the body goes through TMRecordingInputStream, which records the
		    	// bytes against the correlation id and inbound leg.
		    	fenlefenMessage.put("content.body", Body.create(null, ct, new FileContentSource(file) {
	                	 @Override
	                	 public InputStream getInputStream()
		                    throws IOException
	                	 {
	                	            return new TMRecordingInputStream(super.getInputStream(), correlationId, leg);
	                	 }
		    	}));
		        fenlefenMessage.put("file.src.name", name);
		        fenlefenMessage.put("file.src.path", file.getParent());
		        
		        URI fileURI = file.toURI();
		        fenlefenMessage.put("message.uri", fileURI);
		        fenlefenMessage.put("message.source", file.getParent());
		        fenlefenMessage.put("message.protocol.type", "file");
		        dirScanTrafficMonitor.onInFile(fenlefenMessage, oldFileName, oldFilePath, lastModified, fileSize, isHidden, readOnly, o, leg);
			        
			    // A second, outbound leg tags the bytes written to the output file through the
			    // EventStream.
			    o = fenlefenMessage.correlationId.newLeg(DirectoryScannerTrafficMonitor.DirScanProtocolEvent.instance, false);
		        final int legSent = DirectoryScannerTrafficMonitor.getLeg(o);
		        
			    File outFile = null;
		        
				try {
					InvocationEngine.processMessage(topCircuit, fenlefenMessage, lastChanceHandler, this);

			        // The name is the work file's, which may carry a UUID prefix from processFile;
			        // for a.xml with prefix out_ and suffix .res the output is out_a.xml.res.
			        outFile = new File(outDir, outPrefix+name+outSuffix);
			        
			        OutputStream fos = new FileOutputStream(outFile);
			        try {
					EventStream eventStream = new EventStream(correlationId, "sent", legSent, fos);
			        // The body written is whatever content.body holds after the circuit ran; the
			        // stream is closed in finally even if writing fails.
			        Body b = (Body)fenlefenMessage.get("content.body");
			        b.write(eventStream, 4);
			        } finally {
			        fos.close();
			        }
			        
					// A failed delete or move is only logged, so the work file stays in workDir
					// while the output file remains written.
					if (completeDir == null) {
						if (!file.delete())
							Trace.error("cannot delete work file " + file);
					} else {
						if (file.renameTo(new File(completeDir, name)))
							Trace.debug("renamed file from tempDir to completedDir");
						else
							Trace.error("cannot move work file " + file + " to " + completeDir);
					}
			        
			        dirScanTrafficMonitor.onResultFile(fenlefenMessage, o, legSent, outFile);
				} finally {
					// The metrics transaction is stored even when processing throws, but complete
					// and onCircuitPath run only on success.
					fenlefenMessage.put("message.metrics.transaction", this);
				}
			        
				fenlefenMessage.complete();
		        
		        dirScanTrafficMonitor.onCircuitPath(fenlefenMessage);
				
			} catch (IOException e) {
				dirScanTrafficMonitor.onErrorResultFile(fenlefenMessage.correlationId, o, DirectoryScannerTrafficMonitor.getLeg(o), e);
				throw new IOException(e);
			}
		}
    }

	/**
	 * Captures the original file's attributes, then moves it into workDir before queueing; once
	 * moved it is no longer listed in inDir, so a later scan cannot queue it again while a worker
	 * still holds it. If workDir already has that name, a random UUID is prefixed, e.g. a.xml
	 * becomes <uuid>a.xml, and the prefixed name is used from then on. A failed rename throws,
	 * leaving the file in inDir for the next scan.
	 */
	private void processFile(File dir, String name)
		throws IOException
	{
		File oldFile = new File(dir, name);
		
		String lastModified = String.valueOf(oldFile.lastModified());
		String fileSize = String.valueOf(oldFile.length());
		String isHidden = String.valueOf(oldFile.isHidden());
		String readOnly = String.valueOf(!oldFile.canWrite());
		
		File processingFile = new File(workDir, name);
		if (processingFile.exists())
		{
			name = UUID.randomUUID() + name;
			Trace.debug("The file " + processingFile + " already exists, creating unique file name: " + name);
			processingFile = new File(workDir, name);
		}
		if (!oldFile.renameTo(processingFile))
			throw new IOException("cannot move file " + processingFile.getAbsolutePath() + " to working directory");
		
		Trace.info("passing off file '" + processingFile + "' to service thread");
		Service.getInstance().addWorkItem(new FileScannerItem(name, dir.getAbsolutePath(), lastModified, fileSize, isHidden, readOnly, processingFile));

		
	}

	/**
	 * Runs on the poller thread and only queues work; returns early when inDir is null, missing or
	 * cannot be listed.
	 */
	private void scanDir()
	{
		Trace.debug("scanning "+inDir+" for files matching "+inPattern);

		// check that the input directory is configured
		if (inDir == null || !inDir.exists()){
			Trace.error("directory for scanning is not configured: " + inDir);
			return;
		}

		String[] names = inDir.list(nameFilter);
		if (names == null) {
			Trace.error("directory for scanning cannot be listed: " + inDir);
			return;
		}

		for (String name : names)  {
			try {
				// An IOException for one file is logged and the loop goes on to the next name.
				processFile(inDir, name);
			} catch (IOException fnf) {
				Trace.error("Cannot process file "+name+" in "+inDir, fnf);
			}
		}
	}

    /**
     * Each pass waits up to pollRateMs or until notified, skips while inDir is null and brackets
     * scanDir with active and inactive; stop is checked after waking, so unload ends the thread at
     * its next wake-up.
     */
    private void poll() {
		
		Trace.info("running directory scanner poll thread: poll rate "+pollRateMs);
		    
	     while (true) {
	         synchronized(this) {
	             ThreadUtil.waitNoInterrupt(this, pollRateMs);
	             if (inDir == null)  {
	                 continue;
	             }
	         }
	         
	         // mark the service active while scanning
	         Service.getInstance().active();
	         
	         try {
	             if (stop) {
	                 Trace.info("stopping directory scanner poll thread ");
	                 return;
	             }
	             scanDir();
	         } finally {
	             Service.getInstance().inactive();
	         }
	     }
	}
	
	@Override
	public void load(LoadableModule parent, String name) {

        // Daemon thread, so it does not keep the JVM alive; scanning starts only after the first
        // wait or a notify.
        pollerThread = new Thread() {
            @Override
            public void run() {
                poll();
            }
        };
        pollerThread.setDaemon(true);
        pollerThread.start();
	}

	@Override
	public void unload() {
		// Wakes a waiting poller, which then sees stop and returns.
		synchronized (this) {
			stop = true;
			notify();
		}
	}

	@Override
	public void configure(SolutionPack pack, Entity obj) throws EntityStoreException {
		super.configure(pack, obj);

		// nameFilter is built only for a non-empty pattern, and completeDir only for a non-empty
		// name.
		topCircuit = pack.cache.getCircuit(obj.getReferenceValue("filterCircuit"));
		outDir = new File(obj.getStringValue("outDir"));
		inDir = new File(obj.getStringValue("inDir"));
		inPattern = obj.getStringValue("inPattern");
		if (inPattern != null && inPattern.length() > 0) {
			nameFilter = new GlobFilter(Pattern.compile(inPattern));
		}
		workDir = new File(obj.getStringValue("workDir"));
		String completeDirName = obj.getStringValue("completeDir");
		completeDir = (completeDirName != null && completeDirName.length() > 0) ? new File(completeDirName) : null;
		outPrefix = obj.getStringValue("outPrefix");
		outSuffix = obj.getStringValue("outSuffix");
		pollRateMs = obj.getIntegerValue("pollRateMs");

		// Wakes the poller so the next scan uses these settings at once instead of after the rest
		// of pollRateMs.
		synchronized (this) {
			notify();
		}
	}

}
