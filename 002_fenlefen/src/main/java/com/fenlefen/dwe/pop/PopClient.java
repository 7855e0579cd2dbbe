package com.fenlefen.dwe.pop;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.statistics.IMetricsTransaction;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import jakarta.mail.Address;
import jakarta.mail.Authenticator;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

public class PopClient extends TransportModule
{
    private enum ConnectionType
    {
        NONE,TLS,SSL;
    }

    /**
     * Keys must be lower case because lookups use the lower-cased header name. Headers not listed
     * here, other than Content ones, are dropped.
     */
    private static final HashMap<String, String> MAIL_PROPERTY_FROM_SMTP_HEADER = new HashMap<String, String>() {
        private static final long serialVersionUID = -2682584612414608676L;

        {
            put("from", "mail.smtp.from");
            put("date", "mail.smtp.date");
            put("to", "mail.smtp.to");
            put("cc", "mail.smtp.cc");
            put("bcc", "mail.smtp.bcc");
            put("return-receipt-to", "mail.smtp.return-receipt-to");
            put("reply-to", "mail.smtp.reply-to");
            put("envelope-to", "mail.smtp.envelope-to");
            put("delivery-date", "mail.smtp.delivery-date");
            put("return-path", "mail.smtp.return-path");
            put("message-id", "mail.smtp.message-id");
            put("received", "mail.smtp.received");
            put("delivered-to", "mail.smtp.delivered-to");
            put("subject", "mail.smtp.subject");
            put("mime-version", "mail.mime.version");
        }
    };

    /**
     * Entries are lower-cased to match headerKey. retrieveHeaders also accepts any other name
     * starting with "content-".
     */
    private static final HashSet<String> MIME_CONTENT_HEADERS = new HashSet<String>() {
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

    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory"; //$NON-NLS-1$
    /**
     * This default applies only until configure runs, because configure always overwrites
     * pollRateMs.
     */
    private static final int DEFAULT_POLL_RATE_MS = 10000; // 10 seconds
    private static final int DEFAULT_POP_PORT = 110;


    private int pollRateMs = DEFAULT_POLL_RATE_MS;
    private boolean stop;
    /**
     * This flag is true while pollMailBox runs, and poll skips a cycle while it is set.
     */
    private boolean processing = false;
    private Thread pollerThread;
    private Circuit topCircuit;
    private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();

    // The following fields are configured from the Entity defining that module
    private int popPort = DEFAULT_POP_PORT;
    private boolean mailDebugOn = false;
    private boolean deleteMessageAfterProcessing = true;
    private String connectionType = null;
    private String popServer = null;
    private String userName = null;
    private byte[] password = null;

    /**
     * configure this transport module with the specified Entity
     */
    public void configure(ConfigContext pack,Entity obj) throws EntityStoreException 
    {
        this.topCircuit = pack.getCircuit(obj.getReferenceValue("filterCircuit"));
        this.popServer = obj.getStringValue("popServer");
        this.popPort = obj.getIntegerValue("popPort");
        this.connectionType = obj.getStringValue("connectionType");
        this.userName = obj.getStringValue("username");
        this.password = obj.getEncryptedValue("password");
        this.mailDebugOn = obj.getBooleanValue("mailDebugOn");

        // The stored value is encrypted. If decryption fails, the error is logged and
        // password is cleared.
        if (this.password != null)    {
            try {
                this.password = pack.getCipher().decrypt(this.password);
            } catch (GeneralSecurityException e) {
                Trace.error(e);
                this.password = null;
            }
        }

        this.pollRateMs = obj.getIntegerValue("pollRateMs");
        this.deleteMessageAfterProcessing = obj.getBooleanValue("deleteMessage");
        // This wakes the poller so the new settings apply without waiting out the current
        // interval.
        synchronized(this)    {
            this.notify();
        }
    }

    /**
     * Process the specified MimeMessage through the Message Processor.
     * @param message the javax mail Message to process
     * @throws Throwable
     */
    private void processMessage(MimeMessage message) throws Throwable
    {
        Message m = createFenlefenMessage(message);

        PopMessageItem item = new PopMessageItem(m);
        item.process();

        /*
         * Mark the message as DELETED when messages are deleted after
         * processing, otherwise mark it as SEEN.
         */
        if (this.deleteMessageAfterProcessing) {
            message.setFlag(Flags.Flag.DELETED, true);
        } else {
            message.setFlag(Flags.Flag.SEEN, true);
        }
    }

    /**
     * parse the message headers into an InputStream 
     * @param message the MimeMessage to parse
     * @param m parsed headers will be stored as part of the message
     * @return an InputStream stream containing the MIME content headers of the message
     * @throws MessagingException 
     * @throws IOException 
     */
    private InputStream retrieveHeaders(MimeMessage message, Message m) throws MessagingException, IOException 
    {
        byte[] crlf = "\r\n".getBytes(); //$NON-NLS-1$

        // Content headers are rebuilt into a MIME header block that describes the body. Headers
        // listed in MAIL_PROPERTY_FROM_SMTP_HEADER become message attributes instead.
        Enumeration<String> headerlines = message.getAllHeaderLines();
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (headerlines.hasMoreElements()) 
        {
            // Store also smtp headers from email message into context variable
            String header = headerlines.nextElement();

            // Extract header name and value
            int i = header.indexOf(':');
            String headerName;
            // A line with no colon is taken whole as the name. Its value scan then starts at index
            // 0, so the value is the whole line.
            if (i < 0) {
                headerName = header.trim();
            }
            else {
                headerName = header.substring(0, i).trim();
            }
            String headerKey = headerName.toLowerCase();

            // Copy only "Content-xxx" headers into the message itself
            if (MIME_CONTENT_HEADERS.contains(headerKey) || headerKey.startsWith("content-")) { //$NON-NLS-1$
                out.write(header.getBytes());
                out.write(crlf);
                if (Trace.isDebugEnabled())
                    Trace.debug("[PopClient] found message header " + header); //$NON-NLS-1$
            }
            // Store Email headers into context variables
            else 
            {
                if (MAIL_PROPERTY_FROM_SMTP_HEADER.containsKey(headerKey)) 
                {
                    // get the value of the following of the header
                    // It's in i + 1 position
                    String headerValue;
                    if (!"subject".equalsIgnoreCase(headerKey))
                    {
                        // Leading whitespace after the colon is skipped. For example, "To:  a@b"
                        // has its colon at 2, the scan starts at 3, and the value is "a@b".
                        int j = i + 1;
                        // skip any spaces
                        for (; j < header.length() ; j++)
                        {
                            char c = header.charAt(j);
                            if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
                                break;
                        }
                        headerValue = header.substring(j);
                    }
                    else
                    {
                        // use the message call instead as the subject may be encoded
                        headerValue = message.getSubject();
                    }
                    m.put(MAIL_PROPERTY_FROM_SMTP_HEADER.get(headerKey), headerValue);
                    if (Trace.isDebugEnabled())
                        Trace.debug("[PopClient] found smtp header " + MAIL_PROPERTY_FROM_SMTP_HEADER.get(headerKey) + ": " + headerValue); //$NON-NLS-1$
                }
            }
        }
        // The blank line ends the header block for parseMIME. It is needed even when no Content
        // header was copied.
        out.write(crlf); // Signal end of headers
        out.close();
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * retrieve a Fenlefen Message for the specified MimeMessage
     * @param message the JavaMail message received
     * @return the Fenlefen Message to process though the filter circuit
     * @throws IOException 
     * @throws MessagingException 
     */
    private Message createFenlefenMessage(MimeMessage message) throws IOException, MessagingException
    {
        // We extract the email sender for tracing
        String from = null;
        Address[] addrFrom = message.getFrom();
        if (addrFrom != null && addrFrom.length > 0) {
            // The personal name is preferred and the address is used only when that is absent. The
            // sender is used only for trace output.
            from = ((InternetAddress)message.getFrom()[0]).getPersonal();
            if (from == null) {
                from = ((InternetAddress)message.getFrom()[0]).getAddress();
            }
        }

        Message          m               = new Message(null, this);
        if (Trace.isDebugEnabled()) {
            Trace.debug("[PopClient] Message ID is: "+m.get("id"));
        }
        // This exposes the JavaMail message itself to the circuit.
        m.put("mail.javax.message", message);
        m.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
        InputStream headersIs = retrieveHeaders(message, m);

        // Parse message headers into a HeaderSet
        HeaderSet headerSet = new HeaderSet();
        headerSet.parseMIME(headersIs);
        headersIs.close();

        // Create the Body
        ContentType ct = (ContentType)headerSet.getParsed(ContentType.parser, "Content-Type"); //$NON-NLS-1$
        // Without a Content-Type header, Body.CT_DEFAULT is used.
        if (ct == null) {
            ct = Body.CT_DEFAULT;
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("[PopClient] Processing msg from " + from + " with subject '" + message.getSubject() + "' and mimetype: " + ct.getType()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // getRawInputStream returns the content without decoding its transfer encoding. The copied
        // Content-Transfer-Encoding header describes that raw content.
        Body body = Body.create(headerSet, ct, new InputStreamContentSource(message.getRawInputStream()));
        m.put("content.body", body); //$NON-NLS-1$

        /* set message properties */
        m.put("message.protocol.type", "mail"); //$NON-NLS-1$
        // For example, server mailhost, port 110 and user u1 give "email:mailhost:110 (u1)".
        m.put("message.source", "email:" + popServer + ":" + popPort + " (" + userName + ")");
        return m;
    }

    /**
     * This class enables the processing of a mail message as a Fenlefen Message through the filter circuit
     */
    private class PopMessageItem implements IMetricsTransaction
    {
        /**
         * getTime reads indexes 0 to 5. Indexes 0, 2 and 4 are set before the circuit runs, while
         * 1, 3 and 5 are set only if it returns normally and otherwise stay 0.
         */
        private static final int TIMES_METRICS_NUM = 6;
        private Message m;
        private long bytesSent;
        private long bytesReceived;
        private long[] times = new long[TIMES_METRICS_NUM];

        PopMessageItem(Message msg) {
            this.m = msg;
        }

        private void process() throws IOException, MessagingException
        {
            Trace.debug("[PopClient] processing message...");
            long startTime = System.currentTimeMillis();
            this.times[0] = startTime;
            this.times[0] = startTime;
            long sentTime = System.currentTimeMillis();
            this.times[2] = sentTime;
            this.times[4] = sentTime;
            try {

                Trace.debug("[PopClient] invoking circuit");
                InvocationEngine.processMessage(new InvocationContext(this, lastChanceHandler, topCircuit), this.m);

                long endTime = System.currentTimeMillis();
                this.times[1] = endTime;
                this.times[1] = endTime;
                long completeTime = System.currentTimeMillis();
                this.times[3] = completeTime;
                this.times[5] = completeTime;
            } finally {
                // The metrics object is attached even when the circuit throws. complete() is
                // reached only when it returns normally.
                m.put("message.metrics.transaction", this);
            }
            this.m.complete();
        }

        public long getBytesReceived() {
            return this.bytesReceived;
        }

        public long getBytesSent() {
            return this.bytesSent;
        }

        public long getTime(int index) {
            return this.times[index];
        }
    }

    public static class PopAuthenticator extends Authenticator 
    {
        private PasswordAuthentication authentication = null;

        public PopAuthenticator(String username, String password) {
            this.authentication = new PasswordAuthentication(username, password);
        }

        /**
         * The same credentials are returned for every authentication request.
         */
        protected PasswordAuthentication getPasswordAuthentication() {
            return authentication;
        }
    }

    /**
     * Check the mail box for message to process and process them.
     * Processed POP3 messages are deleted when message deletion is configured.
     * @throws MessagingException in case of error while reading or configuring the communication protocol
     */
    private void pollMailBox() throws MessagingException {
        processing = true;
        try {
            Trace.debug("[PopClient] Initialising connection...");
            // A per-poll copy backed by the system properties, so modules polling different
            // servers do not overwrite each other's values.
            Properties props = new Properties(System.getProperties());
            props.put("mail.pop3.host", popServer);//$NON-NLS-1$
            props.put("mail.pop3.port", Integer.toString(popPort)); //$NON-NLS-1$
            props.put("mail.debug", new Boolean(mailDebugOn).toString());//$NON-NLS-1$
            // don't try to use the top command on POP server
            props.put("mail.pop3.disabletop", "true");//$NON-NLS-1$
            // This is reset on every poll so an earlier TLS configuration does not linger. It is
            // turned back on below only for TLS.
            props.put("mail.pop3.starttls.enable", "false");//$NON-NLS-1$
            PopAuthenticator authenticator = new PopAuthenticator(this.userName, this.password == null ? null : new String(this.password));

            // Handle SSL or TLS
            if (this.connectionType.equals(ConnectionType.SSL.name()) || this.connectionType.equals(ConnectionType.TLS.name())) {
                // Both SSL and TLS will use an SSL Socket
                props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);//$NON-NLS-1$
                // With fallback off, a failed SSL socket is an error rather than a plain
                // connection.
                props.setProperty("mail.pop3.socketFactory.fallback", "false");//$NON-NLS-1$
                props.setProperty("mail.pop3.socketFactory.port", Integer.toString(popPort)); //$NON-NLS-1$
                props.setProperty("mail.pop3.ssl.enable", "true");//$NON-NLS-1$
            }
            else {
                // Remove all SSL properties and set variables to use insecure connectivity
                props.remove("mail.pop3.socketFactory.class"); //$NON-NLS-1$
                props.remove("mail.pop3.socketFactory.port"); //$NON-NLS-1$
                props.setProperty("mail.pop3.socketFactory.fallback", "true");//$NON-NLS-1$
                props.setProperty("mail.pop3.ssl.enable", "false");//$NON-NLS-1$
            }

            // Enable STARTTLS only for TLS connections
            if (this.connectionType.equals(ConnectionType.TLS.name())) {
                props.put("mail.pop3.starttls.enable", "true"); //$NON-NLS-1$
            }

            // connect to POP3 host
            if (Trace.isDebugEnabled()) {
                Trace.debug("[PopClient] Connecting to " + this.popServer); //$NON-NLS-1$
            }
            Session session = Session.getInstance(props, authenticator);

            // get the INBOX folder and all the messages inside it
            Trace.debug("[PopClient] retrieving POP3 store"); //$NON-NLS-1$
            Store store = session.getStore("pop3"); //$NON-NLS-1$
            // A connection failure here propagates out of pollMailBox to poll, which logs it.
            store.connect();
            try {
                Trace.debug("[PopClient] reading mail folder \"INBOX\"");//$NON-NLS-1$
                Folder folder = store.getFolder("INBOX");//$NON-NLS-1$
                // Deleting requires READ_WRITE. Otherwise the mailbox is opened read-only.
                if (!this.deleteMessageAfterProcessing) {
                    folder.open(Folder.READ_ONLY);
                }    else {
                    folder.open(Folder.READ_WRITE);
                }
                try {
                    jakarta.mail.Message[] messages = folder.getMessages();
                    if (Trace.isDebugEnabled()) {
                        Trace.debug("[PopClient] retrieved " + String.valueOf(messages.length) + " message(s)");//$NON-NLS-1$
                    }
                    for (int i = 0; i < messages.length; i++) {
                        jakarta.mail.Message message = messages[i];
                        if (message instanceof MimeMessage) {
                            Disposer.pushForThread();
                            try {
                                // only process message if it is not SEEN (new)
                                if (!message.getFlags().contains(Flags.Flag.SEEN)) {
                                    processMessage((MimeMessage) message);
                                }
                            } catch (IOException e) {
                                Trace.error("[PopClient] Cannot process message " + message);
                            } catch (RuntimeException e) {
                                Trace.fatal("[PopClient] Failed to process message " + message);
                                Trace.fatal(e);
                            } catch (Throwable t) {
                                Trace.error("[PopClient] Failed to process message " + message);
                                Trace.error(t);
                            } finally {
                                // After processing the file, mark it as seen,
                                // unless we are deleting messages. This prevents dual processing.
                                if (!this.deleteMessageAfterProcessing) {
                                    // The message is marked SEEN whether or not processing
                                    // succeeded, so a failing message is not processed again.
                                    messages[i].setFlag(Flags.Flag.SEEN, true);
                                }
                                // Clearing the slot lets the processed message be
                                // garbage-collected while the loop continues.
                                messages[i] = null;
                                Disposer.popForThread().disposeAll();
                            }
                        }
                        else {
                            Trace.error("[PopClient] Cannot process message of type " + message.getClass());
                        }
                    }
                }
                finally {
                    // close(true) expunges the messages flagged DELETED, while close(false) leaves
                    // the mailbox unchanged.
                    folder.close(this.deleteMessageAfterProcessing);
                }
            }
            catch (Exception e) {
                // Folder errors are logged, not rethrown. The store is still closed below.
                Trace.error("[PopClient] Failed to access messages in folder \"INBOX\"", e);
            }
            finally {
                store.close();
            }
        } finally {
            processing = false;
        }
    }

    /**
     * the lifecycle of the POP poller thread.
     * this thread runs until the module is unloaded
     */
    private void poll()
    {
        Trace.info("running mail box poll thread: poll rate "+ this.pollRateMs);
        while (true) {
            synchronized(this) {
                // The wait lasts up to pollRateMs, or ends early when configure or unload
                // notifies.
                ThreadUtil.waitNoInterrupt(this, this.pollRateMs);
                // Until a server is configured, the thread keeps waiting without polling.
                if (this.popServer == null && !this.stop)    {
                    continue;
                }
            }
            /* do it! */
            Service.getInstance().active();
            try {
                // stop is checked after every wait, with or without a server configured.
                if (this.stop)    {
                    Trace.info("stopping mail box scanner poll thread ");
                    return;
                }
                // A cycle is skipped while a previous poll is still marked as running.
                if (!this.processing) {
                    pollMailBox();
                }
            }
            catch (Exception e)    {
                Trace.error("error processing polling mailbox ", e);
            } finally {
                Service.getInstance().inactive();
            }
        }
    }

    @Override
    public void load(LoadableModule parent, String name)
    {
        this.pollerThread = new Thread()    {
            public void run() {
                poll();
            }
        };
        // As a daemon, the poller does not keep the JVM alive.
        this.pollerThread.setDaemon(true);
        this.pollerThread.start();
    }

    @Override
    public void unload()
    {
        synchronized(this)    {
            // The notify wakes the poller so it sees stop without waiting out the poll interval.
            this.stop = true;
            notify();
        }
    }
}
