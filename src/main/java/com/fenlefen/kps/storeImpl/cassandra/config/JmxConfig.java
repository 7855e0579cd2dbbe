package com.fenlefen.kps.storeImpl.cassandra.config;

import com.fenlefen.common.Config;

import java.io.File;

/**
 * JMX access to the embedded Cassandra nodes is enabled when conf/kps/cassandra/jmx.yaml exists.
 */
public class JmxConfig {

	public static boolean isEnabled() {
		return new File(new File(new File(Config.getUserConf(), "kps"), "cassandra"), "jmx.yaml").exists();
	}
}
