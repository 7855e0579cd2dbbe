/*
 * Runs an FTP, FTPS or SFTP server as a transport module and routes each uploaded file through a
 * policy circuit chosen by file name. configure stops any running server, builds a new one and its
 * FileSystem from the entity's settings, registers this object as the password, public-key,
 * IP-address and file-handling policy where configured, and then starts the server and the file
 * purger. Logins are checked by running an authentication circuit, and on a pass the credentials
 * are stored in the FileSystem so that fileUploaded can attach them to the upload's message.
 * fileUploaded records the transfer, runs the first circuit whose pattern matches, writes the
 * result to a .part file and then moves it to the out directory or quarantines the upload.
 */
package com.fenlefen.fileservice.integration;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.circuit.PayloadProcessorFactory;
import com.fenlefen.circuit.faulthandlers.GenericFaultProcessor;
import com.fenlefen.circuit.ip.IpAddress;
import com.fenlefen.circuit.ip.IpProcessor;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.common.util.FileUtil;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.EventStream;
import com.fenlefen.dwe.FileContentSource;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.el.SelectorString;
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
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.system.MimeType;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;
import com.fenlefen.vary.VariantType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.X509KeyManager;

/**
 * Serves as its own policy for all four interfaces, so the server calls back into accept,
 * authenticate and fileUploaded; every field those callbacks read is rebuilt by configure before
 * the server is started.
 */
public class FenlefenFileService extends TransportModule implements
		PasswordAuthenticationPolicy, PublicKeyAuthenticationPolicy,
		FileHandlingPolicy, IPAddressPolicy {

	/**
	 * Kept so that getRef and PatternPolicyPair can resolve circuit references through pack.cache.
	 */
	private SolutionPack pack;
	/**
	 * "sftp" builds an SSHServer and any other value builds an FTPServer, with "ftps" also getting
	 * SSL; the value is stamped on each transfer event.
	 */
	private String serviceType;

	public FenlefenFileService() {

	}

	/**
	 * Can be called again to reconfigure, because stopService halts the previous server and purger
	 * before any field is replaced.
	 */
	public void configure(SolutionPack pack, Entity entity) throws EntityStoreException {
		stopService();
		this.pack = pack;
		super.configure(pack, entity);

		this.logMask = (int) entity.getIntegerValue("logMask");
		this.payloadMask = (int) entity.getIntegerValue("payloadMask");
		serviceType = entity.getStringValue("serviceType");
		// Any value other than "sftp", including "ftps" or null, yields an FTPServer.
		service = "sftp".equals(serviceType) ? new SSHServer(getAuditSettings()) : new FTPServer(getAuditSettings());
		service.setPort(entity.getIntegerValue("port"));
		service.setBindingAddress(entity.getStringValue("bindingAddress"));
		service.setIdleTimeout(entity.getIntegerValue("idleTimeout"));
		service.setWelcomeMessage(entity.getStringValue("welcomeMessage"));
		service.setGoodbyeMessage(entity.getStringValue("goodbyeMessage"));

		EntityStore entityStore = pack.getStore();
		// Each step below needs service to exist, and configureFileSystem creates the filePurger
		// that is started further down.
		configureCommand(entityStore, entity);
		configureFileSystem(entity);
		configureIpAddressAccessControl(entityStore, entity);
		configureSecureConnection(serviceType, entity);
		configureFileUploadCircuits(entityStore, entity);

		// A start failure is only traced, so configure returns normally; because the exception
		// skips filePurger.start, the purger is not started either.
		try {
			service.start();
			Trace.info("Started file service of type: " + service);
			filePurger.start();
		} catch (Exception e) {
			Trace.error("Failed to start file service of type: " + service);
		}
	}

	/**
	 * Gracefully stops the underlying file service.
	 */
	private void stopService() {
		// Null on the first configure call, so there is nothing to stop; stop failures are traced
		// and not rethrown, so reconfiguration still proceeds.
		if (service != null) {
			try {
				service.stop();
			} catch (Exception e) {
				Trace.error("Failed to stop file service: " + service);
			}
		}
		if (filePurger != null) filePurger.stop();
	}

	/**
	 * Builds the FileSystem that the server uses for sessions and that holds login credentials,
	 * plus a purger over its directories; both purger settings are scaled by 1000, e.g. a
	 * fileExpiry of 3600 is passed on as 3600000.
	 */
	private void configureFileSystem(Entity entity) throws EntityStoreException {
		try {
			File inDir = getDirectory(entity, "inDir");
			File outDir = getDirectory(entity, "outDir");
			File quarantineDir = getDirectory(entity, "quarantineDir");
			boolean deleteFileOnSuccessfulResponse = entity.getBooleanValue("deleteFileOnSuccessfulResponse");
			fileSystem = new FileSystem(inDir, outDir, quarantineDir, entity.getBooleanValue("persistent"), deleteFileOnSuccessfulResponse);
			String suffix = entity.getStringValue("responseSuffix");
			// When unset, responseSuffix stays null and fileUploaded uses an empty suffix.
			if (suffix != null) responseSuffix = new SelectorString(suffix, String.class);
			service.setFileSessionManager(fileSystem);
			service.setFileHandlingPolicy(this);
			filePurger = new FilePurger();
			filePurger.setFileExpiryTime(entity.getLongValue("fileExpiry")*1000);
			filePurger.setSleepTime(entity.getLongValue("filePurgerSleepTime")*1000);

			// The in directory is always purged; the out and quarantine directories are purged
			// only when their resolved paths are absolute.
			filePurger.addDir(inDir);
			if (outDir.isAbsolute()) {
				filePurger.addDir(outDir);
			}
			if (quarantineDir.isAbsolute()) {
				filePurger.addDir(quarantineDir);
			}
		} catch (MissingPropertyException e) {
			throw new EntityStoreException("Cannot configure file system", e);
		}
	}

	/**
	 * Treats the field value as a selector expression whose only available property is VINSTDIR,
	 * read from Config, and turns the substituted string into a File; the caller wraps a
	 * MissingPropertyException in an EntityStoreException.
	 */
	private File getDirectory(Entity entity, String fieldName)  throws MissingPropertyException {
		String val = entity.getStringValue(fieldName);
		SelectorString<String> wildcardVal = new SelectorString<String>(val, String.class);
		Map<String,Object> props = new HashMap<String,Object>();
		props.put("VINSTDIR", Config.getVDirAsString("VINSTDIR"));
		return new File((String) wildcardVal.substitute(new Dictionary.MapAs(props)));
	}

	/**
	 * Nothing happens on load; the module is set up entirely through configure.
	 */
	public void load(LoadableModule parent, String entityType) {
	}

	/**
	 * Stops the server and purger so no callbacks arrive after unloading.
	 */
	public void unload() {
		stopService();
	}

	/**
	 * If neither the allowed nor blocked list is populated, this returns true.
	 */
	public boolean accept(InetAddress address) {
		Trace.debug("Checking address: " + address);
		// Reading the address back through an InetSocketAddress gives its raw bytes, and anything
		// shorter than four bytes is refused before conversion to an int.
		InetSocketAddress inetAddr = new InetSocketAddress(address, 0);
		byte[] byteAddr = inetAddr.getAddress().getAddress();
		if (byteAddr == null || byteAddr.length < 4) {
			Trace.error("Invalid client IP address");
			return false;
		}
		int clientAddress = IpProcessor.byteArrayToInt(byteAddr);
		Trace.debug("int value is: " + clientAddress);
		boolean allow = true;

		if (allowed.size() > 0) {
			allow = inList(allowed, clientAddress);
			Trace.debug("In allowed list: " + allow);
		}
		if (allow) {
			if (blocked.size() > 0) {
				boolean block = inList(blocked, clientAddress);
				Trace.debug("In blocked list: " + block);
				allow = !block;
			}
		}
		return allow;
	}

	/**
	 * Runs the password circuit on a short-lived message carrying the username and password; only
	 * a pass stores the pair in fileSystem, where setAuthMessageProperties later looks it up by
	 * username. Any exception counts as a rejection, and the finally block completes the message
	 * on every path.
	 */
	public boolean authenticate(String username, String password) {

		Message message = null;
		try {
			message = new Message(null, this);
			message.put("authentication.subject.id", username);
			message.put("authentication.subject.password", password);

			// 2 is the circuit's pass result
			if (InvocationEngine.processMessage(pwdAuthCircuit,
					message, lastChanceHandler, this) == 2) {
				fileSystem.setCredentials(username, password);
				return true;
			}
			return false;
		} catch(Exception e) {
			return false;
		}
		finally {
			if (message != null) message.complete();
		}

	}

	/**
	 * Will be used for SFTP (SSHServer).
	 */
	public boolean authenticate(String username, PublicKey publicKey) {

		Message message = null;
		try {
			message = new Message(null, this);
			message.put("authentication.subject.id", username);
			message.put("authentication.subject.public.key", publicKey);

			if (InvocationEngine.processMessage(pubKeyAuthCircuit, message, lastChanceHandler,
					this) == 2) {
				fileSystem.setCredentials(username, publicKey);
				return true;
			}
			return false;
		} catch(Exception e) {
			return false;
		}
		finally {
			if (message != null) message.complete();
		}

	}

	/**
	 * OPEventType of file transfer.
	 *
	 */
	private static class FTPEvent extends VariantType {
		public StringField remoteAddr = new StringField(this, "remoteAddr");
		public StringField uploadFile = new StringField(this, "uploadFile");
		public StringField direction = new StringField(this, "direction");
		public StringField servicetype = new StringField(this, "servicetype");
        public IntegerField size = new IntegerField(this, "size");

		public FTPEvent() {
			super("filetransfer", OPEventType.instance());
		}
	}

	private static FTPEvent ftpEvent = new FTPEvent();

	private Circuit pwdAuthCircuit;
	private Circuit pubKeyAuthCircuit;
	/**
	 * Kept in configuration order, and getCircuitInvocation returns the first entry whose pattern
	 * matches, so earlier entries take precedence.
	 */
	private List<PatternPolicyPair> fileUploadCircuits;
	/**
	 * Entries come from the AccessControlList1 children; blocked holds the AccessControlList2
	 * children.
	 */
	private List<AccessControl> allowed;
	private List<AccessControl> blocked;
	private FileSystem fileSystem;
	private FilePurger filePurger;
	/**
	 * Null when responseSuffix is not configured.
	 */
	private SelectorString<String> responseSuffix;

	@Override
	public void fileUploaded(FileServiceSession session, File absFilePath) throws Exception {
		Message message = null;
		Body in = null;
		OutputStream out = null;
		String suffix = "";
		String result = "success";
		File partFile = null;

		CorrelationID id = session.getCorrelationID();
		VariantObject leg = null;
		id.active();
		try {
			// When inbound recording is on, a leg is opened and the whole uploaded file is copied
			// into its "received" event stream before any policy runs.
			if (id.getSettings().isRecordInboundTxns()) {
				leg = id.newLeg(ftpEvent, true);
				ftpEvent.remoteAddr.set(leg, session.getPeerAddress().toString());
				ftpEvent.uploadFile.set(leg, absFilePath.getCanonicalPath());
				ftpEvent.servicetype.set(leg, serviceType);
				ftpEvent.direction.set(leg, "up");
				OPEventType.instance().subject.set(leg,
						session.getAuthenticatedUser());
				ftpEvent.size.set(leg, absFilePath.length());

				InputStream is = new FileInputStream(absFilePath);
				try {
					EventStream os = new EventStream(id, "received", OPEventType.getLeg(leg));
					try {
						Util.relay(is, os);
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
			}
            // Returning here still runs the finally block, which records "ignore" on the leg, but
            // the move and quarantine step after it is skipped, so the file stays where it is.
            if (ignore(absFilePath)) {
                result = "ignore";
                return;
			}

			message = new Message(session.getCorrelationID(), this);
			message.setLogMask(this.logMask);
			message.setPayloadMask(this.payloadMask);
			message.setPayloadProcessor(PayloadProcessorFactory.createPayloadProcessor());
			if(responseSuffix != null) {
				// Evaluated against the message before any of the file properties below are added.
				suffix = (String)responseSuffix.substitute(message);
			}
			setAuthMessageProperties(absFilePath, message);
			message.put("file.src.path", absFilePath.getAbsolutePath());
			message.put("file.src.name", absFilePath.getName());
			message.put("monitoring.enabled", new Boolean(GlobalMetricsMonitorWrapper.isMonitoringEnabled()));
			message.put("message.protocol.type", service.getProtocol() + "-local");
			message.put("message.source", service.getPort() + "/" + absFilePath.getParent());
			// Fires when message.complete runs in the finally block, so the circuit path is
			// recorded after the policy has finished.
			message.addMessageListener(new MessageListenerAdapter() {
				public void onMessageCompletion(Message m) {
					recordCircuitPath(m);
				}
			});

			ContentSource source;
			ContentType type;
			HeaderSet headers = new HeaderSet();
			
			String fileExtension = FileUtil.getExtension(absFilePath);
			// An .mdn file carries its own MIME headers; they are parsed from the stream, and the
			// body source then reads from that same stream.
			boolean isMDN = fileExtension.equals("mdn");
			
			if(isMDN) {
				Trace.debug("Treating uploaded file as an MDN - using existing MDN MIME headers.");
				InputStream is = new FileInputStream(absFilePath);  
				headers.parseMIME(is);
				traceHeaders(headers);
				source = new InputStreamContentSource(is);
				String contentType = (String)headers.get("Content-Type");
				Trace.debug("Content-type is: "+contentType);
				
				if(contentType == null || contentType.equals("")) {
					// A missing or empty Content-Type falls back to the type of
					// Body.CT_MULTIPART_RELATED.
					type = new ContentType(ContentType.Authority.MIME, Body.CT_MULTIPART_RELATED.getType());	
				} else {	
					type = new ContentType(ContentType.Authority.MIME, contentType);
				}
			} else {
				Trace.debug("Treating uploaded file as raw file - creating new MIME headers.");
				source = new FileContentSource(absFilePath);					
				String extension = FileUtil.getExtension(absFilePath);
				// Other files get a type looked up from their extension with a leading dot, e.g.
				// report.xml is looked up as ".xml".
				type = MimeType.typeForExtension("." + extension);
				headers.addHeader("Content-Type", type);
			}
			in = Body.create(headers, type, source);
			message.put("content.body", in);
			
			// Patterns are tested against the bare file name with matches(), so the whole name
			// must match; e.g. ".*\.xml" matches "a.xml" but not "a.xml.bak".
			Circuit circuit = getCircuitInvocation(absFilePath.getName());
			if(circuit == null) {
				Trace.debug("Could not find policy match for file: " + absFilePath);
				result =  "no policy";
			} else if (InvocationEngine.processMessage(circuit, message,
					lastChanceHandler, this) == 2) {
				// The body is read back from the message because the circuit may have replaced it,
				// and it is written to a .part file first so that the final name appears only
				// after a complete write.
				partFile = fileSystem.getOutFile(absFilePath, ".part");
				Trace.debug("part file is: " + partFile.getAbsolutePath());
				out = new FileOutputStream(partFile);
				Body body = (Body) message.get("content.body");
				
				// Outbound recording needs the leg opened for inbound recording, so it never
				// happens when inbound recording is off.
				if (null != leg && id.getSettings().isRecordOutboundTxns()) {
					EventStream os = new EventStream(id, "sent", OPEventType.getLeg(leg));
					body.write(os, 0x0000040);
					os.close();
				}

				body.write(out, 0x0000044);
			} else {
				result =  "policy failed";
			}
		} catch(Throwable t) {
			Trace.error("Failure", t);
			result =  t.getMessage();
		}
		finally {
			// Streams are closed and the body disposed before the message is completed and the leg
			// closed with its final status.
			if (out != null) out.close();
			if (in != null) in.dispose();
			if (message != null) message.complete();
			if (null != leg) {
				OPEventType.instance().finalStatus.set(leg, result);
				session.getCorrelationID().closeLeg(leg);
			}
			id.inactive();
		}

        if ("success".equals(result)) {
            // The .part output is moved to the out file named with the response suffix, and only
            // then is the original upload deleted.
            File dest = fileSystem.getOutFile(absFilePath, suffix);
				
            Trace.debug("dest file is: " + dest.getAbsolutePath());
            FileSystem.moveFile(partFile, dest, false);
            fileSystem.deleteFile(absFilePath);					
        } else {
            // Reached for "no policy", "policy failed" and every error, each of which keeps the
            // original upload in quarantine.
            fileSystem.quarantineFile(absFilePath, suffix);
        }
	}
	
	/**
	 * Logs every value of every header, so repeated headers appear once per value; the finally
	 * block restores the trace indentation even if iteration fails.
	 */
	private void traceHeaders(HeaderSet headers) {
		
		Trace.verbose("MIME Header Name/Value Pairs: { ");
		Trace.indentEnter();
		try {
			Iterator<String> names = headers.getHeaderNames();
			
			while(names.hasNext()) {
				String name = (String)names.next();
				Iterator<String> values = headers.getHeaders(name);
				
				while(values.hasNext()) {
					String val = (String)values.next(); 
					Trace.debug(name + " = " + val);
				}
			}
		} finally {
			Trace.indentLeave();
			Trace.debug("}");
		}
	}

	/**
	 * The username is parsed from the upload's path, and the credential stored at login is
	 * attached under the key matching its type; if none is found, the message goes on without a
	 * credential and the case is only traced.
	 */
	private void setAuthMessageProperties(File absFilePath, Message message) {
		String username = fileSystem.parse(absFilePath).userName;
		message.put("authentication.subject.id", username);
		Object cred = fileSystem.getCredentials(username);
		if (cred instanceof String) {
			message.put("authentication.subject.password", cred);
		} else if (cred instanceof PublicKey) {
			message.put("authentication.subject.public.key", cred);
		} else {
			Trace.error("Unknwon credential type: " + cred);
		}
	}

	/**
	 * For "ftps" the referenced certificate chain and key feed an SSL key manager, and for "sftp"
	 * a key pair provider is installed, plus the public-key policy when that circuit is set. The
	 * password policy applies to every type but is registered only when passwordAuthCircuit is
	 * set.
	 */
	private void configureSecureConnection(String serviceType, Entity entity) throws EntityStoreException {
		if ("ftps".equals(serviceType)) {
			FTPServer ftps = (FTPServer) service;
			ESPK ref  = entity.getReferenceValue("sslCertificate");
			Credentials sslCredentials = Credentials.getFenlefenCredentials(ref); 													
			X509KeyManager keyManager = new SSLKeyManager(sslCredentials.chain, sslCredentials.key);
			ftps.setSslConfiguration(keyManager);
			ftps.setImplicitSsl(entity.getBooleanValue("useImplicitFtps"));
		} else if ("sftp".equals(serviceType)) {
			SSHServer sftp = (SSHServer) service;
			try {
				sftp.setKeyPairProvider(new FenlefenKeyPairProvider(entity));
			} catch (Exception e) {
				throw new EntityStoreException("Cannot configure sftp key pair", e);
			}
			pubKeyAuthCircuit = getRef(entity, "pubKeyAuthCircuit");

			if (pubKeyAuthCircuit != null)
				sftp.setPublicKeyAuthenticationPolicy(this);
		}

		pwdAuthCircuit = getRef(entity, "passwordAuthCircuit");

		if (pwdAuthCircuit != null)
			service.setPasswordAuthenticationPolicy(this);
	}

	/**
	 * Runs only when the correlation settings ask for it; any failure is traced and swallowed so
	 * it cannot change the upload's outcome.
	 */
	private void recordCircuitPath(Message m) {
		if(!m.correlationId.getSettings().isRecordCircuitPath()) return;

		try {
			Writer output = new OutputStreamWriter(
						new BufferedOutputStream(
									new EventStream(m.correlationId, "circuitpath", -1)));

			try {
				CircuitPath.dumpPaths(output, m);
			} finally {
				output.close();
			}
		} catch(Throwable t) {
			Trace.error("Failed to record circuit path", t);
		}
	}

	/**
	 * Pairs a file-name pattern with the circuit to run, both resolved once at configure time; an
	 * invalid pattern throws PatternSyntaxException out of configure.
	 */
	private class PatternPolicyPair {
		private Pattern regularExpr;
		private Circuit circuit;

		public PatternPolicyPair(Entity entity) throws EntityStoreException {
			regularExpr = Pattern.compile(entity.getStringValue("pattern"));
			circuit = pack.cache.getCircuit(entity.getReferenceValue("policy"));
		}
	}

	/**
	 * Rebuilds the list on every configure, and the order returned by listChildren sets the
	 * matching precedence.
	 */
	private void configureFileUploadCircuits(EntityStore entityStore, Entity parent) throws EntityStoreException {
		fileUploadCircuits = new ArrayList<PatternPolicyPair>();

		EntityType type = entityStore.getTypeForName("PatternPolicyPair");
		for (ESPK pk : entityStore.listChildren(parent.getPK(), type)) {
			Entity entity = entityStore.getEntity(pk);
			PatternPolicyPair ppp = new PatternPolicyPair(entity);
			fileUploadCircuits.add(ppp);
		}
		// The ignore pattern is re-read from the system property on each configure, so a changed
		// property takes effect on reconfiguration.
		configureFilesToIgnore();
	}

    private static final String IGNORE_FILES_REG_EXP = "file.upload.ignore";
    /**
     * Matches any name ending in ".part", e.g. "data.csv.part".
     */
    private static final String DEFAULT_IGNORE_FILES_REG_EXP = ".*\\.part$";
    private Pattern filesToIgnoreRegularExpr;
    private void configureFilesToIgnore() throws EntityStoreException {
        try {
            filesToIgnoreRegularExpr = Pattern.compile(System.getProperty(IGNORE_FILES_REG_EXP, DEFAULT_IGNORE_FILES_REG_EXP));
		} catch (Throwable t) {
            // An invalid pattern in the system property falls back to the default pattern.
            Trace.error("Invalid pattern in system property " + IGNORE_FILES_REG_EXP, t);
            filesToIgnoreRegularExpr = Pattern.compile(DEFAULT_IGNORE_FILES_REG_EXP);
        }
    }

    /**
     * Tests only the bare file name, and the whole name must match the pattern.
     */
    private boolean ignore(File absFilePath) {
        if (filesToIgnoreRegularExpr.matcher(absFilePath.getName()).matches()) {
			Trace.debug(
				new StringBuilder().append("File name ignored: ").append(absFilePath.getName()).
						append(". Configure file names to ignore by setting java System property: ").append(IGNORE_FILES_REG_EXP).
						append(". This defaults to: ").append(DEFAULT_IGNORE_FILES_REG_EXP).append(". It's currently set to: ").
						append(filesToIgnoreRegularExpr).toString());
            return true;
        }
        return false;
    }

	private Circuit getCircuitInvocation(String in) {
		Trace.debug("Looking for policy match against file name: " + in);
		
		for (PatternPolicyPair ppp : fileUploadCircuits) {
			if (ppp.regularExpr.matcher(in).matches()) {
				return ppp.circuit;
			}
		}
		return null;
	}

	/**
	 * An unset reference equals ES_NULL_PK and yields null, which leaves the matching
	 * authentication policy unregistered.
	 */
	private Circuit getRef(Entity entity,  String name) throws EntityStoreException {
		ESPK ref = entity.getReferenceValue(name);
		if (EntityStore.ES_NULL_PK != ref) {
			return pack.cache.getCircuit(ref);
		}
		return null;
	}

	/**
	 * Only disables commands whose entry has enabled false; commands without an entry, or with
	 * enabled true, are left as they are.
	 */
	private void configureCommand(EntityStore entityStore, Entity parent) throws UnknownTypeException, EntityStoreException {
		EntityType type = entityStore.getTypeForName("FileTransferCommand");
		for (ESPK pk : entityStore.listChildren(parent.getPK(), type)) {
			Entity entity = entityStore.getEntity(pk);
			String command = entity.getStringValue("name");
			if (!entity.getBooleanValue("enabled")) {
				service.disableCommand(command);
			}
		}
	}

	/**
	 * Address and mask are converted to ints once at configure time; the original strings are kept
	 * only for trace output.
	 */
	private static class AccessControl {
		String addressString;
		String maskString;
		int mask;
		int address;

		public AccessControl(Entity entity) throws EntityStoreException {
			this.addressString = entity.getStringValue("ipAddress");
			this.maskString = entity.getStringValue("mask");
			address = IpAddress.splitString(addressString);
			mask = IpAddress.splitString(maskString);
		}

		public boolean match(int clientAddress) {
			// A client matches when its bits under the mask equal the entry's bits under the same
			// mask; e.g. mask 0xFFFFFF00 and address 0xC0A80100 match client 0xC0A8014D, and a
			// zero mask matches every client.
			if ((clientAddress & mask) == (mask & address)) {
				Trace.debug("Match found for: " + clientAddress
						+ " to address: " + addressString + ", mask:" + maskString);
				return true;
			}
			return false;
		}

	}

	/**
	 * With both lists empty no IP policy is registered, so the server never calls accept.
	 */
	private void configureIpAddressAccessControl(EntityStore entityStore, Entity parent) throws UnknownTypeException, EntityStoreException {
		allowed = new ArrayList<AccessControl>();
		blocked = new ArrayList<AccessControl>();
		populate(entityStore, parent.getPK(), "AccessControlList1", allowed);
		populate(entityStore, parent.getPK(), "AccessControlList2", blocked);

		if (allowed.size() > 0 || blocked.size() > 0) {
			service.setIPAddressPolicy(this);
		}
	}

	/**
	 * Adds one AccessControl per child of the given type, in the order listChildren returns them.
	 */
	private void populate(EntityStore entityStore, ESPK parent, String typeString, List<AccessControl> list) throws UnknownTypeException, EntityStoreException {
		EntityType type = entityStore.getTypeForName(typeString);
		for (ESPK pk : entityStore.listChildren(parent, type)) {
			Entity entity = entityStore.getEntity(pk);
			AccessControl accessControl = new AccessControl(entity);
			list.add(accessControl);
		}
	}

	private boolean inList(List<AccessControl> list, int clientAddress) {
		for (AccessControl accessControl : list) {
			if (accessControl.match(clientAddress))
				return true;
		}
		return false;
	}

	/**
	 * One fault handler shared by every circuit invocation in this module.
	 */
	private final GenericFaultProcessor lastChanceHandler = new GenericFaultProcessor();
	/**
	 * Null until the first configure call, which stopService relies on.
	 */
	private FileService service = null;
	/**
	 * Set in configure from the entity and copied onto each upload's message together with
	 * payloadMask.
	 */
	private int logMask;
	private int payloadMask;
}
