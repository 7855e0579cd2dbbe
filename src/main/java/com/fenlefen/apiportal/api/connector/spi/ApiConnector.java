package com.fenlefen.apiportal.api.connector.spi;

/**
 * A connector that brings the APIs of an outside system into the API catalog; some connectors
 * need a licence, known by the connector's name.
 */
public interface ApiConnector {
	String getName();
}
