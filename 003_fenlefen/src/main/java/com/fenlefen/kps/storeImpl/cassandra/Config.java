/*
 * Interface for a node's settings: its name, the storage and Rcp ports, seed list and listen
 * address, loaded from an entity or a path and saved to a path.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.es.Entity;

import java.util.List;

public interface Config {

	String getName();
	String setName(String name);
	
	int getStoragePort();
	void setStoragePort(int port);

	int getRcpPort();
	void setRcpPort(int port);
	
	List<String> getSeeds();
	void setSeeds(List<String> seeds);

	String getlistenAddress();
	void setListenAddress();
	
	void load(Entity e);
	void load(String path);
	
	void save(String path);
}
