package com.fenlefen.kps.storeImpl.cassandra.config;

/**
 * A KPS Cassandra configuration file could not be read.
 */
public class ConfigFailure extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigFailure(String msg, Throwable cause) {
		super(msg, cause);
	}
}
