/*
 * Runs an embedded ActiveMQ broker as a loadable module. configure reads the entity's enabled flag
 * and merges system properties, two config files and entity values into one Properties map. From
 * that map doConfigure builds an AmaBrokerManager, a shared-file broker registry and a manager
 * thread, and writes the connection schema, port, query and key and trust managers into static
 * AmaStaticConfiguration fields. The manager thread starts the registry and then the manager,
 * waits until the manager stops, and after a delay tries again for as long as running is true.
 * configure always stops any earlier thread first, and unload stops it only when the module is
 * enabled.
 */
package com.fenlefen.ama;

import com.fenlefen.ama.broker.security.MinimalTrustManagerWithCA;
import com.fenlefen.ama.broker.security.X509ClientServerKeyManager;
import com.fenlefen.ama.jndi.AmaStaticConfiguration;
import com.fenlefen.ama.registry.SFSBrokerRegistry;
import com.fenlefen.ama.rest.AMARestServlet;
import com.fenlefen.common.Config;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.X509KeyManager;

import org.apache.activemq.broker.BrokerStoppedException;
import org.slf4j.Logger;

public final class AmaModule implements LoadableModule {
	private static final String AMA_THREAD_NAME = "Embedded ActiveMQ Service";
	/**
	 * Pause in milliseconds (10 s) that run sleeps after the broker stops and before it starts
	 * registry and manager again.
	 */
	private static final long AMA_BROKER_RESTART_DELAY = 10_000L;
	private static final String ENV_BROKER = "env.BROKER";
	// Configurable parameters available only as Environment settings
	public static final String USE_JMX_PROPERTY = ENV_BROKER + ".USEJMX";
	public static final String USE_CACHE_PROPERTY = ENV_BROKER + ".USECACHE";
	public static final String ENABLE_AUDIT_PROPERTY = ENV_BROKER + ".ENABLEAUDIT";
	public static final String REPLAY_WHEN_NO_CONSUMER_PROPERTY = ENV_BROKER + ".REPLAYNOCONSUMER";
	public static final String NETWORK_STATIC_BRIDGE_PROPERTY = ENV_BROKER + ".STATICBRIDGE";
	public static final String NETWORK_CONDUIT_SUBSCRIPTION_PROPERTY = ENV_BROKER + ".CONDUITSUBSCRIPTION";
	public static final String NETWORK_DUPLEX_PROPERTY = ENV_BROKER + ".DUPLEX";
	public static final String NETWORK_SUPPRESS_DUPLICATE_SUBSCRIPTION = ENV_BROKER + ".SUPPRESSDUPLICATESUBSCRIPTION";
	public static final String SLAVE_FAIL_IF_LOCK_PROPERTY = ENV_BROKER + ".SLAVESFAILIFLOCK";
	public static final String MASTER_LOCK_ACQUIRE_INTERVAL_PROPERTY = ENV_BROKER + ".MASTERACQUIREINTERVAL";
	public static final String SLAVE_LOCK_ACQUIRE_INTERVAL_PROPERTY = ENV_BROKER + ".SLAVEACQUIREINTERVAL";
	public static final String SLAVE_LOCK_KEEP_ALIVE_PERIOD_PROPERTY = ENV_BROKER + ".SLAVELOCKKEEPALIVEPERIOD";
	public static final String SLAVE_KEEP_ALIVE_PROPERTY = ENV_BROKER + ".SLAVEKEEPALIVEPERIOD";
	public static final String SLAVE_START_INTERVAL_PROPERTY = ENV_BROKER + ".SLAVESTARTINTERVAL";
	public static final String CONNECTOR_REBALANCE_CLUSTER_CLIENTS_PROPERTY = ENV_BROKER
			+ ".REBALANCECLUSTERCLIENTS";
	public static final String CONNECTOR_UPDATE_CLUSTER_CLIENTS_PROPERTY = ENV_BROKER
			+ ".UPDATECLUSTERCLIENTS";
	public static final String CONNECTOR_UPDATE_CLUSTER_CLIENTS_ON_REMOVE_PROPERTY = ENV_BROKER
			+ ".UPDATECLUSTERCLIENTSONREMOVE";
	public static final String CONNECTOR_AUDIT_NETWORK_PRODUCERS_PROPERTY = ENV_BROKER
			+ ".AUDITNETWORKPRODUCERS";
	public static final String PERSISTENCE_ADAPTER_CLASS_PROPERTY = ENV_BROKER + ".PERSISTENCE";
	// Configurable parameters available as Environment settings, several also mapped from Entity settings
	public static final String ENV_BROKER_PORT_PROP = ENV_BROKER + ".PORT";
	public static final String ENV_BROKER_INTERFACE_PROP = ENV_BROKER + ".INTERFACE";
	public static final String ENV_BROKER_GROUPID_PROP = ENV_BROKER + ".GROUP";
	public static final String ENV_BROKER_GROUPLOGIN_PROP = ENV_BROKER + ".GROUPLOGIN";
	public static final String ENV_BROKER_GROUPPASSWORD_PROP = ENV_BROKER + ".GROUPPASSWORD";
	public static final String ENV_BROKER_INSTANCEID_PROP = ENV_BROKER + ".INSTANCE";
	public static final String ENV_BROKER_SHARED_DIRECTORY_PROP = ENV_BROKER + ".SHAREDDIRECTORY";
	public static final String ENV_BROKER_USE_SSL_PROP = ENV_BROKER + ".USESSL";
	public static final String ENV_BROKER_SSL_CLIENT_AUTH_PROP = ENV_BROKER + ".SSLCLIENTAUTHREQUIRED";
	public static final String ENV_BROKER_SSL_CIPHER_SUITES_PROP = ENV_BROKER + ".SSLCIPHERSUITE";
	public static final String ENV_BROKER_REGISTRY_FILENAME_PROP = ENV_BROKER + ".REGISTRYFILENAME";
	public static final String ENV_BROKER_REGISTRY_CHECK_INTERVAL_PROP = ENV_BROKER + ".REGISTRYCHECKINTERVAL";
	public static final String ENV_BROKER_MAX_BROWSING_SIZE = ENV_BROKER + ".MAXBROWSINGSIZE";
	public static final String ENV_BROKER_MEMORY_LIMIT = ENV_BROKER + ".MEMORYLIMIT";
	public static final String ENV_BROKER_STOREUSAGE_LIMIT = ENV_BROKER + ".STORAGELIMIT";
	public static final String ENV_BROKER_TEMPDISK_LIMIT = ENV_BROKER + ".TEMPDISKLIMIT";
	public static final String ENV_BROKER_DISKUSAGE_SCANPERIOD = ENV_BROKER + ".DISKSAGESCANPERIOD";
	public static final String ENV_BROKER_LIMITTRACKING_ENABLED = ENV_BROKER + ".USAGETRACKING";
	public static final String ENV_BROKER_ENABLE_HOSTNAME_VERIFICATION_PROP = ENV_BROKER
			+ ".HOSTNAMEVERIFICATIONENABLED";
	// Entity properties
	public static final String ENTITY_ENABLED_PROP = "enabled";
	public static final String ENTITY_BROKER_GROUPID_PROP = "networkBrokerGroupId";
	public static final String ENTITY_BROKER_GROUPLOGIN_PROP = "networkBrokerGroupLogin";
	public static final String ENTITY_BROKER_GROUPPASSWORD_PROP = "networkBrokerGroupPassword";
	public static final String ENTITY_BROKER_SHARED_DIRECTORY_PROP = "sharedDirectory";
	public static final String ENTITY_BROKER_PORT_PROP = "port";
	public static final String ENTITY_BROKER_INTERFACE_PROP = "listenInterface";
	public static final String ENTITY_BROKER_AUTN_POLICY_PROP = "authentiationFilterCircuit";
	public static final String ENTITY_BROKER_USE_SSL_PROP = "useSSL";
	public static final String ENTITY_BROKER_SSL_CERTIFICATE_PROP = "SSLCertificate";
	public static final String ENTITY_BROKER_SSL_TRUSTED_CERTS_PROP = "SSLTrustedCerts";
	public static final String ENTITY_BROKER_SSL_CLIENT_AUTH_PROP = "SSLClientAuthRequired";
	public static final String ENTITY_BROKER_SSL_CIPHER_SUITES_PROP = "SSLCipherSuite";
	public static final String ENTITY_MAX_BROWSING_SIZE = "maxBrowsingSize";
	public static final String ENTITY_BROKER_MEMORY_LIMIT = "memoryLimit";
	public static final String ENTITY_BROKER_STOREUSAGE_LIMIT = "storeUsageLimit";
	public static final String ENTITY_BROKER_TEMPDISK_LIMIT = "tempDiskLimit";
	public static final String ENTITY_BROKER_LIMITTRACKING_ENABLED = "limitsTrackingEnabled";
	public static final String ENTITY_BROKER_ENABLE_HOSTNAME_VERIFICATION_PROP = "hostnameVerificationEnabled";

	/**
	 * Each row is {entity key, environment property key, isBoolean}. Boolean rows are read with
	 * getBooleanValue and stored as "true" or "false", and the other rows are read as strings. The
	 * group password has no row because entityStoreToProperty handles it separately, with
	 * encryption.
	 */
	private static final Object[][] keys = {

	{ ENTITY_BROKER_GROUPID_PROP, ENV_BROKER_GROUPID_PROP, false },
			{ ENTITY_BROKER_GROUPLOGIN_PROP, ENV_BROKER_GROUPLOGIN_PROP, false },
			{ ENTITY_BROKER_SHARED_DIRECTORY_PROP, ENV_BROKER_SHARED_DIRECTORY_PROP, false },
			{ ENTITY_BROKER_INTERFACE_PROP, ENV_BROKER_INTERFACE_PROP, false },
			{ ENTITY_BROKER_PORT_PROP, ENV_BROKER_PORT_PROP, false },
			{ ENTITY_BROKER_USE_SSL_PROP, ENV_BROKER_USE_SSL_PROP, true },
			{ ENTITY_BROKER_SSL_CLIENT_AUTH_PROP, ENV_BROKER_SSL_CLIENT_AUTH_PROP, true },
			{ ENTITY_BROKER_SSL_CIPHER_SUITES_PROP, ENV_BROKER_SSL_CIPHER_SUITES_PROP, false },
			{ ENTITY_MAX_BROWSING_SIZE, ENV_BROKER_MAX_BROWSING_SIZE, false },
			{ ENTITY_BROKER_MEMORY_LIMIT, ENV_BROKER_MEMORY_LIMIT, false },
			{ ENTITY_BROKER_STOREUSAGE_LIMIT, ENV_BROKER_STOREUSAGE_LIMIT, false },
			{ ENTITY_BROKER_TEMPDISK_LIMIT, ENV_BROKER_TEMPDISK_LIMIT, false },
			{ ENTITY_BROKER_ENABLE_HOSTNAME_VERIFICATION_PROP,
					ENV_BROKER_ENABLE_HOSTNAME_VERIFICATION_PROP, true } };

	private static final Logger log = AMALoggerFactory.getLogger(AmaModule.class);

	private static final String REGISTRY_FILE = "APIGateway.brokers.registry";

	/**
	 * Read once when the class is initialised, so it keeps the brokerQuery value from before any
	 * configure call changed that static field, and doConfigure can restore it later.
	 */
	private static final String DEFAULT_BROKER_QUERY = AmaStaticConfiguration.brokerQuery;

	private AmaModuleThread managerThread;
	/**
	 * Set by configure. unload uses it to decide whether a thread may need stopping.
	 */
	private boolean enabled = false;

	@Override
	public void load(LoadableModule parent, String typeName) {
		log.trace("Embedded ActiveMQ Service: loading...");
	}

	@Override
	public void unload() {
		log.trace("Embedded ActiveMQ Service: unloading...");
		// A disabled module has no running thread, because configure stopped the old one before it
		// cleared this flag.
		if (!enabled)
			return;
		stopAMAManagerThread();
	}

	@Override
	public void configure(ConfigContext ctx, Entity entity) throws EntityStoreException {
		// Any previous thread is stopped first, also when the module is now disabled, because a
		// Thread cannot be restarted.
		stopAMAManagerThread();
		// Enabled only when the entity exists, has the key and the value is true; a missing key
		// counts as disabled.
		enabled = entity != null && entity.containsKey(ENTITY_ENABLED_PROP)
				&& entity.getBooleanValue(ENTITY_ENABLED_PROP);
		if (!enabled)
			return;
		log.trace("Embedded ActiveMQ Service: configuring and starting...");
		// Every failure here is logged and swallowed, so loading carries on without a broker. If
		// doConfigure fails after it has created managerThread, that thread is never started, and
		// a later stop only clears the field because doStop returns when not running.
		try {
			doConfigure(ctx, entity);
			checkStart();
			startAMAManagerThread();
		} catch (Exception e) {
			log.error("Embedded ActiveMQ Service failed to start", e);
		}

	}

	private Properties getPropertiesFromFiles() {
		// System properties are only defaults. Values loaded from the files override them for
		// getProperty, but containsKey sees only the loaded entries and not the defaults.
		Properties props = new Properties(System.getProperties());
		// A missing system.properties is ignored without a trace, while a missing
		// envSettings.props is reported. The second file wins for any key that is in both.
		try (FileInputStream fis = new FileInputStream(new File(Config.getSystemConf(), "system.properties"))) {
			props.load(fis);
		} catch (IOException ex) {
		}
		try (FileInputStream fis = new FileInputStream(new File(Config.getUserConf(), "envSettings.props"))) {
			props.load(fis);
		} catch (IOException ex) {
			Trace.error("", ex);
		}
		return props;
	}

	private void entityStoreToProperty(ConfigContext ctx, Entity entity, Properties properties,
			PasswordCipher localCipher) throws EntityStoreException, GeneralSecurityException {
		// copy the Entity Store properties to the environement map , entity store over
		// write the environement variable
		// in order to initalize environement from the gateway base setting.
		for (int cpt = 0; cpt < keys.length; cpt++) {
			// Entity values override file and environment values for the same property, because
			// setProperty replaces the loaded entry.
			String entityKey = keys[cpt][0].toString();
			if (entity.containsKey(entityKey)) {
				try {
					String value;
					if ((Boolean) keys[cpt][2])
						value = Boolean.toString(entity.getBooleanValue(entityKey));
					else
						value = entity.getStringValue(entityKey);
					// A null or empty entity value is skipped, so the value from the files or
					// system properties is kept.
					if (value == null || value.isEmpty()) {
						continue;
					}
					properties.setProperty(keys[cpt][1].toString(), value);
				} catch (Exception e) {
					// A failure on one key is only logged, and the remaining keys are still
					// copied.
					log.warn("Error reading entity store parameter '" + entityKey + "'", e);
				}
			}
		}
		// The fallback is the configured plain value turned into bytes with the platform charset,
		// or an empty array. An encrypted entity value replaces it and is decrypted with the
		// context cipher.
		byte[] password = properties.getProperty(ENV_BROKER_GROUPPASSWORD_PROP, "").getBytes();
		if (entity.containsKey(ENTITY_BROKER_GROUPPASSWORD_PROP)) {
			password = ctx.getCipher().decrypt(entity.getEncryptedValue(ENTITY_BROKER_GROUPPASSWORD_PROP));
		}
		// The password is stored again under the same key, encrypted with the per-configure
		// cipher, so props holds no plain group password.
		properties.put(ENV_BROKER_GROUPPASSWORD_PROP, localCipher.encrypt(password));
		// Zeroes the plaintext bytes once the encrypted copy is stored.
		Arrays.fill(password, (byte) 0);
	}

	private void doConfigure(ConfigContext ctx, Entity entity) throws EntityStoreException, GeneralSecurityException {
		// A new random UUID key is used on every configure. The same cipher instance goes to
		// AmaBrokerManager, so only that manager holds the key for the encrypted group password in
		// props.
		@SuppressWarnings("deprecation")
		PasswordCipher cipher = new PasswordCipher(UUID.randomUUID().toString().toCharArray());
		Properties props = getPropertiesFromFiles();
		entityStoreToProperty(ctx, entity, props, cipher);
		String sharedDirectory = props.getProperty(ENV_BROKER_SHARED_DIRECTORY_PROP);
		String listenPort = props.getProperty(ENV_BROKER_PORT_PROP, "61616");
		String listenInterface = props.getProperty(ENV_BROKER_INTERFACE_PROP, "0.0.0.0");
		String groupId = props.getProperty(ENV_BROKER_GROUPID_PROP);
		String instanceId = props.getProperty(ENV_BROKER_INSTANCEID_PROP);

		final ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance()
				.getService(ServiceHelper.class);
		// With a ServiceHelper registered, the local ids come from its service info; without one,
		// they equal the configured values. Example: GROUP is unset and the helper reports group
		// G, so both groupId and localGroupId become G.
		String localGroupId = serviceHelper != null ? serviceHelper.getServiceInfo().getGroupID() : groupId;
		String localInstanceId = serviceHelper != null ? serviceHelper.getServiceInfo().getID() : instanceId;

		if (groupId == null || groupId.isEmpty()) {
			groupId = localGroupId;
		}
		if (instanceId == null || instanceId.isEmpty()) {
			instanceId = localInstanceId;
		}

		File sharedFileDicrectory;
		// An unset directory becomes null. new File(null, name) then resolves the registry file
		// name against the working directory, and checkStart rejects the start when the manager
		// reports no shared directory.
		if (sharedDirectory != null && !sharedDirectory.isEmpty()) {
			sharedFileDicrectory = new File(sharedDirectory);
		} else {
			sharedFileDicrectory = null;
		}
		SFSBrokerRegistry amaRegistry = new SFSBrokerRegistry(new File(sharedFileDicrectory,
				props.getProperty(ENV_BROKER_REGISTRY_FILENAME_PROP, REGISTRY_FILE)));
		// The interval is applied only when a file or the entity set it. A non-numeric value
		// throws NumberFormatException, which configure catches and logs.
		if (props.containsKey(ENV_BROKER_REGISTRY_CHECK_INTERVAL_PROP))
			amaRegistry.setPollPeriodInMs(Long.parseLong(props.getProperty(ENV_BROKER_REGISTRY_CHECK_INTERVAL_PROP)));
		AmaBrokerManager amaManager = new AmaBrokerManager(groupId, localGroupId, instanceId, listenInterface,
				listenPort, sharedFileDicrectory, amaRegistry, cipher);
		// Threads in this group that die from a BrokerStoppedException end quietly; any other
		// uncaught throwable gets the parent group's default handling.
		ThreadGroup newThreadGroup = new ThreadGroup(Thread.currentThread().getThreadGroup(),
				"EmbeddedActiveMQGroup") {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				if (e instanceof BrokerStoppedException)
					return;
				super.uncaughtException(t, e);
			}
		};
		// Assigned before amaManager.configure runs, so checkStart can find it even though the
		// later steps may still fail.
		managerThread = new AmaModuleThread(newThreadGroup, amaManager, amaRegistry);
		amaManager.configure(props);
		if (entity != null && entity.containsKey(ENTITY_BROKER_AUTN_POLICY_PROP)) {
			amaManager.setAuthCircuit(ctx.getCircuit(entity.getReferenceValue(ENTITY_BROKER_AUTN_POLICY_PROP)));
		}
		// SSL stays off unless USESSL is "true", ignoring case.
		if (Boolean.parseBoolean(props.getProperty(ENV_BROKER_USE_SSL_PROP, Boolean.FALSE.toString()))) {
			AmaStaticConfiguration.brokerSchema = "ssl";
			// With hostname verification on, which is the default, brokerQuery is set back to its
			// initial value. Otherwise it is replaced with the query that disables verification.
			AmaStaticConfiguration.brokerQuery = Boolean
					.parseBoolean(props.getProperty(ENV_BROKER_ENABLE_HOSTNAME_VERIFICATION_PROP,
							Boolean.TRUE.toString())) ? DEFAULT_BROKER_QUERY
									: "?socket.verifyHostName=false";
			if (entity != null) {
				// The key manager is built from the certificate chain and private key of the
				// referenced credentials, and the manager uses it for both client and server
				// sides.
				Credentials sslCredentials = Credentials
						.getFenlefenCredentials(entity.getReferenceValue(ENTITY_BROKER_SSL_CERTIFICATE_PROP));
				X509KeyManager keyManager = new X509ClientServerKeyManager(sslCredentials.chain, sslCredentials.key);
				amaManager.setKeyManagers(Arrays.asList(keyManager));

				// Trusted certificates are the referenced CAs, skipping null references, plus this
				// broker's own leaf certificate chain[0]. Example: two CAs and a chain give three
				// entries. Trust managers are set only when the list is not empty.
				Collection<X509Certificate> trustedCerts = new ArrayList<X509Certificate>();
				if (entity.containsKey(ENTITY_BROKER_SSL_TRUSTED_CERTS_PROP)) {
					CertStore certs = CertStore.getInstance();
					for (ESPK ca : entity.getReferences(ENTITY_BROKER_SSL_TRUSTED_CERTS_PROP)) {
						if (!ca.equals(EntityStore.ES_NULL_PK)) {
							trustedCerts.add(certs.getCertificate(ca));
						}
					}
				}
				if (sslCredentials.chain != null && sslCredentials.chain.length > 0) {
					trustedCerts.add(sslCredentials.chain[0]);
				}
				if (trustedCerts.size() > 0) {
					amaManager.setTrustManagers(Arrays.asList(new MinimalTrustManagerWithCA(trustedCerts)));
				}
				// Published as statics so other code that reads AmaStaticConfiguration uses the
				// same key and trust material as the broker.
				AmaStaticConfiguration.keyManagers = amaManager.getKeyManagers();
				AmaStaticConfiguration.trustManagers = amaManager.getTrustManagers();
			}
		} else {
			// Without SSL only the schema is reset; brokerQuery keeps whatever value it last had.
			AmaStaticConfiguration.brokerSchema = "tcp";
		}
		AmaStaticConfiguration.brokerPort = listenPort;
	}

	/**
	 * Throws when configure never built a thread or the manager has no shared directory; configure
	 * then logs the error and does not start the thread.
	 */
	private void checkStart() throws Exception {
		if (managerThread == null) {
			throw new Exception("Embedded ActiveMQ Service startup error: Module not configured.");
		}
		if (managerThread.manager.getSharedDirectory() == null) {
			throw new Exception("Embedded ActiveMQ Service startup error: shared directory not configured.");
		}
	}

	private void startAMAManagerThread() {
		managerThread.doStart();
	}

	private void stopAMAManagerThread() {
		// The field is cleared before doStop, so a configure or unload arriving during the stop
		// finds no thread to stop again.
		AmaModuleThread t = managerThread;
		if (t == null)
			return;
		managerThread = null;
		t.doStop();
	}

	/**
	 * One background thread per configure. It owns the start, wait and restart cycle of the
	 * manager and registry, and is controlled through doStart and doStop.
	 */
	private static final class AmaModuleThread extends Thread {

		private final AmaBrokerManager manager;
		private final SFSBrokerRegistry registry;
		/**
		 * Volatile because doStop writes it on the configuring thread while run reads it in its
		 * loop.
		 */
		private volatile boolean running;
		/**
		 * Counts down once, after the first start attempt or when run ends, and releases doStart.
		 */
		private final CountDownLatch startLatch;
		private volatile Throwable lastError;

		public AmaModuleThread(ThreadGroup group, AmaBrokerManager manager, SFSBrokerRegistry registry) {
			super(group, "EmbeddedActiveMQModuleThread");
			running = false;
			startLatch = new CountDownLatch(1);
			lastError = null;
			this.manager = manager;
			this.registry = registry;
			setName(AMA_THREAD_NAME);
		}

		public void doStop() {
			if (!running) {
				return;
			}
			// Takes the same lock run holds while starting, so a stop cannot fall between run's
			// running check and the start calls.
			synchronized (this) {
				running = false;
				manager.stop();
				registry.stop();
			}

		}

		public void doStart() {
			// A second call returns at once: either the thread is running, or the latch is at zero
			// because it already ran. A Thread cannot be started twice.
			if (running || startLatch.getCount() == 0L) {
				return;
			}
			running = true;
			start();
			try {
				// Blocks configure until the first attempt has succeeded or failed. An interrupt
				// lets configure return early.
				startLatch.await();
			} catch (InterruptedException e) {
				// Ignore
			}
		}

		@Override
		public void run() {
			// Registered once for the whole life of the thread and removed in the finally block
			// below.
			AMARestServlet.registerBrokerView(manager.getMasterBrokerName(), manager.getMasterBrokerView());
			try {
				while (running) {
					// On the first attempt only, log indentation is raised twice, and it is
					// lowered again in the finally block below.
					if (startLatch.getCount() > 0L) {
						AMALoggerFactory.indentEnter();
						AMALoggerFactory.indentEnter();
					}
					try {
						try {
							lastError = null;
							if (!manager.getSharedDirectory().isDirectory())
								throw new Exception(
										"shared directory '" + manager.getSharedDirectory() + "' does not exist.");
							synchronized (this) {
								// Checks running again under the lock, so a doStop that arrives
								// after the loop test prevents the start.
								if (running) {
									registry.start();
									manager.start();
								}
							}
						} catch (Throwable e) {
							// Stops both parts on any failure so that a partial start leaves
							// nothing running before the retry.
							lastError = e;
							manager.stop();
							registry.stop();
						}
					} finally {
						// The first failure is logged as an error and the waiting doStart is
						// released. Later restart failures are only traced.
						if (startLatch.getCount() > 0L) {
							if (lastError != null) {
								log.error("Embedded ActiveMQ Service could not start broker", lastError);
								log.info("Embedded ActiveMQ Service will be restarted automatically.");
							}
							AMALoggerFactory.indentLeave();
							AMALoggerFactory.indentLeave();
							startLatch.countDown();
						} else {
							if (lastError != null) {
								log.trace("Embedded ActiveMQ Service could not be restarted", lastError);
							}
						}
					}
					// After a start or a failed start, waits for the broker to stop, then stops
					// both parts, sleeps 10 s and loops to try again, unless doStop cleared
					// running in the meantime.
					if (running) {
						try {
							manager.waitUntillStopped();
						} catch (Exception e) {
							lastError = e;
						}
						if (running) {
							try {
								manager.stop();
							} catch (Exception e) {
								log.trace("Exception caught while stopping manager", e);
							}
							try {
								registry.stop();
							} catch (Exception e) {
								log.trace("Exception caught while stopping registry", e);
							}
							try {
								// An interrupt during the pause is ignored and the loop simply
								// retries at once.
								Thread.sleep(AMA_BROKER_RESTART_DELAY);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			} finally {
				// The latch is also counted down here, so doStart returns even when run exits by
				// an exception before its first countDown.
				running = false;
				AMARestServlet.unregisterBrokerView(manager.getMasterBrokerName());
				log.info("Embedded ActiveMQ Service stopped.");
				startLatch.countDown();
			}
		}

	}

}
