/*
 * Polls a POP3 mailbox on a background daemon thread and runs each unseen MIME message through a
 * configured circuit. configure reads the server, credentials and timing from an entity and wakes
 * the poller. load starts the thread, which waits pollRateMs or until notified, then calls
 * pollMailBox unless a pass is already running. pollMailBox opens the INBOX and turns each message
 * into a circuit Message: MIME content headers go into a header block for the body, and mapped
 * headers become mail.* properties. It runs the message through PopMessageItem, then flags it
 * deleted or seen. unload sets stop and notifies the thread so it can return.
 */
package com.fenlefen.dwe.pop;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.system.Disposer;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class PopClient extends TransportModule
{

  /**
   * Values of connectionType checked in pollMailBox: SSL and TLS both connect over an SSL socket,
   * TLS also turns on STARTTLS, and NONE, like any other value, uses a plain socket.
   */
  public static final String  POP_CLIENT_CONNECTION_TYPE_NONE         = "NONE";
  public static final String  POP_CLIENT_CONNECTION_TYPE_TLS_SSL       = "TLS";
  public static final String  POP_CLIENT_CONNECTION_TYPE_SSL           = "SSL";


  /**
   * Lower-case header names whose values retrieveHeaders copies onto the circuit message under the
   * mapped property names; for subject the decoded value from the message is used rather than the
   * raw line.
   */
  private static final HashMap<String,String>     mailPropertyFromSmtpHeader    = new HashMap<String, String>()
  {

    private static final long serialVersionUID = -2682584612414608676L;
    {
      put("from"                                , "mail.smtp.from");
      put("date"                                , "mail.smtp.date");
      put("to"                                  , "mail.smtp.to");
      put("cc"                                  , "mail.smtp.cc");
      put("bcc"                                 , "mail.smtp.bcc");
      put("return-receipt-to"                   , "mail.smtp.return-receipt-to");
      put("reply-to"                            , "mail.smtp.reply-to");
      put("envelope-to"                         , "mail.smtp.envelope-to");
      put("delivery-date"                       , "mail.smtp.delivery-date");
      put("return-path"                         , "mail.smtp.return-path");
      put("message-id"                          , "mail.smtp.message-id");
      put("received"                            , "mail.smtp.received");
      put("delivered-to"                        , "mail.smtp.delivered-to");
      put("subject"                             , "mail.smtp.subject");
      put("mime-version"                        , "mail.mime.version");
    }
  };

  /**
   * Lower-case names of MIME content headers that retrieveHeaders copies into the header block
   * used to build the body; any other name starting with content- is copied as well.
   */
  private static final HashSet<String>                    mimeContentHeaders          = new HashSet<String>()
  {

    private static final long serialVersionUID = -2682584612414608676L;
    {
      add("Content-Type".toLowerCase());
      add("Content-Length".toLowerCase());
      add("Content-Transfer-Encoding".toLowerCase());
      add("Content-Disposition".toLowerCase());
      add("Content-Description".toLowerCase());
      add("Content-Id".toLowerCase());
    }
  };
  
  /**
   * Wait between polls in milliseconds; configure replaces this default.
   */
  private int                 pollRateMs                  = 10000;
  private boolean             stop;
  /**
   * True while pollMailBox runs, so poll skips a new pass instead of starting one over a pass
   * still in progress.
   */
  private boolean             processing                  = false; 
  private Thread              pollerThread;
  private Circuit             topCircuit;
  /**
   * Fault processor handed to InvocationEngine for every message run through topCircuit.
   */
  private final GenericFaultProcessor 
                              lastChanceHandler           = new GenericFaultProcessor();
  
  private int                 popPort                     = 110;
  private boolean             mailDebugOn                 = false;
  /**
   * When true, the folder is opened read-write and messages flagged deleted are expunged on close;
   * when false, it is opened read-only and messages are kept and marked seen.
   */
  private boolean             deleteMessageAfterProcessing= true;
  private String              connectionType              = null;
  private String              popServer                   = null;
  private String              userName                    = null;
  /**
   * Socket factory class name set for SSL and TLS connections.
   */
  private String              SSL_FACTORY                 = "javax.net.ssl.SSLSocketFactory";
  /**
   * Decrypted password bytes after configure, or null when none is set or decryption failed;
   * pollMailBox turns them into a String for the authenticator.
   */
  private byte[]              password                    = null;

  @Override
  public void configure(SolutionPack pack, Entity obj) throws EntityStoreException
  {
    // Every setting comes from the entity; the password is read encrypted and decrypted with the
    // pack's cipher below.
    topCircuit                    = pack.cache.getCircuit(obj.getReferenceValue("filterCircuit"));
    popServer                     = obj.getStringValue("popServer");
    popPort                       = obj.getIntegerValue("popPort");
    connectionType                = obj.getStringValue("connectionType");
    userName                      = obj.getStringValue("username");
    password                      = obj.getEncryptedValue("password");
    mailDebugOn                   = obj.getBooleanValue("mailDebugOn");
    // If decryption fails, the error is traced and password is cleared instead of keeping the
    // encrypted bytes read from the entity.
    if (password != null)
      try {
        password                  = pack.getCipher().decrypt(password);
      } catch (GeneralSecurityException e) {
        Trace.error(e);
        password                  = null;
      }
    pollRateMs                    = obj.getIntegerValue("pollRateMs");
    deleteMessageAfterProcessing  = obj.getBooleanValue("deleteMessage");

    // Wakes the poller if it is waiting in poll, so new settings apply without waiting out the
    // rest of the old interval.
    synchronized (this)
    {
      notify();
    }
  }

  /**
   * Converts the mail message, runs it through the circuit and only then flags it, so a message
   * whose processing throws is neither deleted nor flagged here.
   */
  private void processMessage(MimeMessage message) throws IOException, MessagingException
  {
    Trace.debug("passing off message to service thread");

    Message                 m     = createFenlefenMessage(message);
    PopMessageItem item  = new PopMessageItem(m);
    item.process();

    if (deleteMessageAfterProcessing)
      message.setFlag(Flags.Flag.DELETED, true);
    else
      message.setFlag(Flags.Flag.SEEN, true);
  }

  /**
   * Splits the message headers two ways: content headers are written line by line into a buffer
   * that becomes the body's header block, and mapped headers are stored on m as properties. Other
   * headers are dropped from both.
   */
  private InputStream retrieveHeaders(MimeMessage message, Message m) throws MessagingException, IOException
  {
    byte[]                  CRLF          = "\r\n".getBytes();

    @SuppressWarnings("unchecked")
    Enumeration<String>              headerlines   = message.getAllHeaderLines();
    ByteArrayOutputStream   out           = new ByteArrayOutputStream();

    while  (headerlines.hasMoreElements()) 
    {
      String              header    = (String)headerlines.nextElement();

      // A line without a colon gives i of -1, so the whole trimmed line is the name and the value
      // scan below starts at index 0.
      int                 i         = header.indexOf(':');
      String                          headerName;
      
      if  (i < 0)
        headerName              = header.trim();
      else
        headerName              = header.substring(0, i).trim();

      String              headerKey = headerName.toLowerCase();

      // Content headers are kept verbatim with CRLF endings and are not also stored as properties.
      if (mimeContentHeaders.contains(headerKey) || 
          headerKey.startsWith("content-") )
      {
        out.write(header.getBytes());
        out.write(CRLF);
        Trace.debug("[PopClient] found message header " + header);
        continue;
      }

      if  (mailPropertyFromSmtpHeader.containsKey(headerKey))
      {
        String                headerValue;

        if  (!"subject".equalsIgnoreCase(headerKey))
        {
          // Skips whitespace after the colon; for "To:  user@host", i is 2, the scan starts at 3,
          // passes two spaces, stops at 5, and the value is "user@host".
          int                 j;
          for  (j = i + 1; j < header.length(); j++)
          {
            char              c         = header.charAt(j);
            if  ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n'))
              break;
          }

          headerValue         = header.substring(j);
        } else
          headerValue         = message.getSubject();

        m.put(mailPropertyFromSmtpHeader.get(headerKey), headerValue);
        Trace.debug("[PopClient] found smtp header " + mailPropertyFromSmtpHeader.get(headerKey) + ": " + headerValue);
      }
    }

    // Ends the block with an empty line, which is how MIME marks the end of a header section.
    out.write(CRLF);
    out.close();

    return  new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Builds the circuit message. It stores the JavaMail message and the monitoring flag, copies
   * mapped headers as properties, then creates a Body from the content headers over the message's
   * raw content stream; those headers include any Content-Transfer-Encoding.
   */
  private Message createFenlefenMessage(MimeMessage message) throws IOException, MessagingException 
  {

    // from is used only in the trace line below: the personal name of the first From address, or
    // its bare address when no personal name is set.
    Address[]               addrFrom  = message.getFrom();

    String                  from      = null;
    if ((addrFrom != null) && (addrFrom.length > 0))
    {
      from                      = ((InternetAddress)message.getFrom()[0]).getPersonal();
      if (from == null)
        from                    = ((InternetAddress)message.getFrom()[0]).getAddress();
    }
    Message                 m         = new Message(null, this);

    Trace.debug("Popclient message ID is: " + m.get("id"));

    m.put("mail.javax.message", message);
    m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));

    InputStream             headersIs = retrieveHeaders(message, m);

    HeaderSet                   headerSet = new HeaderSet();
    headerSet.parseMIME(headersIs);
    headersIs.close();
    
    // Without a Content-Type header the body falls back to Body.CT_DEFAULT.
    ContentType                 ct        = (ContentType)headerSet.getParsed(ContentType.parser, "Content-Type");
    if (ct == null)
      ct                        = Body.CT_DEFAULT;
    
    Trace.debug("process msg from " + from + " with subject '" + message.getSubject() + "' and mimetype: " + ct.getType());
    Body                  body  = Body.create(headerSet, ct, new InputStreamContentSource(message.getRawInputStream()));

    m.put("content.body", body);
    m.put("message.protocol.type", "mail");
    // With popServer "pop.local", port 995 and user "ops", the source reads "email:pop.local:995
    // (ops)".
    m.put("message.source", "email:" + popServer + ":" + popPort + " (" + userName + ")");

    return m;
  }

  /**
   * Runs one message through topCircuit and serves as its metrics transaction, exposing the
   * timestamps recorded in times.
   */
  private class PopMessageItem implements IMetricsTransaction
  {
    private Message         m;
    private long                    bytesSent;
    private long                    bytesReceived;
    /**
     * Timestamps read through getTime: 0 is the start, 2 and 4 are taken before the circuit call,
     * 1 after it, 3 and 5 on completion; getTime accepts indexes 0 to 5 only.
     */
    private long[]                  times             = new long[6];

    PopMessageItem(Message m)
    {
      this.m                        = m;
    }

    private void process() throws IOException, MessagingException
    {
      long            startTime     = System.currentTimeMillis();

      times[0]            =
        times[0]            = startTime;
      
      long            sentTime      = System.currentTimeMillis();

      times[2]             =
        times[4]             = sentTime;

      try
      {
        // The finally stores this item on the message even when the circuit throws, while complete
        // is reached only when the call returns normally.
        InvocationEngine.processMessage(topCircuit, m, lastChanceHandler, this);

        long          endTime       = System.currentTimeMillis();

        times[1]              =
          times[1]         = endTime;

        long          completeTime  = System.currentTimeMillis();

        times[3]              =
          times[5]         = completeTime;
      } finally
      {
        m.put("message.metrics.transaction", this);
      }

      m.complete();
    }
    
    public long getBytesReceived()
    {
      return bytesReceived;
    }

    public long getBytesSent()
    {
      return bytesSent;
    }

    public long getTime(int index)
    {
      return times[index];
    }
  }
  
  /**
   * Gives JavaMail the same fixed user name and password each time the session asks for
   * credentials.
   */
  public static class PopAuthenticator extends javax.mail.Authenticator
  {
    private PasswordAuthentication authentication;

    public PopAuthenticator(String username, String password)
    {
        authentication = new PasswordAuthentication(username, password);
    }

    protected PasswordAuthentication getPasswordAuthentication()
    {
       return authentication;
    }
  }
  

  /**
   * Makes one pass over the mailbox. Session properties are set from the connection type, then the
   * store is connected and the INBOX opened. Each unseen MimeMessage is processed inside its own
   * Disposer scope, with folder and store closed in nested finally blocks. Errors on a single
   * message are traced and the loop moves on.
   */
  private void pollMailBox() throws MessagingException
  {
    // Reset in the outer finally, so a failed connect does not block later polls.
    processing                    = true;

    try
    {
      Trace.debug("connecting to " + popServer);

      // The mail settings are written into a per-poll copy backed by the system properties, so
      // modules polling different servers do not overwrite each other's values.
      Properties    props = new Properties(System.getProperties());
      props.put("mail.pop3.host",     popServer);
      props.put("mail.pop3.port",     Integer.toString(popPort));
      props.put("mail.debug",         new Boolean(this.mailDebugOn).toString());
      // disabletop stops the provider from using TOP to fetch headers; STARTTLS starts off and is
      // switched on only for TLS below.
      props.put("mail.pop3.disabletop",  "true");
      props.put("mail.pop3.starttls.enable", "false");

      Authenticator         auth  = new PopAuthenticator(userName, password == null ? null : new String(password));
      
      if (  connectionType.equals(PopClient.POP_CLIENT_CONNECTION_TYPE_SSL) 
        || connectionType.equals(PopClient.POP_CLIENT_CONNECTION_TYPE_TLS_SSL))
      {
        // SSL and TLS connect over SSL from the start, with no fallback to a plain socket.
        props.setProperty("mail.pop3.socketFactory.class",
                                    SSL_FACTORY);
        props.setProperty("mail.pop3.socketFactory.fallback",
                                    "false");
        props.setProperty("mail.pop3.socketFactory.port",
                                    Integer.toString(popPort));
        props.setProperty("mail.pop3.ssl.enable",        "true");
      } else
      {
        // Any socket factory entries are removed here, or a plain connection could still use
        // SSL.
        props.remove("mail.pop3.socketFactory.class");
        props.remove("mail.pop3.socketFactory.port");
        props.setProperty("mail.pop3.socketFactory.fallback",
                                    "true");
        props.setProperty("mail.pop3.ssl.enable",        "false");

      }
      
      // if the connectionType is TLS then tell the mail session to do this
      if ( connectionType.equals(PopClient.POP_CLIENT_CONNECTION_TYPE_TLS_SSL))
      {
        props.put("mail.pop3.starttls.enable", "true");
      }  
      
      // A new session is built on every pass, so settings changed by configure apply on the next
      // poll.
      Session         session =  Session.getInstance(props, auth);

      Store           store = session.getStore("pop3");
      store.connect();
      try
      {

      Folder          folder = store.getFolder("INBOX");
      if (!deleteMessageAfterProcessing)
        folder.open(Folder.READ_ONLY);    //messages are kept on the server
      else
        folder.open(Folder.READ_WRITE);   //messages are deleted when the folder is closed
      try
      {
        javax.mail.Message[]     messages = folder.getMessages();
        for (int i = 0; i < messages.length; i++)
        {
          javax.mail.Message             message = messages[i];
          if  (message instanceof MimeMessage)
          {
            // Each message gets its own Disposer scope, popped and disposed in finally, so
            // resources registered while processing it are released before the next message.
            Disposer.pushForThread();
            try
            {
              // Messages already flagged seen are skipped, which keeps messages left on the server
              // from being processed again.
              if (!message.getFlags().contains(Flags.Flag.SEEN))
                processMessage((MimeMessage)message);
            } 
            catch (IOException e)
            {
              Trace.error("Cannot process message " + message);
            }
            catch (MessagingException e)
            {
              Trace.error("Cannot process message " + message, e);
            }
            catch (RuntimeException e)
            {
              Trace.fatal("Failed to process message " + message);
              Trace.fatal(e);
            } 
            finally
            {
              // When messages are kept, a message is marked seen even after a failure, so later
              // polls do not retry it.
              if (!deleteMessageAfterProcessing)
                messages[i].setFlag(Flags.Flag.SEEN, true);
              // Clears the array's reference to the processed message.
              messages[i]             = null;

              Disposer.popForThread().disposeAll();
            }
          } else
          {
            Trace.error("cannot process message of type " + message.getClass());
          }
        }
      } finally
      {
        // Passing deleteMessageAfterProcessing as the expunge argument removes messages flagged
        // deleted when the folder closes.
        folder.close(deleteMessageAfterProcessing);
      }
      } finally
      {
        store.close();
      }
    } finally
    {
      processing          = false;
    }
  }

  /**
   * Runs on the poller thread. It waits up to pollRateMs or until configure or unload notifies,
   * and keeps waiting while no server is configured. Each pass is marked active on the service
   * until it ends. A MessagingException from a pass is traced and the loop continues.
   */
  private void poll()
  {
    Trace.info("running mail box poll thread: poll rate " + pollRateMs);
    while (true)
    {
      synchronized (this)
      {
        ThreadUtil.waitNoInterrupt(this, pollRateMs);
        if (popServer == null)
          continue;
      }

      Service.getInstance().active();

      try 
      {
        // stop is checked after each wake, before any connection is made.
        if  (stop)
        {
          Trace.info("stopping mail box scanner poll thread ");
          return;
        }
        if (!processing) 
          pollMailBox();
      } catch (MessagingException e)
      {
        Trace.error("error processing polling mailbox ", e);
      } finally
      {
        Service.getInstance().inactive();
      }
    }
  }

  @Override
  public void load(LoadableModule parent, String name)
  {
    // The thread only calls poll; all polling state lives in this module.
    pollerThread                  = new Thread()
    {
      
      @Override
      public void run()
      {
        poll();
      }
    };
    // Daemon, so the polling thread does not keep the JVM running.
    pollerThread.setDaemon(true);
    pollerThread.start();
  }

  @Override
  public void unload()
  {
    // Sets stop under the lock the poller waits on and notifies it, so a waiting poller wakes
    // before its interval ends and sees the flag.
    synchronized (this)
    {
      stop                        = true;
      notify();
    }
  }
}
