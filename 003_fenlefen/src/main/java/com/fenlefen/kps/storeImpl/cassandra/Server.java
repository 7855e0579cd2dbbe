package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.common.Config;
import com.fenlefen.kps.Environment;
import com.fenlefen.kps.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Only one embedded Cassandra service runs per JVM, because the field holding it is static and
 * start does nothing once it is set. Cassandra's own libraries (its YAML, ANTLR and Thrift
 * versions) cannot share the class path of this JVM, so the service runs in a JVM of its own,
 * started and stopped with this one.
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
			// Cassandra reads its config location from this system property; the value is a file URL.
			String cassandraConfigSystemProperty = "file://" + getConfigFile().getAbsolutePath();
			Trace.info("Loading config from: " + cassandraConfigSystemProperty);
			// The jars are those of the folder named by kps.cassandra.lib (VDISTDIR/system/lib/cassandra
			// by default); relative paths in the config file resolve in the folder of that file.
			String lib = System.getProperty("kps.cassandra.lib", new File(Config.getSystemLib(), "cassandra").getPath());
			ProcessBuilder daemon = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.nio=ALL-UNNAMED",
					"--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
					"--add-opens", "java.base/java.util=ALL-UNNAMED", "-Dcassandra.config=" + cassandraConfigSystemProperty,
					"-Dlog4j.configuration=" + new File(getConfigFile().getAbsoluteFile().getParentFile(), "log4j-server.properties").toURI(),
					"-Dcassandra-foreground=yes", "-cp", lib + File.separator + "*", "org.apache.cassandra.service.CassandraDaemon");
			daemon.directory(getConfigFile().getAbsoluteFile().getParentFile()).inheritIO();
			try {
				cassandra = daemon.start();
				awaitClientPort();
				started = true;
				Trace.info("Service started.");
			} catch (Exception e) {
				// A failed start is only logged; a service JVM already started is ended, so a
				// later start call retries.
				Trace.error("Cannot start an embedded KPS service", e);
				if (cassandra != null) {
					cassandra.destroy();
					cassandra = null;
				}
			}
		}	
	}
	
	@Override
	public synchronized void stop() {
		if (cassandra != null) {
			Trace.info("Stopping the embedded KPS service.");
			cassandra.destroy();
			try {
				cassandra.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			cassandra = null;
			started = false;
		}
	}

	/**
	 * Returns once the service takes client connections on the rpc_address and rpc_port of its
	 * config file (Cassandra's defaults: localhost, 9160); fails when the service has ended.
	 */
	@SuppressWarnings("unchecked")
	private void awaitClientPort() throws IOException, InterruptedException {
		Map<String, Object> yaml;
		try (InputStream in = new FileInputStream(getConfigFile())) {
			yaml = (Map<String, Object>) new Yaml().load(in);
		}
		String address = yaml.get("rpc_address") == null ? "localhost" : yaml.get("rpc_address").toString();
		int port = yaml.get("rpc_port") == null ? 9160 : ((Number) yaml.get("rpc_port")).intValue();
		while (true) {
			if (!cassandra.isAlive()) {
				throw new IOException("The embedded KPS service ended with exit code " + cassandra.exitValue());
			}
			try (Socket socket = new Socket(address, port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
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

	private static Process cassandra = null;
	private static boolean started = false;
	private static Server instance = null;
}
