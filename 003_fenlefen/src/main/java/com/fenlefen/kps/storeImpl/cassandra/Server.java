package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.Environment;
import com.fenlefen.kps.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.cassandra.service.EmbeddedCassandraService;

/**
 * Only one embedded Cassandra service runs per JVM, because the field holding it is static and
 * start does nothing once it is set.
 */
public class Server implements Service {

	private Map<String, Object> config;
	private String description;
	private String identity;
	
	@Override
	public void init(String identity, String description, Map<String, Object> config) {
		this.identity = identity;
		this.description = description;
		this.config = config;		
	}

	@Override
	public Map<String, Object> getConfig() {
		return this.config;
	}
	@Override
	public String getIdentity() {
		return identity;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public void start() {
		if (cassandra == null) {
			Trace.info("Staring an embedded KPS service.");
			// Cassandra reads its config location from this system property, so it must be set
			// before the service is created; the value is a file URL.
			String cassandraConfigSystemProperty = "file://" + getConfigFile().getAbsolutePath();
			Trace.info("Loading config from: " + cassandraConfigSystemProperty);
			System.setProperty("cassandra.config", cassandraConfigSystemProperty);
			cassandra = new EmbeddedCassandraService();		
			try {
				cassandra.start();
				started = true;
				Trace.info("Service started.");
			} catch (Exception e) {
				// A failed start is only logged; the field stays set, so later start calls do not
				// retry.
				Trace.error("Cannot start an embedded KPS service", e);
			}
		}	
	}
	
	@Override
	public synchronized void stop() {
	}
		
	@Override
	public void initSchema(Environment env) {
		Admin admin = new Admin();
		admin.initSchema(config, env);
	}
	
	/**
	 * The path setting overrides the default, kps/cassandra.yaml under the user config directory.
	 */
	private File getConfigFile() {
		File  result = null;
		String path = (String)config.get("path");
		if (path != null) {
			result = new File(path);			
		} else {
			File kpsConfDir = new File(com.fenlefen.common.Config.getUserConf(), "kps");
			result = new File(kpsConfDir, "cassandra.yaml");
		}
		return result;		
	}
	
	/**
	 * Starts the one embedded service of this JVM from the default configuration file. The
	 * instance is published only when the service started.
	 */
	public static synchronized void startEmbeddedService() {
		if (instance == null) {
			Server server = new Server();
			server.init("cassandra-server", "Embedded KPS service", new HashMap<String, Object>());
			server.start();
			if (started) {
				instance = server;
			}
		}
	}

	public static synchronized void stopEmbeddedService() {
		if (instance != null) {
			instance.stop();
			instance = null;
		}
	}

	public static synchronized Server getInstance() {
		return instance;
	}

	/**
	 * No upgrade of the embedded service is run by this program.
	 */
	public static boolean isBeingUpgraded() {
		return false;
	}

	private static EmbeddedCassandraService cassandra = null;
	private static boolean started = false;
	private static Server instance = null;
}
