package com.fenlefen.client.policy.generator;

import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Parts of the web service policy generation that the runtime uses: the names of the operation
 * chains of a web service filter, and the remote host entries for the services' destinations.
 */
public class WSFilterGenerator {
	/** The operation chains of a web service filter, by phase: name first. */
	public static final String[][] opChains = {
		{"Request From Client"},
		{"Routing"},
		{"Response From Server"}
	};

	/**
	 * Adds a remote host entry (host, port) under /[RemoteHosts] for each URL whose host and port
	 * have none yet.
	 */
	public static void createRemoteHosts(ShorthandKeyFinder shkf, Collection<URL> urls) {
		try {
			EntityStore es = shkf.getEntityStore();
			Entity hosts = shkf.getEntity("/[RemoteHosts]");
			if (hosts == null) {
				hosts = new Entity(es.getTypeForName("RemoteHosts"));
				hosts = es.getEntity(es.addEntity(es.getRootPK(), hosts));
			}
			for (URL url : urls) {
				int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
				boolean known = false;
				for (Entity h : shkf.getEntities(hosts.getPK(), "[RemoteHost]"))
					known |= url.getHost().equalsIgnoreCase(h.getStringValue("host")) && port == h.getIntegerValue("port");
				if (!known) {
					Entity h = new Entity(es.getTypeForName("RemoteHost"));
					h.setStringField("host", url.getHost());
					h.setIntegerField("port", port);
					es.addEntity(hosts.getPK(), h);
				}
			}
		} catch (EntityStoreException e) {
			throw new IllegalStateException("Cannot add remote hosts", e);
		}
	}

	/**
	 * As createRemoteHosts, for URLs in text form; a malformed URL throws IllegalArgumentException.
	 */
	public static void createRemoteHostsFromStrings(ShorthandKeyFinder shkf, Collection<String> urls) {
		List<URL> list = new ArrayList<URL>();
		for (String u : urls) {
			try {
				list.add(new URL(u));
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Not a valid URL: " + u, e);
			}
		}
		createRemoteHosts(shkf, list);
	}
}
