/*
 * Interface for a keyspace's name and its replication factor.
 */
package com.fenlefen.kps.storeImpl.cassandra;

public interface KeySpace {

	String getName();

	int getReplicationFactor(String name);

	void setReplicationFactor(int factor);
}
