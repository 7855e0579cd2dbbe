/*
 * Contract for objects that open Sessions for one protocol: each is configured once from a config
 * entity, then connected either per message or with explicit host details.
 */
package com.fenlefen.fileservice.client;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

import java.io.IOException;

public interface SesssionFactory {
	
	public void configure (ConfigContext ctx, Entity config) throws EntityStoreException;
	
	public Session connect(Message msg) throws MissingPropertyException, IOException;
	public Session connect(String host, int port, String userName, String password) throws IOException;

	public String getProtcol();
	public int getDefaultPort();
}
