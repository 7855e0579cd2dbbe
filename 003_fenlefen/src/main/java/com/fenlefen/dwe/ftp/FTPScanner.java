/*
 * Polls a remote directory over FTP, FTPS or SFTP and feeds each matching file into the configured
 * circuit as a message. configure reads the entity, picks a session factory from the connection
 * type, decrypts the password and wakes the poller. load starts a daemon thread that runs poll;
 * poll wakes every pollRateMs and calls scanFTP, which opens a session and lists the directory. In
 * multi-session mode each match becomes a FileScannerItem that opens its own session to fetch,
 * process and optionally delete the file; otherwise matches are handled inline on the listing
 * session. queuedFiles is shared by the scan thread and the work items, and unload sets stop and
 * notifies the monitor so the poller exits when it next wakes.
 */
package com.fenlefen.dwe.ftp;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.soap.SOAPFaultProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.el.SelectorString;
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
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.Disposer;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

public class FTPScanner implements LoadableModule {

  /**
   * Assigned by configure from the connection type and used by connect for every session. poll
   * skips scanning while host is null, and configure assigns host only after this factory.
   */
  SesssionFactory sessionFactory = null;
  String host;
  /**
   * Starting value only; configure replaces it with the entity's port.
   */
  int port = 22;
  String user;
  String pass;
  String directory;
  Session.FTPConnectionType connectionType;
  /**
   * Applied only to sessions that report passive-mode support; the SFTP branch of configure leaves
   * it unchanged.
   */
  boolean passive = false;
  Session.FileType fileType;
  /**
   * Null accepts every plain file. Otherwise find() matches anywhere in the name, so a pattern
   * such as "\.xml$" accepts "a.xml" and rejects "a.xml.bak".
   */
  private SelectorString<Pattern> regularExpr;
  boolean deleteWhenFinished = true;
  private Circuit topCircuit;
  private int pollRateMs;
  private Thread pollerThread;
  /**
   * Set by unload under this object's monitor; poll checks it after each wake.
   */
  private boolean stop;
  /**
   * Chooses between one work item per file and inline processing on the listing session.
   */
  private boolean multiSession = true;
  /**
   * Names of the files whose work item is queued or running, so a later scan does not queue them
   * again.
   */
  private final Set<String> queuedFiles = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Passed to InvocationEngine as the fault handler for every message this scanner sends.
   */
  private final SOAPFaultProcessor lastChanceHandler = new SOAPFaultProcessor();
  /**
   * Work item for a single file name, queued by scanFTP through Service.addWorkItem; it opens its
   * own session, separate from the one that listed the file.
   */
  private class FileScannerItem extends WorkItem {

    String fileName;

    FileScannerItem(String fileName) {
      this.fileName = fileName;
    }

    public void run() {
      Trace.debug("daemon processing work item for file " + fileName);

      try {
        Session session = connect();
        // A failed directory change has already closed the session, so there is nothing to release
        // here.
        if (session == null) {
          return;
        }

        try {
          InputStream in = session.get(fileName);
          processFile(fileName, in);
          Trace.info("file " + fileName + " processed");

          // Reached only after processFile returns normally, so a file whose processing throws
          // stays on the server and can be picked up by a later scan.
          if (deleteWhenFinished) {
            session.remove(fileName);
          }

        }
        finally {

          logoutAndClose(session);
        }

      }
      catch (IOException e) {
        Trace.error("error processing file " + fileName, e);
      }
      finally {
        // Runs on success, on failure and on an early return, so a later scan can queue the same
        // name again, for example when the file was not deleted.
        queuedFiles.remove(fileName);
      }
    }
  }

  /**
   * Opens a per-thread Disposer scope around processing; everything registered during the call is
   * disposed afterwards, even when processing throws.
   */
  public void processFile(String fileName, InputStream in) throws IOException {
    Disposer.pushForThread();
    try {
      processFileDispose(fileName, in);
    } finally {
      Disposer.popForThread().disposeAll();
    }
  }
  
  private void processFileDispose(String fileName, InputStream in) throws IOException {
    // "report.csv" gives "csv" and then ".csv" for the MIME lookup; a name with no extension looks
    // up ".".
    String extension = FilenameUtils.getExtension(fileName);
    extension = "."+extension;

    Trace.debug("looking up mime type for the extension: "+extension);
    String mimeType = Service.getInstance().fileExtensionToMimeType(extension);

    // Used when the extension has no mapping, meaning the lookup returned null or an empty string.
    ContentType ct = Body.CT_DEFAULT;
    if( null != mimeType && mimeType.length()>0) {
      ct = new ContentType(ContentType.Authority.MIME, mimeType);
    }

    Message m = new Message(new CorrelationID(null), this);
    Trace.debug("FTP Scanner message ID is: "+m.get("id"));

    m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
    HeaderSet headers = new HeaderSet();
    headers.addHeader("Content-Type", ct);
    m.put("content.body", Body.create(headers, ct, new InputStreamContentSource(in)));
    m.put("message.uri", fileName);
    m.put("file.src.name", fileName);
    // The directory is appended directly: host "h", port 21 and directory "/in" give "h:21/in",
    // and the path becomes "/in" plus the platform separator plus "a.csv".
    String source = host + ":" + port;
    String path = fileName;
    if(null!=directory){
      source+=directory;
      path = directory + File.separator + fileName;
    }
    m.put("file.src.path", path);
    m.put("message.source", source);
    // For example FTPS becomes "ftps".
    m.put("message.protocol.type", this.connectionType.toString().toLowerCase());
    // The metrics entry is stored even when the circuit throws, while complete() is reached only
    // after processing succeeds.
    try{
      InvocationEngine.processMessage(topCircuit, m, lastChanceHandler, this);
    } finally {
      m.put("message.metrics.transaction", this);
    }
    m.complete();
  }



  /**
   * Opens a session, sets the transfer type, chooses passive or active mode where supported, and
   * changes into the directory. It returns null after logging out and closing when the directory
   * change fails.
   */
  private Session connect() throws IOException {
      Session session = sessionFactory.connect(host, port, user, pass);
      session.setFileType(fileType);

      if (session.supportsPassiveMode()) {
    	  if (passive) { 
    		  session.setPassiveMode();
    	  } 
    	  else {
    		  session.setActiveMode();
    	  }
      }
      if( directory != null && !session.changeWorkingDirectory(directory) ) {
        Trace.error("failed to set directory to " + directory);
        logoutAndClose(session);
        return null;
      }

      return session;
  }

  /**
   * Logs the session out, then closes it even when logout throws.
   */
  private static void logoutAndClose(Session session) throws IOException {
    try {
      session.logout();
    }
    finally {
      session.close();
    }
  }

  /**
   * Lists files on one session. In multi-session mode each match is queued as a work item, unless
   * its work item from an earlier scan has not finished yet.
   * Otherwise matches are fetched, processed and removed inline on this session, in listing order.
   */
  private void scanFTP() throws SocketException, IOException {
    // Errors from connect, listing or inline processing propagate to poll after the session is
    // closed in the finally block.
    Trace.debug("scanning " + host + " for files matching " + regularExpr);

    Session session = connect();
    if (session == null) {
      return;
    }
    try {
    FTPFile[] files = session.list();
    // Only plain files are considered; every other entry is logged and skipped.
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile()) {
        boolean process = true;
        if (regularExpr != null) {
          // The selector is resolved against an empty dictionary on each file before matching.
          process = regularExpr.substitute(Dictionary.empty).matcher(files[i].getName()).find();
        }
        Trace.debug("The file " + files[i].getName() + " passed filter? " + process);
        if (process) {
          if (multiSession) {
            // add returns false while an earlier work item for this name is still queued or
            // running, so the file is not queued twice.
            if (queuedFiles.add(files[i].getName()))
              Service.getInstance().addWorkItem(new FileScannerItem(files[i].getName()));
          } else {
            // An IOException here ends the whole scan, leaving the remaining listed files for the
            // next poll.
            InputStream in = session.get(files[i].getName());
            processFile(files[i].getName(), in);
            if (deleteWhenFinished)
              session.remove(files[i].getName());
          }
        }
      }else{
        Trace.debug("Only processing files, ignoring "+files[i].getName());
      }
    }

    }
    finally {
      logoutAndClose(session);
    }
  }

  /**
   * Runs on the poller thread until stop is seen. Each pass waits, skips while unconfigured, and
   * otherwise performs one scan between active and inactive calls.
   */
  private void poll() {
    Trace.info("running ftp poll thread: poll rate " + pollRateMs);

    while (true) {
      synchronized (this) {
        // The wait happens under the monitor, so a notify from configure or unload ends it early.
        ThreadUtil.waitNoInterrupt(this, pollRateMs);

        // While nothing is configured the loop only keeps waiting, unless a stop was requested.
        if (host == null && !stop)
          continue;
      }

      Service.getInstance().active(); // It would be nice if there were an Non-MessageProcessor trace
      try {
        // stop is checked inside the try, so inactive() still pairs with the active() above when
        // the thread exits.
        if (stop) {
          Trace.info("stopping ftp scanner poll thread ");
          return;
        }
        try {
          scanFTP();
        }
        catch (SocketException e) {
          // Scan errors are logged and the loop carries on; the next attempt comes after the next
          // wait.
          Trace.error(e);
        }
        catch (IOException e) {
          Trace.error(e);
        }
      }
      finally {
        Service.getInstance().inactive();
      }
    }
  }

  /**
   * parent and name are not used. The thread is a daemon, so it does not keep the JVM running.
   */
  public void load(LoadableModule parent, String name) {
    pollerThread = new Thread() {
      public void run() {
        poll();
      }
    };
    pollerThread.setDaemon(true);
    pollerThread.start();
  }

  /**
   * Only requests a stop and wakes the poller; work items already queued are left to run.
   */
  public void unload() {
    synchronized (this) {
      stop = true;
      notify();
    }

  }

  /**
   * A disabled entity changes no fields; if the scanner was never configured, host stays null and
   * the poller keeps waiting.
   */
  public void configure(SolutionPack pack, Entity entity) throws EntityStoreException {
    if( entity.getBooleanValue("enabled") ) {
      Trace.debug("FTP poller '" + entity.getStringValue("name") + "' is enabled");
      multiSession = entity.getBooleanValue("multiSession");
      topCircuit = (Circuit) pack.cache.getCircuit(entity.getReferenceValue("filterCircuit"));

      // valueOf throws IllegalArgumentException for a name that is not a constant of the enum.
      connectionType = Session.FTPConnectionType.valueOf(entity.getStringValue("connectionType"));
      switch(connectionType) {
        case FTP:
        {
            sessionFactory = new FTPSessionFactory();
            passive = entity.getBooleanValue("passive");
            fileType = Session.FileType.valueOf(entity.getStringValue("fileType"));
        }
        break;
        case FTPS:
        {
            sessionFactory = new FTPSSessionFactory();
            passive = entity.getBooleanValue("ftpsPassive");
            fileType = Session.FileType.valueOf(entity.getStringValue("ftpsFileType"));
        }
        break;
        case SFTP:
        {
            sessionFactory = new SFTPSessionFactory();
        }
        break;
      }
      PasswordCipher cipher = pack.getCipher();
      // The chosen factory receives the whole entity, so it can read its own settings.
      sessionFactory.configure(pack, entity);

      host = entity.getStringValue("host");
      port = entity.getIntegerValue("port");
      user = entity.getStringValue("username");
      try {
        // The decrypted bytes are turned into a String with the platform default charset.
        pass = new String(cipher.decrypt(entity.getEncryptedValue("password")));
      }
      catch (GeneralSecurityException e) {
        throw new EntityStoreException("cannot decrypt FTP password", e);
      }
      directory = entity.getStringValue("directory");
      // An empty directory is treated as none, so connect skips the directory change and the
      // source and path leave it out.
      if( directory != null && directory.equals("")) {
        directory = null;
      }

      String inPattern = entity.getStringValue("inPattern");
      // A null or empty pattern leaves the filter unset, so every plain file matches.
      regularExpr = inPattern != null && inPattern.length() > 0 ? new SelectorString<Pattern>(inPattern, Pattern.class) : null;

      deleteWhenFinished = entity.getBooleanValue("deleteWhenFinished");

      pollRateMs = entity.getIntegerValue("pollRateMs");
      // Wakes the poller so the new settings are used without waiting for a full poll period.
      synchronized (this) {
        notify();
      }
    } else {
      Trace.info("FTP poller '" + entity.getStringValue("name") + "' is not enabled");
    }
  }
}
