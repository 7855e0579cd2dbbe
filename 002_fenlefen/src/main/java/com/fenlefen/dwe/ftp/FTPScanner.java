/*
 * Polls a remote FTP, FTPS or SFTP directory on a background daemon thread and runs each matching
 * regular file through a configured circuit as a message whose body streams the file's content.
 * configure reads the settings from an entity and then starts the poller thread or wakes it; poll
 * waits pollRateMs between scans, and scanFTP lists the directory over one session. In
 * multi-session mode each file goes to a work item that opens its own session, fetches and
 * processes the file, then deletes or moves it; otherwise the listing session does all of this
 * inline. The scanner and the work items share queuedFiles, so a file is not queued twice while
 * its work item is pending.
 */
package com.fenlefen.dwe.ftp;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.fileservice.client.FTPSSessionFactory;
import com.fenlefen.fileservice.client.FTPSessionFactory;
import com.fenlefen.fileservice.client.SFTPSessionFactory;
import com.fenlefen.fileservice.client.Session;
import com.fenlefen.fileservice.client.SesssionFactory;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;

public class FTPScanner implements LoadableModule {
        /**
         * Stays null until configure picks a factory by connection type; the poller skips scans
         * while host is still null, so it is never used before that.
         */
        SesssionFactory sessionFactory = null;
	String host;
	/**
	 * Overwritten by the configured port whenever the scanner is enabled.
	 */
	int port = 22;
	String user;
	String pass;
	String directory;
        Session.FTPConnectionType connectionType;
        boolean passive = false;
        Session.FileType fileType;
	private String scannerName;
	private Selector<Pattern> regularExpr;
	/**
	 * What to do with a file on the server once its message has been processed: leave it, remove
	 * it, or rename it into a directory.
	 */
	enum PolicySuccessFail { FTP_DO_NOTHING, FTP_DELETE_FILE, FTP_MOVE_FILE }
	
	private PolicySuccessFail onPolicySuccess;
	private String onPolicySuccessMoveDir;
	private PolicySuccessFail onPolicyFailure;
	private String onPolicyFailureMoveDir;
	private Circuit topCircuit;
	private int pollRateMs;
	private int maxFiles;
	/**
	 * When false, maxFiles is ignored and a scan handles every matching file in the listing.
	 */
	private boolean limitFiles = false;
	private Thread pollerThread;
	/**
	 * Set only by stop() and never cleared; the poller reads it after each wait and then exits for
	 * good.
	 */
	private boolean stop = false;
	private boolean multiSession = true;
	/**
	 * Names of the files whose work item is queued or running, so a later scan does not queue them
	 * again.
	 */
	private final Set<String> queuedFiles = Collections.synchronizedSet(new HashSet<String>());
	
    /**
     * Passed into every InvocationContext built by processFileDispose as the fault processor for
     * that message.
     */
    private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();
    
    /**
     * One server connection. The constructor connects, so an instance only exists with a connected
     * session, and its owner must call cleanup in a finally block.
     */
    private class FileSession {
    	Session session;
    	
    	FileSession() throws IOException {
    		connect();
    	}
    	
	/**
	 * Throws instead of returning null, so callers cannot act on a connection that failed to
	 * reopen.
	 */
	public Session getFtpSession() throws IOException {
    		if(session == null)
    			throw new IOException("no connection to FTP server");
    		return session;
    	}
	
	/**
	 * If setup fails after the factory has connected, for example when the directory change is
	 * refused, cleanup runs before the exception is rethrown so the half-configured session is not
	 * left open.
	 */
	private void connect() throws IOException {
    		session= sessionFactory.connect(host, port, 
                    user, pass); 
    		try {
                    session.setFileType(fileType);

                    // Passive or active mode is set only when the session reports that it supports
                    // it; otherwise the passive flag is ignored.
                    if (session.supportsPassiveMode()) {
                        if (passive) {
                            session.setPassiveMode();
                        } else {
                            session.setActiveMode();
                        }
                    }

                    if(directory != null && !directory.isEmpty()) {
                            if(!session.changeWorkingDirectory(directory)) {
                                throw new IOException("FTP Poller '" + scannerName + "' - failed to set directory to " + directory);
                            }
                    }
    		} catch(IOException ex) {
    			cleanup();
    			throw ex;
    		}
    	}
    	
    	/**
    	 * Logout and close each have their own try, so a failed logout still leads to a close;
    	 * errors are traced at debug level and never thrown. The session field is not cleared
    	 * here.
    	 */
    	public void cleanup() {
    		if(session == null)
    			return;
    		try {
    			Trace.debug("session logout");
    			session.logout();
    		} catch(Throwable ex) {
                        Trace.debug("session logout error", ex);
    		}
    		try {
                    Trace.debug("close session");
                    session.close();
    		} catch(Throwable ex) {
    			Trace.debug("error closing session", ex);
    		}
    	}

    	/**
    	 * FTP_DO_NOTHING has no case and does nothing. A move first calls mkdir on the target
    	 * directory, then renames to moveDir + separator + name; with moveDir "done" and file
    	 * "a.xml" on a '/' platform the target is "done/a.xml".
    	 */
    	private void postProcessFile(PolicySuccessFail action, String fileName, String moveDir) throws IOException {
                switch (action) {
                    case FTP_DELETE_FILE:
                            session.remove(fileName);
                    break;
                    case FTP_MOVE_FILE:
                            session.mkdir(moveDir);
                            session.rename(fileName, moveDir + File.separator + fileName);
                    break;
                }
    	}
    	
    	/**
    	 * Clearing the field before connect means that if the factory throws, getFtpSession
    	 * reports no connection instead of handing out the closed session. The action is retried
    	 * only once; a second failure propagates.
    	 */
    	private void reconnectAndPostProcess(PolicySuccessFail action, String fileName, String moveDir) throws IOException {
    		cleanup();
    		session = null;
    		Trace.debug("reconnecting to FTP server " + host + ":" + port);
    		connect();
    		postProcessFile(action, fileName, moveDir);
    	}
    	
    	/**
    	 * Closed-connection, SSL and socket errors each lead to one reconnect and retry. Any other
    	 * IOException propagates unchanged. The specific catches must stay ahead of the
    	 * IOException catch because all three are IOException subclasses.
    	 */
    	private void attemptToPostProcess(PolicySuccessFail action, String fileName, String moveDir) throws IOException {
            try {
                postProcessFile(action, fileName, moveDir);
            } catch(FTPConnectionClosedException ex) {
            	Trace.debug("connection error: ", ex);
            	reconnectAndPostProcess(action, fileName, moveDir);
            } catch(SSLException ex) {
            	Trace.debug("unexpected error: ", ex);
            	reconnectAndPostProcess(action, fileName, moveDir);
            } catch(SocketException ex) {
	            Trace.debug("unexpected error: ", ex);
	            reconnectAndPostProcess(action, fileName, moveDir);
            } catch(IOException ex) {
                throw ex;
            }
    	}
    	
    	/**
    	 * Any status other than 2 takes the failure settings. Failures are traced and swallowed,
    	 * so a file that cannot be deleted or moved does not stop the caller, and it may be picked
    	 * up again by a later scan.
    	 */
    	public void doAfterPolicyComplete(int status, String fileName) {
    		// a status of 2 selects the policy-success handling
    		PolicySuccessFail action = status == 2 ? onPolicySuccess : onPolicyFailure;
    		String moveDir = status == 2 ? onPolicySuccessMoveDir : onPolicyFailureMoveDir;

                switch (action) {
                    case FTP_DELETE_FILE:
                        try {
                            attemptToPostProcess(action, fileName, moveDir);
                        } catch (IOException ioe) {
                            Trace.error("FTP Poller '" + scannerName + "' - Unable to delete file " + fileName, ioe);
                        }
                    break;
                    case FTP_MOVE_FILE:
                        try {
                            attemptToPostProcess(action, fileName, moveDir);
                        } catch (IOException ex) {
                            Trace.error("FTP Poller '" + scannerName + "' - Unable to move file " + fileName + " to " + moveDir + File.separator + fileName, ex);
                        }
                    break;
                }
    	}
    }
    
    /**
     * Queued by scanFTP in multi-session mode; each item fetches and post-processes one file over
     * its own connection.
     */
    private class FileScannerItem extends WorkItem {
        String fileName;

        FileScannerItem(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            Trace.debug("FTP Poller '" + scannerName + "' - daemon processing work item for file " + this.fileName);
            
            try {
            	FileSession fsession = new FileSession();
            	try {
                    Session session = fsession.getFtpSession();
                    // The stream from get becomes the message body and is read while processFile
                    // runs; post-processing starts only after processFile returns.
                    InputStream in = session.get(fileName);
                    
                    int status = processFile(fileName, in);
                    Trace.info("FTP Poller '" + scannerName + "' - file " + this.fileName + " processed");
                    fsession.doAfterPolicyComplete(status, fileName);
            	} finally {
            		fsession.cleanup();
            	}
            } catch(IOException e) {
                Trace.error("FTP Poller '" + scannerName + "' - error processing file " + fileName, e);
            } finally {
                queuedFiles.remove(fileName);
            }
        }
    }
    
    /**
     * Pushes a per-thread Disposer scope and always pops it and disposes everything registered in
     * it, even when processing throws.
     */
    public int processFile(String fileName, InputStream in) throws IOException {
        Disposer.pushForThread();
    	try {
    		return processFileDispose(fileName, in);
    	} finally {
    		Disposer.popForThread().disposeAll();
    	}
    }

    private int processFileDispose(String fileName, InputStream in) throws IOException {
            // For "order.xml" the lookup key is ".xml". A name without an extension gives the key
            // "." and usually no MIME type, which leaves Body.CT_DEFAULT.
            String extension = FilenameUtils.getExtension(fileName);
            extension = "." + extension;
            Trace.debug("FTP Poller '" + scannerName + "' - looking up mime type for the extension: " + extension);
            String mimeType =  Service.getInstance().fileExtensionToMimeType(extension);
            ContentType ct = Body.CT_DEFAULT;
            if (mimeType != null && mimeType.length() > 0) {
                ct = new ContentType(ContentType.Authority.MIME, mimeType);
            }
            // The message carries the file content plus its name, origin and protocol as
            // properties that the circuit can read.
            Message m = new Message(new CorrelationID(null), this);
            Trace.debug("FTP Poller '" + scannerName + "' - message ID is: " + m.get("id"));
            m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
            HeaderSet headers = new HeaderSet();
            headers.addHeader("Content-Type", ct);
            m.put("content.body", Body.create(headers, ct, new InputStreamContentSource(in)));
            m.put("message.uri", fileName);
            m.put("file.src.name", fileName);
            m.put("ftp.file.name", fileName);
            m.put("ftp.host", host);
            m.put("ftp.port", Integer.toString(port));
            m.put("ftp.user", user);
            // With host "h", port 21, directory "in" and file "a.xml" on a '/' platform, source is
            // "h:21in" and path is "in/a.xml". With no directory, path is just the file name.
            String source = host + ":" + port;
            String path = fileName;
            if (directory != null) { 
                source += directory;
                path = directory + File.separator + fileName;
            }
            m.put("file.src.path", path);
            m.put("message.source", source);
            // The enum name in lower case, for example "sftp".
            m.put("message.protocol.type", connectionType.toString().toLowerCase());
            int status;

            try {
                // The status returned here picks the success or failure action in
                // doAfterPolicyComplete. The metrics property is set even when processing throws,
                // but complete() runs only on a normal return.
                status = InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, topCircuit), m);
            } finally {
            	m.put("message.metrics.transaction", this);
            }
            m.complete();
            return status;
    }

    /**
     * Opens one session for the listing and always cleans it up, whether the loop finishes or
     * throws.
     */
    private void scanFTP() throws SocketException, IOException {
        Trace.debug("FTP Poller '" + scannerName + "' - scanning " + host + " for files matching " + regularExpr);
        FileSession fsession = new FileSession();
        try {
        	FTPFile[] files;
            files = fsession.getFtpSession().list();
            int processedFiles = 0;
            // processedFiles counts only files that passed the filter and were queued or
            // processed. With limitFiles true, maxFiles 2 and the listing [dir, a, b, c], all
            // matching, a and b are handled and the loop ends before c.
            for(int i = 0; i < files.length && (!limitFiles || processedFiles < maxFiles); i++) {
            	if(files[i].isFile()) {
            		boolean process = true;
            		if(regularExpr != null) {
            			// The selector is resolved against an empty dictionary on every scan, and
            			// find() matches anywhere in the name, so the pattern "xml" accepts both
            			// "order.xml" and "xml_in.txt".
            			process = regularExpr.substitute(Dictionary.empty).matcher(
            					files[i].getName()).find();
            		}
            		Trace.debug("FTP Poller '" + scannerName + "' - the file " + files[i].getName() + " " + "passed filter? " + process);
            		if(process) {
                            // In multi-session mode each file becomes a work item with its own
                            // connection, and this session only lists; a file whose work item has not
                            // finished yet is skipped. Otherwise files are fetched and post-processed
                            // one by one on this session.
                            if (multiSession) {
                                // add returns false when the name is already present, meaning a
                                // work item for it is still pending. Such files do not count
                                // toward maxFiles.
                                if (!queuedFiles.add(files[i].getName()))
                                    continue;
                                Service.getInstance().addWorkItem(new FileScannerItem(files[i].getName()));
                            } else {
                                // In inline mode, an exception from get or processFile ends the
                                // whole scan and is reported by poll.
                                InputStream in = fsession.getFtpSession().get(files[i].getName());
                                int status = processFile(files[i].getName(), in);
                                fsession.doAfterPolicyComplete(status, files[i].getName());
                            }
                            processedFiles++;
            		}
            	}  else {
                    Trace.debug("FTP Poller '" + scannerName + "' - only processing files, ignoring " + files[i].getName());
            	}
            }
        } finally {
        	fsession.cleanup();
        }
    }

    /**
     * Each cycle waits first, so the first scan happens one pollRateMs after the thread starts
     * unless start() or stop() calls notify sooner. Scan errors are traced and the loop keeps
     * going.
     */
    private void poll() {
        Trace.info("FTP Poller '" + scannerName + "' - running poll thread: poll rate " + pollRateMs);
        while(true) {
            synchronized(this) {
                ThreadUtil.waitNoInterrupt(this, pollRateMs);
            }
            if(stop) {
                Trace.info("FTP Poller '" + scannerName + "' - stopping poll thread");
                return;
            }
            // Skips scanning until an enabled configuration has set a host.
            if(host == null)
                continue;
            // active and inactive bracket each scan, and the finally clause keeps them paired when
            // a scan fails.
            Service.getInstance().active();
            try {
                scanFTP();
            } catch(SocketException e) {
                Trace.error("FTP Poller '" + scannerName
                       + "' - socket error occurred while polling " + this.connectionType.toString() + " host '" + host
                       + "', on port '" + Integer.toString(port) + "', user '" + user
                       + "'. ",e);
            } catch (IOException e) { 
                Trace.error("FTP Poller '" + scannerName
                        + "' - IO error occurred while polling " + this.connectionType.toString() + " host '" + host
                        + "', on port '" + Integer.toString(port) + "', user '" + user
                        + "'. ",e);                
            } finally {
                Service.getInstance().inactive();
            }
        }
    }

    @Override
    public void load(LoadableModule parent, String name) {}

    @Override
    public void unload() {
    	// Ends polling by setting the stop flag. Work items that are already queued are not
    	// affected.
    	stop();
    }

    /**
     * The first call creates the daemon poller thread, so it does not keep the JVM alive. Later
     * calls wake the waiting poller so that a scan with the new settings runs without waiting out
     * the rest of pollRateMs.
     */
    private void start() {
    	if(null == pollerThread) {
            pollerThread = new Thread() {
                public void run() {
                        poll();
                }
            };
            pollerThread.setDaemon(true);
            pollerThread.start();
    	} else {
            synchronized(this) {
                notify();
            }
    	}
    }
	
    /**
     * Setting the flag and calling notify under the same monitor the poller waits on wakes it at
     * once, so it exits without finishing its wait.
     */
    private void stop() {
        synchronized(this) {
            stop = true;
            notify();
        }
    }
	
    /**
     * Fields are written while holding this object's monitor. A disabled entity leaves all earlier
     * values in place, but start() still runs, so on first use the thread starts and stays idle
     * while host is null.
     */
    public void configure(ConfigContext pack, Entity entity) throws EntityStoreException {
        synchronized(this) {
            scannerName = entity.getStringValue("name");
            if (entity.getBooleanValue("enabled")) {
                Trace.debug("FTP Poller '" + scannerName + "' is enabled");
            	multiSession = entity.getBooleanValue("multiSession");
                topCircuit = pack.getCircuit(entity.getReferenceValue("filterCircuit"));
                // Enum valueOf throws IllegalArgumentException if the stored name does not match a
                // constant.
                this.connectionType = Session.FTPConnectionType.valueOf(entity.getStringValue("connectionType"));
                switch (this.connectionType) {
                    case FTP:
                        sessionFactory = new FTPSessionFactory();
                        this.passive = entity.getBooleanValue("passive");
                        this.fileType = Session.FileType.valueOf(entity.getStringValue("fileType"));
                    break;

                    case FTPS:
                        sessionFactory = new FTPSSessionFactory();
                        this.passive = entity.getBooleanValue("ftpsPassive");
                        this.fileType = Session.FileType.valueOf(entity.getStringValue("ftpsFileType"));
                    break;

                    // SFTP sets neither passive nor fileType, so both keep their earlier values,
                    // which start as false and null.
                    case SFTP:
                        sessionFactory = new SFTPSessionFactory();
                    break;
                }
                PasswordCipher cipher = pack.getCipher();
                // The chosen factory reads its own protocol-specific settings from the same
                // entity.
                sessionFactory.configure(pack, entity);
                host = entity.getStringValue("host");
                port = entity.getIntegerValue("port");
                user = entity.getStringValue("username");
                try {
                    // A decryption failure becomes EntityStoreException; the fields after this
                    // point keep their old values and start() is not reached.
                    pass = new String(cipher.decrypt(entity.getEncryptedValue("password")));
                } catch (GeneralSecurityException e) {
                    throw new EntityStoreException("FTP Poller '" + scannerName + "' - cannot decrypt FTP password", e);
                }
                directory = entity.getStringValue("directory");
                // An empty directory is treated as none, so connect stays in the login directory
                // and message paths use the bare file name.
                if(directory != null && directory.equals("")) 
                    directory = null;
                String inPattern = entity.getStringValue("inPattern");
                // An empty or missing pattern leaves regularExpr null, and every regular file in
                // the listing passes the filter.
                regularExpr = (inPattern != null && inPattern.length() > 0) ? new Selector<Pattern>(inPattern, Pattern.class) : null;
                onPolicySuccess = FTPScanner.PolicySuccessFail.valueOf(entity.getStringValue("onPolicySuccess"));
                onPolicySuccessMoveDir = entity.getStringValue("policySuccessMoveDir");
                onPolicyFailure = FTPScanner.PolicySuccessFail.valueOf(entity.getStringValue("onPolicyFailure"));
                onPolicyFailureMoveDir = entity.getStringValue("policyFailureMoveDir");
                pollRateMs = entity.getIntegerValue("pollRateMs");
                limitFiles = entity.getBooleanValue("limitFiles");
                maxFiles = entity.getIntegerValue("maxFiles");
            } else {
                Trace.info("FTP Poller '" + scannerName + "' is not enabled");
            }
        }
        start();
    }

}
