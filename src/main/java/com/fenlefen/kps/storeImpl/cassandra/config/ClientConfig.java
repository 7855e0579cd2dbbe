/*
 * Holds the path of a YAML settings file, parses it into a map on load(), and answers getHosts()
 * from that map, so load() must succeed before getHosts() is called.
 */
package com.fenlefen.kps.storeImpl.cassandra.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The KPS Cassandra client settings, a YAML file whose "hosts" entry lists the nodes to connect to
 * as host:port, comma separated.
 */
public class ClientConfig {

	private final File configFile;
	private Map<String, Object> config;

	public ClientConfig(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return configFile;
	}

	public boolean configExists() {
		return configFile.exists();
	}

	@SuppressWarnings("unchecked")
	public void load() throws ConfigFailure {
		try (InputStream in = new FileInputStream(configFile)) {
			// SnakeYAML returns null for an empty file; a top level that is not a mapping fails
			// this cast and ends as a ConfigFailure.
			config = (Map<String, Object>) new Yaml().load(in);
		} catch (Exception e) {
			throw new ConfigFailure("Could not load client configuration: " + configFile.getAbsolutePath(), e);
		}
		// A missing or empty "hosts" entry fails here at load, not later on use.
		if (config == null || config.get("hosts") == null) {
			throw new ConfigFailure("No hosts in client configuration: " + configFile.getAbsolutePath(), null);
		}
	}

	public String getHosts() {
		// Before a successful load(), config is null and this throws NullPointerException.
		return config.get("hosts").toString();
	}
}
