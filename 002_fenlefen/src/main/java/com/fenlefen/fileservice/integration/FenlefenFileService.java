/*
 * Runs an FTP, FTPS or SFTP server configured from an entity, and serves as that server's callback
 * for password and public-key logins, client IP filtering and processing of uploaded files.
 * configure stops any running server and builds a new one. It then applies command switches, the
 * file system and purger, the IP lists, the key or certificate setup and the upload pattern list,
 * in that order, before starting both server and purger. A successful login runs the matching
 * authentication circuit and stores the credential in the file system, where
 * setAuthMessageProperties later reads it back for each upload from that user. Each uploaded file
 * goes to the first circuit whose pattern matches its name. On success the circuit's output is
 * moved into the out directory and the input is deleted. Otherwise the input is quarantined.
 */
package com.fenlefen.fileservice.integration;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.ip.IpAddress;
import com.fenlefen.circuit.ip.IpProcessor;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.SystemProperty;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.FileContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.fileservice.FileHandlingPolicy;
import com.fenlefen.fileservice.FileService;
import com.fenlefen.fileservice.FileServiceSession;
import com.fenlefen.fileservice.IPAddressPolicy;
import com.fenlefen.fileservice.PasswordAuthenticationPolicy;
import com.fenlefen.fileservice.PublicKeyAuthenticationPolicy;
import com.fenlefen.fileservice.ftp.FTPServer;
import com.fenlefen.fileservice.ftp.ssl.SSLKeyManager;
import com.fenlefen.fileservice.impl.FilePurger;
import com.fenlefen.fileservice.impl.FileSystem;
import com.fenlefen.fileservice.sftp.SSHServer;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.MimeType;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.X509KeyManager;

/**
 * Gateway module that owns one file server at a time and implements every policy callback that
 * server may call back into.
 */
public class FenlefenFileService extends TransportModule
    implements PasswordAuthenticationPolicy,
               PublicKeyAuthenticationPolicy,
               FileHandlingPolicy,
               IPAddressPolicy
{
    /**
     * Shared by all instances; it only describes the event's fields, and each upload writes its
     * own values through its leg's vo.
     */
    private static FTPEvent ftpEvent = new FTPEvent();

    /**
     * Null when no password circuit is configured; authenticateEx then rejects any password login.
     */
    private Circuit pwdAuthCircuit;
    /**
     * Set only for SFTP; null means public-key logins are rejected.
     */
    private Circuit pubKeyAuthCircuit;
    /**
     * Ordered list; getCircuitInvocation returns the circuit of the first pattern that matches the
     * whole file name.
     */
    private List<PatternPolicyPair> fileUploadCircuits;
    /**
     * An empty allowed list admits every address not matched by blocked.
     */
    private List<AccessControl> allowed;
    private List<AccessControl> blocked;
    private FileSystem fileSystem;
    private FilePurger filePurger;
    /**
     * Selector for the name suffix added to output and quarantined files; set only when the entity
     * defines responseSuffix.
     */
    private Selector<String> responseSuffix;
    private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();
    /**
     * Null when the ignore-files system property could not be compiled, which turns ignoring off.
     */
    private Pattern filesToIgnoreRegularExpr;
    /**
     * Replaced on every configure; stopService uses it to stop the previous server first.
     */
    private FileService service = null;

    /**
     * Copied onto every upload message along with payloadMask.
     */
    private int logMask;
    private int payloadMask;

    /**
     * Resolves circuit references in getRef and PatternPolicyPair, so it must be set before those
     * configuration steps run.
     */
    private ConfigContext pack;
    /**
     * "sftp" selects SSHServer; any other value, including "ftps" and null, selects FTPServer, and
     * "ftps" also turns on SSL.
     */
    private String serviceType;

    /**
     * Order matters here: stopService must see the old service and purger before they are
     * replaced, and each configure step below calls into the new service. If start fails, the
     * error is only logged, the purger is not started, and configure returns normally.
     */
    public void configure(ConfigContext packIn, Entity entity)
        throws EntityStoreException 
    {
        stopService();
        this.pack = packIn;
        super.configure(packIn, entity);
        logMask = entity.getIntegerValue("logMask");
        payloadMask = entity.getIntegerValue("payloadMask");
        serviceType = entity.getStringValue("serviceType");
        service = "sftp".equals(serviceType) ? (FileService) new SSHServer() : (FileService) new FTPServer();
        service.setPort(entity.getIntegerValue("port"));
        service.setBindingAddress(entity.getStringValue("bindingAddress"));
        service.setIdleTimeout(entity.getIntegerValue("idleTimeout"));
        service.setWelcomeMessage(entity.getStringValue("welcomeMessage"));
        service.setGoodbyeMessage(entity.getStringValue("goodbyeMessage"));
        EntityStore entityStore = packIn.getStore();
        // Runs before configureFileSystem, which creates the purger that the try block below
        // starts.
        configureCommand(entityStore, entity);
        configureFileSystem(entity);
        configureIpAddressAccessControl(entityStore, entity);
        // Casts the service to FTPServer or SSHServer, so it must follow the construction above.
        configureSecureConnection(serviceType, entity);
        configureFileUploadCircuits(entityStore, entity);
        try {
            service.start();
            Trace.info("Started file service of type: " + service);
            filePurger.start();
        } catch (Exception e) {
            Trace.error("Failed to start file service of type: " + service, e);
        }
    }

    /**
     * Does nothing for fields that are still null, as on the first configure. A failure to stop
     * the server is logged and the purger is still stopped.
     */
    private void stopService() {
        if(service != null) {
            try {
                service.stop();
            } catch (Exception e) {
                Trace.error("Failed to stop file service: " + service);
            }
        }

        if(filePurger != null) {
           filePurger.stop();
        }
    }

    /**
     * Builds the in, out and quarantine directories and the purger that expires old files. A
     * MissingPropertyException from directory lookup is rethrown as an EntityStoreException so
     * that configure fails.
     */
    private void configureFileSystem(Entity entity)
        throws EntityStoreException
    {
        try {
            File inDir = getDirectory(entity, "inDir");
            File outDir = getDirectory(entity, "outDir");
            File quarantineDir = getDirectory(entity, "quarantineDir");
            boolean deleteFileOnSuccessfulResponse = entity.getBooleanValue("deleteFileOnSuccessfulResponse");
            fileSystem = new FileSystem(
                    inDir,
                    outDir,
                    quarantineDir,
                    entity.getBooleanValue("persistent"),
                    deleteFileOnSuccessfulResponse);
            String suffix = entity.getStringValue("responseSuffix");
            if(suffix != null) responseSuffix = new Selector<String>(suffix, String.class);
            service.setFileSessionManager(fileSystem);
            service.setFileHandlingPolicy(this);
            filePurger = new FilePurger();
            // Entity values are in seconds; for example, fileExpiry 3600 becomes 3,600,000 ms.
            filePurger.setFileExpiryTime(TimeUnit.SECONDS.toMillis(entity.getLongValue("fileExpiry")));
            filePurger.setSleepTime(TimeUnit.SECONDS.toMillis(entity.getLongValue("filePurgerSleepTime")));
            // The in directory is always purged, while out and quarantine are purged only when
            // their paths are absolute.
            filePurger.addDir(inDir);
            if(outDir.isAbsolute()) filePurger.addDir(outDir);
            if(quarantineDir.isAbsolute()) filePurger.addDir(quarantineDir);
        }
        catch(MissingPropertyException e) {
            throw new EntityStoreException("Cannot configure file system", e);
        }
    }

    /**
     * Evaluates the field as a selector against a dictionary that supplies only VINSTDIR, set to
     * the directory Config reports for it. Any other name in the value gets nothing from this
     * dictionary.
     */
    private File getDirectory(Entity entity, String fieldName)
        throws MissingPropertyException
    {
        String val = entity.getStringValue(fieldName);
        Selector<String> wildcardVal = new Selector<String>(val, String.class);
        Map<String,Object> props = new HashMap<String,Object>();
        props.put("VINSTDIR", Config.getVDirAsString("VINSTDIR"));
        return new File(wildcardVal.substitute(new Dictionary.MapAs(props)));
    }

    /**
     * No work is done at load; all setup happens in configure.
     */
    public void load(LoadableModule parent, String entityType) {}

    /**
     * Stops the server and the purger; the same path configure uses before rebuilding.
     */
    public void unload() {
        stopService();
    }

    /**
     * Called for each client connection, but only registered when at least one IP list is
     * non-empty. An address shorter than four bytes is refused. Otherwise it must match an allowed
     * entry, if there are any, and must match no blocked entry.
     */
    public boolean accept(InetAddress address) 
    {
        if (Trace.isDebugEnabled()) Trace.debug("Checking address: " + address);
        InetSocketAddress inetAddr = new InetSocketAddress(address, 0);
        byte[] byteAddr = inetAddr.getAddress().getAddress();
        int minByteAddrLen = 4;
        // Address size will be 4 for IPv4 and 16 for IPv6
        if(byteAddr == null || byteAddr.length < minByteAddrLen) {
            Trace.error("Failed to accept connection. Invalid client IP address: " + address);
            return false;
        }
        // The int form is what AccessControl.match compares against each entry's address and mask.
        int clientAddress = IpProcessor.byteArrayToInt(byteAddr);
        if(Trace.isDebugEnabled()) {
            Trace.debug("int value is: " + clientAddress);
        }
        // Starts as true, so an empty allowed list leaves only the blocked list to decide.
        boolean allow = true;
        if(allowed.size() > 0) {
            allow = inList(allowed, clientAddress);
            if(Trace.isDebugEnabled()) Trace.debug("In allowed list: " + allow);
        }
        if(allow) {
            if(blocked.size() > 0) {
                boolean block = inList(blocked, clientAddress);
                if(Trace.isDebugEnabled()) Trace.debug("In blocked list: " + block);
                if(block) {
                    Trace.error("Failed to accept connection. Client IP address " + address + " is blocked");
                }
                allow = !block;
            }
        }
        return allow;
    }

    /**
     * The Disposer frame pushed here is popped and disposed in finally, so resources registered
     * while the circuit runs are released even if authentication throws.
     */
    public boolean authenticate(java.net.SocketAddress clientSocketAddress, String username, String password) {
        Disposer.pushForThread();
        try {
            return authenticateEx(clientSocketAddress, username, password);
        }
        finally {
            Disposer.popForThread().disposeAll();
        }
    }

    /**
     * Same Disposer bracket as the password overload; both share authenticateEx.
     */
    public boolean authenticate(java.net.SocketAddress clientSocketAddress, String username, PublicKey publicKey) {
        Disposer.pushForThread();
        try {
            return authenticateEx(clientSocketAddress, username, publicKey);
        }
        finally {
            Disposer.popForThread().disposeAll();
        }
    }

    /**
     * The type of the credential picks the circuit: PublicKey uses pubKeyAuthCircuit and String
     * uses pwdAuthCircuit. A missing circuit, a null or other credential type, or any exception
     * during the run is logged and yields false. The message is completed in finally on every
     * path.
     */
    private boolean authenticateEx(java.net.SocketAddress clientSocketAddress, String username, Object cred) 
    {
        Message message = new Message(null, this);
        try {
            message.put("authentication.subject.id", username);
            message.put("ftp.client.ipaddress", clientSocketAddress);
            InvocationContext ic = null;
            if(cred instanceof PublicKey) {
                if(pubKeyAuthCircuit == null) {
                    throw new EntityStoreException("Public key received from user. No public key authentication policy specified for this file service.");
                }
                message.put("authentication.subject.public.key", cred);
                ic = new InvocationContext(this, lastChanceHandler, pubKeyAuthCircuit);
            }
            else if (cred instanceof String){
                if(pwdAuthCircuit == null) {
                    throw new EntityStoreException("Password received from user. No password authentication policy specified for this file service.");
                }
                message.put("authentication.subject.password", cred);
                ic = new InvocationContext(this, lastChanceHandler, pwdAuthCircuit);
            }
            else {
                throw new RuntimeException("Unknown or null authentication credential received.");
            }
            int retCode = InvocationEngine.processMessage(ic, message);
            // 2 signals a successful policy run
            if(retCode == 2) {
                // Stored under the username so that setAuthMessageProperties can attach the same
                // credential to messages for this user's uploads.
                fileSystem.setCredentials(username, cred);
                return true;
            }
            else {
                Trace.error("Failed to authenticate user '" + username + "'");
                return false;
            }
        }
        catch(Exception e) {
            Trace.error("Failed to authenticate user '" + username + "'", e);
        }
        finally {
            message.complete();

        }
        // Reached only after an exception was caught above.
        return false;
    }

    /**
     * Record type "filetransfer" under the operations event type; it holds the address, file,
     * direction, service type and size of each transfer.
     */
    private static class FTPEvent extends VariantType
    {
        private StringField remoteAddr = new StringField(this, "remoteAddr");
        private StringField uploadFile = new StringField(this, "uploadFile");
        private StringField direction = new StringField(this, "direction");
        private StringField servicetype = new StringField(this, "servicetype");
        private IntegerField size=new IntegerField(this,"size");

        FTPEvent() {
            super("filetransfer", OPEventType.instance());
        }
    }

    /**
     * Brackets the upload handling in a per-thread Disposer frame; exceptions from fileUploadedEx
     * still propagate to the server after disposal.
     */
    public void fileUploaded(FileServiceSession session, File absFilePath)
        throws Exception
    {
        Disposer.pushForThread();
        try {
            fileUploadedEx(session, absFilePath);
        }
        finally {
            Disposer.popForThread().disposeAll();
        }
    }
    
    /**
     * Processes one uploaded file through audit recording, the ignore check, circuit selection and
     * output writing. result starts as "success" and every failure path overwrites it. After
     * finally, it decides whether the input is moved to output or quarantined.
     */
    private void fileUploadedEx(FileServiceSession session, File absFilePath)
        throws Exception
    {
        Message message = null;
        Body in = null;
        InputStream mdnIn = null;
        OutputStream out = null;
        // Stays empty unless responseSuffix is set and evaluated, so output and quarantine names
        // then get no added suffix.
        String suffix = "";
        String result = "success";
        File partFile = null;
        CorrelationID id = 
          (getAuditSettings().getOpsSettingsUsage().equals("SYSTEM"))? new CorrelationID() : new CorrelationID(getAuditSettings());
        Leg leg = null;
        // Paired with inactive in finally, which runs on every exit, including the early return
        // for ignored files.
        id.active();
        try {
            // When inbound transactions are recorded, the leg gets the transfer details and a full
            // copy of the uploaded bytes as the "received" stream. leg stays null otherwise, and
            // each later leg step checks for that.
            if(id.getSettings().isRecordInboundTxns()) {
                leg = id.newLeg(ftpEvent, true);
                if(null != leg) {
                    ftpEvent.remoteAddr.set(leg.vo, session.getPeerAddress().toString());
                    ftpEvent.uploadFile.set(leg.vo, absFilePath.getCanonicalPath());
                    ftpEvent.servicetype.set(leg.vo, serviceType);
                    ftpEvent.direction.set(leg.vo, "up");
                    OPEventType.instance().subject.set(leg.vo, session.getAuthenticatedUser());
                    ftpEvent.size.set(leg.vo, absFilePath.length());
                    try(InputStream is = new FileInputStream(absFilePath);
                        EventStream os = new EventStream(id, "received",leg)) {
                        Util.relay(is, os);
                    }
                }
            }
            if(id.getSettings()!=null){
                // Returning here still runs finally, which closes the leg with status "ignore",
                // but it skips the move or quarantine step after it, so an ignored file stays
                // where it was uploaded.
                if (ignore(absFilePath)) {
                    if(null!=leg)
                      OPEventType.instance().finalStatus.set(leg.vo, "ignore");
                    result = "ignore";
                    return;
                }
            }


            message = new Message(id, this);
            message.setLogMask(logMask);
            message.setPayloadMask(payloadMask);
            message.setPayloadProcessor(PayloadProcessorFactory.createPayloadProcessor());
            if(responseSuffix != null) {
                suffix = responseSuffix.substitute(message);
            }
            // The username comes from parsing the file's path, and its credential is the one
            // stored by a successful login.
            setAuthMessageProperties(absFilePath, message);
            message.put("file.src.path", absFilePath.getAbsolutePath());
            message.put("file.src.name", absFilePath.getName());
            message.put("ftp.file.name", absFilePath.getName());
            message.put("ftp.client.ipaddress", session.getPeerAddress());
            message.put("monitoring.enabled", Boolean.valueOf(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
            message.put("message.protocol.type", service.getProtocol() + "-local");
            // For example, port 2121 and file /data/in/alice/a.txt give "2121//data/in/alice".
            message.put("message.source", service.getPort() + "/" + absFilePath.getParent());
            // Records the circuit path when the message completes, which happens in finally.
            message.addMessageListener(new MessageListenerAdapter()
                {public void onMessageCompletion(Message m) { recordCircuitPath(m); }});
            HeaderSet headers = new HeaderSet();
            String fileExtension = FileUtil.getExtension(absFilePath.getName());
            // Only an extension equal to "mdn" takes the MIME path; every other file is wrapped as
            // a raw body.
            final boolean isMDN = fileExtension.equals("mdn");
            ContentSource source;
            ContentType type;
            if (isMDN) {
            	Trace.debug("Treating uploaded file as an MDN - using existing MDN MIME headers.");
            	// The header parse reads from this stream, and the same stream then supplies the
            	// body. It is closed in finally, not here.
            	mdnIn = new FileInputStream(absFilePath);
            	headers.parseMIME(mdnIn);
            	traceHeaders(headers);
            	source = new InputStreamContentSource(mdnIn);
            	String contentType = headers.getHeader("Content-Type");
            	if(Trace.isDebugEnabled()) Trace.debug("Content-type is: " + contentType);
            	// A missing or empty Content-Type falls back to multipart/related.
            	if (null == contentType || contentType.equals("")) 
            		type = new ContentType(ContentType.Authority.MIME, Body.CT_MULTIPART_RELATED.getType());
            	else {
            		type = new ContentType(ContentType.Authority.MIME, contentType);
            	}
            } else {
            	Trace.debug("Treating uploaded file as raw file - creating new MIME headers.");
            	source = new FileContentSource(absFilePath);
            	// The type is looked up from the extension with a leading dot, so "report.xml"
            	// looks up ".xml".
            	type = MimeType.typeForExtension("." + fileExtension);
            	headers.addHeader("Content-Type", type);
            }
            in = Body.create(headers, type, source);
            message.put("content.body", in);
            // No match leaves result as "no policy", which quarantines the file.
            Circuit circuit = getCircuitInvocation(absFilePath.getName());
            if(circuit == null) {
                if(Trace.isDebugEnabled()) Trace.debug("Could not find policy match for file: " + absFilePath);
                result = "no policy";
            }
            else {
                InvocationContext ic = new InvocationContext(this, lastChanceHandler, circuit);
                int retCode = InvocationEngine.processMessage(ic, message);
                if(retCode != 2) {
                    result = "policy failed";
                }
                else {
                    // Output goes first to a ".part" file in the out directory, and is renamed to
                    // its final name only after finally has closed the stream.
                    partFile = fileSystem.getOutFile(absFilePath, ".part");
                    if(Trace.isDebugEnabled()) Trace.debug("part file is: " + partFile.getAbsolutePath());
                    out = new FileOutputStream(partFile);
                    // Read back from the message rather than reusing in, because the circuit run
                    // may have replaced content.body.
                    Body body = (Body) message.get("content.body");
                    // The "sent" copy is written only when a leg exists and outbound transactions
                    // are recorded.
                    if(null!=leg &&
                        id.getSettings().isRecordOutboundTxns()) {
                        try(EventStream os = new EventStream(id, "sent", leg)) {
                            body.write(os, 64);
                        }
                    }
                    body.write(out, 68);
                }
            }
        }
        catch(Throwable t) {
            // Catches Throwable so that cleanup and quarantine still happen. If the error has no
            // message, result becomes null, which still differs from "success".
            Trace.error("Failed to process uploaded file.", t);
            result = t.getMessage();
        }
        finally {
            // out is closed before the move below, and message.complete fires the circuit-path
            // listener. The leg's final status is the result reached by this point.
            if(out != null) out.close();
            if(message != null) {
                TrafficMonitorMessageListener.instance().logFinalPayload(message);
                message.complete();
            }
            if(mdnIn != null) mdnIn.close();
            if(null!=leg) {
                OPEventType.instance().finalStatus.set(leg.vo, result);
                id.closeLeg(leg);
            }
            id.inactive();
        }
        // On success the part file becomes the destination with the suffix, and the uploaded input
        // is deleted. Any other result sends the input to quarantine with the same suffix.
        if("success".equals(result)) {
            File dest = fileSystem.getOutFile(absFilePath, suffix);
            if (Trace.isDebugEnabled()) Trace.debug("dest file is: " + dest.getAbsolutePath());
            FileSystem.moveFile(partFile, dest, false);
            fileSystem.deleteFile(absFilePath);
        }
        else {
            fileSystem.quarantineFile(absFilePath, suffix);
        }
    }

	/**
	 * Logs every header value at debug level only. The finally block keeps the trace indentation
	 * balanced even if header iteration throws.
	 */
	private void traceHeaders(final HeaderSet headers) {
		if (!Trace.isDebugEnabled()) return;
		Trace.debug("MIME Header Name/Value Pairs: { ");
		Trace.indentEnter();
		try {
			Iterator<String> names = headers.getHeaderNames();
			while (names.hasNext()) {
				String name = names.next();
				Iterator<String> values = headers.getHeaders(name);
				while (values.hasNext()) {
					String val = values.next();
					Trace.debug(name + " = " + val);
				}
			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
	}

    /**
     * If no credential was stored for the parsed username, or it has another type, an error is
     * logged and the message carries only the subject id.
     */
    private void setAuthMessageProperties(File absFilePath, Message message) {
        String username = fileSystem.parse(absFilePath).userName;
        message.put("authentication.subject.id", username);
        Object cred = fileSystem.getCredentials(username);
        if(cred instanceof String) {
            message.put("authentication.subject.password", cred);
        }
        else if(cred instanceof PublicKey) {
            message.put("authentication.subject.public.key", cred);
        }
        else {
            Trace.error("Unknwon credential type: " + cred);
        }
    }

    /**
     * FTPS gets a key manager built from the referenced certificate chain and key, plus the
     * implicit-SSL flag. SFTP gets a host key provider and an optional public-key circuit. The
     * password circuit and its policy registration apply to every service type.
     */
    private void configureSecureConnection(String serviceTypeIn, Entity entity)
        throws EntityStoreException 
    {
        if("ftps".equals(serviceTypeIn)) {
            // The cast holds because configure builds an FTPServer for every type other than
            // "sftp".
            FTPServer ftps = (FTPServer) service;
            ESPK ref = entity.getReferenceValue("sslCertificate");
            Credentials sslCredentials = Credentials.getFenlefenCredentials(ref);
            X509KeyManager keyManager = new SSLKeyManager(sslCredentials.chain, sslCredentials.key);
            ftps.setSslConfiguration(keyManager);
            ftps.setImplicitSsl(entity.getBooleanValue("useImplicitFtps"));
        }
        else if("sftp".equals(serviceTypeIn)) {
            SSHServer sftp = (SSHServer)service;
            try {
                sftp.setKeyPairProvider(new FenlefenKeyPairProvider(entity));
            }
            catch (Exception e) {
                // Any failure building the key pair provider aborts configure as an
                // EntityStoreException.
                throw new EntityStoreException("Cannot configure sftp key pair", e);
            }
            pubKeyAuthCircuit = getRef(entity, "pubKeyAuthCircuit");
            if(pubKeyAuthCircuit != null) {
                // The public-key policy is registered only when a circuit exists, so SFTP without
                // one never gets this callback for keys.
                sftp.setPublicKeyAuthenticationPolicy(this);
            }
        }
        pwdAuthCircuit = getRef(entity, "passwordAuthCircuit");
        if(pwdAuthCircuit != null) {
            service.setPasswordAuthenticationPolicy(this);
        }
    }

    /**
     * Runs inside message completion. Catching Throwable keeps a logging failure from escaping
     * from complete in the finally block of fileUploadedEx.
     */
    private void recordCircuitPath(Message m) {
        try {
            CircuitPath.logPaths(m);
        }
        catch(Throwable t) {
            Trace.error("Failed to record circuit path", t);
        }
    }

    /**
     * Inner class because it uses pack to resolve the policy reference. The pattern is compiled
     * once, so an invalid regex fails configure.
     */
    private class PatternPolicyPair {
        private Pattern regularExpr;
        private Circuit circuit;
        PatternPolicyPair(Entity entity)
            throws EntityStoreException
        {
            String pattern = entity.getStringValue("pattern");
            if(pattern == null) {
                throw new EntityStoreException("Regular Expression is not set for " + entity.getPK());
            }
            regularExpr = Pattern.compile(pattern);
            circuit = pack.getCircuit(entity.getReferenceValue("policy"));
        }
    }

    /**
     * Rebuilt on every configure; the order returned by listChildren sets match priority. The
     * ignore pattern is refreshed afterwards.
     */
    private void configureFileUploadCircuits(EntityStore entityStore, Entity parent)
        throws EntityStoreException 
    {
        fileUploadCircuits = new ArrayList<PatternPolicyPair>();
        EntityType type = entityStore.getTypeForName("PatternPolicyPair");
        for(ESPK pk : entityStore.listChildren(parent.getPK(), type)) {
            Entity entity = entityStore.getEntity(pk);
            PatternPolicyPair ppp = new PatternPolicyPair(entity);
            fileUploadCircuits.add(ppp);
        }
        configureFilesToIgnore();
    }

    /**
     * Any failure while reading or compiling the system property leaves ignoring off instead of
     * failing configure.
     */
    private void configureFilesToIgnore()
        throws EntityStoreException
    {
        try {
            filesToIgnoreRegularExpr = Pattern.compile(SystemProperty.IgnoreFilesUploadRegex.getString());
        }
        catch(Throwable t) {
            filesToIgnoreRegularExpr = null;
        }
    }

    /**
     * Matches the whole file name, not the path, against the ignore pattern.
     */
    private boolean ignore(File absFilePath) {
        if(filesToIgnoreRegularExpr != null && filesToIgnoreRegularExpr.matcher(absFilePath.getName()).matches()) {
            if(Trace.isDebugEnabled()) {
                Trace.debug("File name ignored: " + absFilePath.getName() +
                    ". Configure file names to ignore by setting java System property: " +
                    SystemProperty.IgnoreFilesUploadRegex.getName() + ". This defaults to: " +
                    SystemProperty.IgnoreFilesUploadRegex.getDefaultValue() + ". It's currently set to: " +
                    filesToIgnoreRegularExpr);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null when the list is empty or no pattern matches the entire name.
     */
    private Circuit getCircuitInvocation(String in) {
        if(Trace.isDebugEnabled()) Trace.debug("Looking for policy match against file name: " + in);
        for(PatternPolicyPair ppp : fileUploadCircuits) {
            if(ppp.regularExpr.matcher(in).matches()) {
                return ppp.circuit;
            }
        }
        return null;
    }

    /**
     * Returns null when the field holds the store's null reference, which callers treat as "not
     * configured".
     */
    private Circuit getRef(Entity entity, String name)
        throws EntityStoreException
    {
        ESPK ref = entity.getReferenceValue(name);
        if(EntityStore.ES_NULL_PK != ref) {
            return pack.getCircuit(ref);
        }
        return null;
    }

    /**
     * Each FileTransferCommand child with enabled false disables the command it names. Enabled
     * entries change nothing, so those commands keep the server's default.
     */
    private void configureCommand(EntityStore entityStore, Entity parent)
        throws UnknownTypeException, EntityStoreException
    {
        EntityType type = entityStore.getTypeForName("FileTransferCommand");
        for(ESPK pk : entityStore.listChildren(parent.getPK(), type)) {
            Entity entity = entityStore.getEntity(pk);
            String command = entity.getStringValue("name");
            if(!entity.getBooleanValue("enabled")) {
                service.disableCommand(command);
            }
        }
    }

    /**
     * One address and mask entry, parsed once into ints for fast matching.
     */
    private static class AccessControl {
        private String addressString;
        private String maskString;
        private int mask;
        private int address;

        AccessControl(Entity entity)
            throws EntityStoreException
        {
            addressString = entity.getStringValue("ipAddress");
            maskString = entity.getStringValue("mask");
            address = IpAddress.splitString(addressString);
            mask =  IpAddress.splitString(maskString);
        }

        /**
         * Matches when client and entry agree on every bit set in the mask. With mask 0xFFFFFF00
         * and address 0x0A000100, client 0x0A000105 masks to 0x0A000100 and matches, while client
         * 0x0A000205 masks to 0x0A000200 and does not.
         */
        public boolean match(int clientAddress) {
            if((clientAddress & mask) == (mask & address)) {
                if(Trace.isDebugEnabled()) {
                    Trace.debug("Match found for: " + clientAddress +
                        " to address: " + addressString + ", mask:" + maskString);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * AccessControlList1 children fill allowed and AccessControlList2 children fill blocked. The
     * IP policy is registered only when either list has entries.
     */
    private void configureIpAddressAccessControl(EntityStore entityStore, Entity parent)
        throws UnknownTypeException, EntityStoreException
    {
        allowed = new ArrayList<AccessControl>();
        blocked = new ArrayList<AccessControl>();
        populate(entityStore, parent.getPK(), "AccessControlList1", allowed);
        populate(entityStore, parent.getPK(), "AccessControlList2", blocked);
        if(allowed.size() > 0 || blocked.size() > 0) {
            service.setIPAddressPolicy(this);
        }
    }

    /**
     * Appends one AccessControl per child of the given type, in store order; a bad entry aborts
     * configure.
     */
    private void populate(EntityStore entityStore, ESPK parent, String typeString, List<AccessControl> list)
        throws UnknownTypeException, EntityStoreException
    {
        EntityType type = entityStore.getTypeForName(typeString);
        for(ESPK pk : entityStore.listChildren(parent, type)) {
            Entity entity = entityStore.getEntity(pk);
            AccessControl accessControl = new AccessControl(entity);
            list.add(accessControl);
        }
    }

    /**
     * True on the first matching entry; an empty list gives false.
     */
    private boolean inList(List<AccessControl> list, int clientAddress) {
        for(AccessControl accessControl : list) {
            if(accessControl.match(clientAddress)) {
                return true;
            }
        }
        return false;
    }
}
