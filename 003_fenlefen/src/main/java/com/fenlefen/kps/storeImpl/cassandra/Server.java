package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.Environment;
import com.fenlefen.kps.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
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
	
	private static EmbeddedCassandraService cassandra = null;
}
