/*
 * Prepares Cassandra for the KPS stores at startup. It first creates the keyspace from the first
 * store's settings, then, for each Cassandra store, creates its table or adds known columns to an
 * existing one and sets that table's read and write consistency. Any exception during this is
 * logged and not rethrown. summary only traces the connection settings CassandraStore currently
 * holds.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.axway.apigw.cassandra.api.kps.BasicDdlOperations;
import com.axway.apigw.cassandra.factory.CassandraObjectFactory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.impl.Validator;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Keys;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CassandraSchema {


    public static void summary() {
        Trace.info("Cassandra keyspace: " + CassandraStore.getCurrentKeyspace());
        Trace.info("Cassandra hosts: " + CassandraStore.getCurrentHosts());
        // Authentication counts as configured only for a non-null, non-empty username; the
        // password is never logged.
        boolean isAuthN = (null != CassandraStore.getCurrentUsername()) && (!CassandraStore.getCurrentUsername().isEmpty());
        if (isAuthN) {
            Trace.info("Authentication configured for Cassandra connection with username: " + CassandraStore.getCurrentUsername());
        } else {
            Trace.info("Authentication not configured for Cassandra connection");
        }
        // Nothing is logged when SSL is off.
        if(CassandraStore.getCurrentUseSSL()){
            Trace.info("SSL configured for Cassandra connection");
        }
    }



    public void initSchemas(Collection<Store> stores) {
        Trace.debug("Initialising Cassandra schemas.");
        Trace.indentEnter();
        try {
            // Must run first: it creates the client and the keyspace that the per-store steps use.
            initKeyspace(stores);
            // Because the catch is outside the loop, an exception on one store skips all stores
            // after it.
            stores.forEach(CassandraSchema::initSchemaForStore);
        } catch (Exception e) {
            Trace.error("Error initializing Cassandra schemas", e);
        } finally {
            Trace.indentLeave();
        }
    }

    private void initKeyspace(Collection<Store> stores) {
        // Keyspace, replication and strategy come from the first store alone; an empty collection
        // throws here and is logged by initSchemas.
        CassandraStore cassandraStore = (CassandraStore) stores.iterator().next();
        // The client is created before the factory's config keyspace object is fetched below.
        cassandraStore.createCassandraClient(false, true);
        BasicDdlOperations configKeySpace = CassandraObjectFactory.getConfigCassandraKeySpace();
        String keySpaceName = cassandraStore.getKeyspace();
        String replication = cassandraStore.getReplication();
        // True means the keyspace was newly created, false that it already existed.
        if(configKeySpace.createKeyspaceIfNotExists(keySpaceName, cassandraStore.getNetworkStrategy(), replication)) {
            Trace.info("Created Cassandra keyspace: "+keySpaceName+". Replication factor: "+replication);
        } else {
            Trace.info("Using existing Cassandra keyspace: "+keySpaceName);
        }
    }

    static String getColumnFamilyName(CassandraStore store) {
        String result = (String) store.getConfig().get("columnFamilyName");
        // Without a columnFamilyName setting, the table is named from the store identity made safe
        // by Validator.
        if (result == null) result = Validator.createSafeId(store.getIdentity());
        return result;
    }

    static void initColumnFamily(Store store, String keyspaceName, String storeColumnFamilyName) {
        Trace.info("Creating table: " + storeColumnFamilyName);
        Keys keys = ((AbstractStore) store).getKeys();
        // Indexed columns are the union of secondary keys and extra indexes; the set drops any
        // name listed in both.
        Set<String> indexes = new HashSet<String>(keys.getSecondaryKey());
        indexes.addAll(keys.getIndexes());
        // Every property of the store's type becomes a column.
        CassandraObjectFactory.getConfigCassandraKeySpace().initColumnFamily(keyspaceName, storeColumnFamilyName, store.getType().getProperties().keySet(), indexes);
        Trace.debug("Done.");
    }

    private static void initSchemaForStore(Store store) {
        // Stores of other kinds are skipped, so a mixed collection is allowed here.
        if (!(store instanceof CassandraStore)) return;

        BasicDdlOperations cassandraKeySpace = CassandraObjectFactory.getConfigCassandraKeySpace();
        Trace.debug("Initialising schema for store: " + store.getIdentity());
        String storeColumnFamilyName = getColumnFamilyName((CassandraStore) store);
        String keyspace = ((CassandraStore) store).getKeyspace();
        /*
        Create the table if missing; if it already exists, add any additional columns
         */
        boolean columnFamilyExists = cassandraKeySpace.checkIfColumnFamilyExists(storeColumnFamilyName, keyspace);
        if (!columnFamilyExists) {
            initColumnFamily(store, keyspace, storeColumnFamilyName);
        } else {
            updateColumnFamily(store, keyspace,storeColumnFamilyName);
        }
        // Consistency levels are applied on every run, whether the table was just created or
        // already existed.
        cassandraKeySpace.setReadConsistency(keyspace, storeColumnFamilyName, ((CassandraStore) store).getReadConsistencyLevel());
        cassandraKeySpace.setWriteConsistency(keyspace, storeColumnFamilyName, ((CassandraStore) store).getWriteConsistencyLevel());
        
    }

    private static void updateColumnFamily(Store store, String keyspaceName, String storeColumnFamilyName) {
        /*
        Add columns missing from existing tables
         */
        if(storeColumnFamilyName.equals("api_portal_portalvirtualizedapi")) {
            Trace.debug("Adding column apiRoutingKey to api_portal_portalvirtualizedapi if it does not exist.");
            // The traces state that a column is added only when absent, so repeating this on every
            // start leaves existing columns as they are.
            CassandraObjectFactory.getConfigCassandraKeySpace().addColumn(keyspaceName, storeColumnFamilyName, "apiRoutingKey");
            Trace.debug("Done.");
            Trace.debug("Adding column customProperties to api_portal_portalvirtualizedapi if it does not exist.");
            CassandraObjectFactory.getConfigCassandraKeySpace().addColumn(keyspaceName, storeColumnFamilyName, "customProperties");
            Trace.debug("Done.");
        }
    }
}
