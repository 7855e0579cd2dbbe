/*
 * Creates, through the Hector client, the Cassandra keyspace and the per-store column families
 * that the Cassandra stores use. initSchema connects with the client config and, if it is absent,
 * creates keyspace kps with SimpleStrategy and a replication factor of 1. It then adds a column
 * family for each CassandraStore in the collection whose name is not yet in the keyspace, and
 * skips stores of other classes. Each new column family gets one UTF-8 column per type property,
 * with a KEYS index on the properties that are secondary keys or indexes.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.prettyprint.cassandra.model.BasicColumnDefinition;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.ddl.ColumnDefinition;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ColumnIndexType;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;

import org.apache.cassandra.locator.SimpleStrategy;

public class CassandraSchema
{
    /**
     * All stores' column families are placed in this single keyspace.
     */
    public static final String KEYSPACE_NAME = "kps"; 

    /**
     * Creates schema if it does not exist. Tests for the existence of an existing kps keyspace
     * 
     * @param cassandraClientConfigFilePath path to cassandra client configuration
     * @param stores kps stores to store
     */
    public void initSchema(String cassandraClientConfigFilePath, Collection<Store> stores)
    {
        Cluster cluster = null;
        try {
            Trace.debug("Initialising embedded KPS schema.");
            // Paired with indentLeave in the finally block, so trace indentation is restored even
            // when setup fails.
            Trace.indentEnter();
            String keySpaceName=KEYSPACE_NAME;
            Trace.debug("Checking if the following keyspace exists: " + keySpaceName);
            cluster = CassandraStore.createCassandraClient(cassandraClientConfigFilePath);
    
            KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keySpaceName);
            // A null definition means the keyspace is not there yet.
            if (keyspaceDef == null)
            {
                // keyspace does not exist, so create it
                Trace.debug("Keyspace: " + keySpaceName + " does not exist.");
                Trace.debug("Creating keyspace: " + keySpaceName);
                Integer replicationFactor = 1;
                // The keyspace is created with an empty column family list, and each store's
                // column family is added separately afterwards.
                keyspaceDef = HFactory.createKeyspaceDefinition(keySpaceName, SimpleStrategy.class.getName(), replicationFactor, new ArrayList<ColumnFamilyDefinition>());
                // The true flag makes Hector wait until the schema change has completed before
                // returning.
                cluster.addKeyspace(keyspaceDef, true);
            } else {
                Trace.debug("Keyspace: " + keyspaceDef.getName() + " exists.");
            }
            Keyspace keyspace = HFactory.createKeyspace(keySpaceName, cluster);
            for (Store store : stores) {
                initSchema(store, cluster, keyspaceDef, keyspace);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller carries on without an exception
            // when schema setup fails.
            Trace.error("Error initializing schema",e);
        }
        finally {
            Trace.indentLeave();
        }
    }
    
    /**
     * When columnFamilyName is not configured, the store identity made safe by
     * Validator.createSafeId becomes the name.
     */
    public static String getColumnFamilyName(CassandraStore store) {
        String result = (String) store.getConfig().get("columnFamilyName");
        if (result == null) {
            result = Validator.createSafeId(store.getIdentity());
        }
        return result;
    }
    
    private static void initSchema(Store store, Cluster cluster, KeyspaceDefinition keyspaceDef, Keyspace keyspace) {
        if (store instanceof CassandraStore) {
            Trace.debug("Initialising schema for store: " + store.getIdentity());
            String storeColumnFamilyName = getColumnFamilyName((CassandraStore) store);
            // The check uses the keyspace definition read or built at the start, and a newly
            // created keyspace lists no column families, so in that case every Cassandra store
            // gets one.
            ColumnFamilyDefinition cfdef = getColumnFamilyDefinition(storeColumnFamilyName, keyspaceDef);
            if (cfdef == null) {
                initColumnFamily(store, cluster, keyspaceDef.getName(), storeColumnFamilyName);
            }
        }
    }

    public static void initColumnFamily(Store store, Cluster cluster, String keyspaceName, String storeColumnFamilyName) 
    {
        Trace.debug("Column family does not exist. Creating Column Family: " + storeColumnFamilyName );

        // define columns which will be stored against column family
        List<ColumnDefinition> colDefs = new ArrayList<ColumnDefinition>();

        // define an index for each secondary key and index
        Keys keys = ((AbstractStore)store).getKeys();
        // A set merges the two lists, so a property that is both a secondary key and an index gets
        // a single index.
        Set<String> indexes = new HashSet<String>(keys.getSecondaryKey());
        indexes.addAll(keys.getIndexes());

        // Columns come from the type's declared property names, and each is validated as UTF-8
        // text.
        for (String propertyName : store.getType().getProperties().keySet()) {
            BasicColumnDefinition column = new BasicColumnDefinition();
            column.setName(ss.toByteBuffer(propertyName));
            column.setValidationClass(ComparatorType.UTF8TYPE.getClassName());

            if (indexes.contains(propertyName)) {
                // For column family orders and property email, the index is named
                // orders_email_idx.
                String indexName = storeColumnFamilyName + "_" + propertyName + "_idx";
                column.setIndexName(indexName);
                column.setIndexType(ColumnIndexType.KEYS);
                Trace.debug("Adding index: " + indexName);
            }
            colDefs.add(column);
            Trace.debug("Added col def:" + propertyName);
        }			

        // The UTF8TYPE comparator orders column names as UTF-8 strings.
        ColumnFamilyDefinition cfdef = HFactory.createColumnFamilyDefinition(keyspaceName, storeColumnFamilyName, ComparatorType.UTF8TYPE, colDefs);					
        // Waits until the new column family is in place before returning.
        cluster.addColumnFamily(cfdef,true);
        Trace.debug("Done.");
    }

    private static ColumnFamilyDefinition getColumnFamilyDefinition(String identity, KeyspaceDefinition keyspaceDef)
    {
        List<ColumnFamilyDefinition> cfds = keyspaceDef.getCfDefs();
        for (ColumnFamilyDefinition cfs : cfds) {
            // Names are matched with String.equals, so the match is exact and case-sensitive.
            if (cfs.getName().equals(identity)) {
                return cfs;
            }
        }
        return null;
    }

    /**
     * Turns property names into ByteBuffers for use as column names.
     */
    private static final StringSerializer ss = new StringSerializer();
}
