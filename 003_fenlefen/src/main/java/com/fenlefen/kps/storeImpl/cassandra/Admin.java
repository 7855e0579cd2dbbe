package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.Environment;
import com.fenlefen.kps.Store;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.prettyprint.cassandra.model.BasicColumnDefinition;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ddl.ColumnDefinition;
import me.prettyprint.hector.api.ddl.ColumnFamilyDefinition;
import me.prettyprint.hector.api.ddl.ColumnIndexType;
import me.prettyprint.hector.api.ddl.ComparatorType;
import me.prettyprint.hector.api.ddl.KeyspaceDefinition;
import me.prettyprint.hector.api.factory.HFactory;

import org.apache.cassandra.locator.SimpleStrategy;
import org.apache.cassandra.tools.NodeCmd;
import org.apache.cassandra.tools.NodeProbe;

// This class performs administrative tasks for a cassandra cluster, 
// WARNING: This class contains Cassandra API calls that depend on the 
// Cassandra version.
public class Admin {

    // A column to hold the multi key index key.
    private static final String MULTI_KEY_COLUMN_NAME = "fenlefenMultiKeyIndex";
    /**
     * Gives "fenlefenMultiKeyIndex_idx".
     */
    private static final String MULTI_KEY_INDEX_NAME = MULTI_KEY_COLUMN_NAME + "_idx";

    // TODO: using nodeprobe will require jmx
    public String getClusterDescription()  {
        // The ring printout is captured in memory and returned as text. Any failure, such as an
        // unreachable JMX port 7199, returns the exception text instead of throwing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        NodeProbe probe = null;
        try {
            // TODO: get JMX config from environment...
            probe = new NodeProbe("127.0.0.1", 7199); 
            NodeCmd cmd = new NodeCmd(probe);
            cmd.printRing(ps, "testkps");
            return baos.toString();
        } catch (Exception e) {
            return e.toString();
        } finally {
            if (probe != null) {
                try {
                    probe.close();
                } catch (Exception e) {
                    // Nothing more to do once the printout is taken.
                }
            }
        }
    }

    // KPS uses internal cassandra admin functions that require
    // JMX. If JMX is not enabled then certain KPS administration
    // features are restricted.
    public void checkJmxSettings() {
        if (! isJmxEnabled()) {
            Trace.info("JMX is not enabled for this node.");
            Trace.info("KPS administration will be restricted on this node.");
            Trace.info("Please see the KPS user guide regarding JMX configuration.");
        }
    }

    public void logClusterRingInfo() {
        // The ring printout goes through JMX, so it is skipped when JMX is off.
        if (! isJmxEnabled()) {
            return;
        }
        Trace.info("Cluster Ring information:");
        Trace.info(getClusterDescription());
    }

    public boolean isJmxEnabled() {
        String jmxremote = System.getProperty("com.sun.management.jmxremote");
        String port = System.getProperty("com.sun.management.jmxremote.port");
        String ssl  = System.getProperty("com.sun.management.jmxremote.ssl");
        String authenticate = System.getProperty("com.sun.management.jmxremote.authenticate");
        // All four properties only need to be present; their values are not checked, so ssl=false
        // still counts as enabled.
        return ((jmxremote != null) && 
                (port != null) && 
                (ssl != null) &&
                (authenticate != null));
    }

    /**
     * Errors are logged and swallowed so that startup can continue. The cluster connection is
     * always shut down in finally.
     */
    public void initSchema(Map<String, Object> serviceConfig, Environment env) {
        Cluster cluster = null;
        try {
            Trace.info("Initialising schema.");
            // Get the cluster and check the schema exists
            String keySpaceName = getKeySpaceName(serviceConfig);
            String seedNode     = getSeedNode(serviceConfig);
            Trace.info("Checking that keyspace: " + keySpaceName + " exists via seed node at: " + seedNode);
            
            cluster = HFactory.getOrCreateCluster("client-side-only-cluster-id", seedNode);
            KeyspaceDefinition keyspaceDef = cluster.describeKeyspace(keySpaceName);
            if (keyspaceDef == null) {
                Trace.info("Keyspace: " + keySpaceName + " does not exist.");
                Trace.info("Creating keyspace: " + keySpaceName);
                
                Integer replicationFactor = getReplicationFactor(serviceConfig);
                // A new keyspace uses SimpleStrategy and starts with no column families; the loop
                // below adds them for each store.
                keyspaceDef = HFactory.createKeyspaceDefinition(keySpaceName, SimpleStrategy.class.getName(), replicationFactor, new ArrayList<ColumnFamilyDefinition>());
                // True makes the call wait until the schema change completes, so later steps in
                // the loop can rely on it.
                cluster.addKeyspace(keyspaceDef, true);
            } else {
                Trace.info("Keyspace: " + keyspaceDef.getName() + " exists.");
            }
            
            // Make sure all the stores are initialised
            for (Store store: env.getStores().values()) {
                // Only CassandraStore instances get column families; other stores are skipped.
                keyspaceDef = cluster.describeKeyspace(keySpaceName);
                initSchema(store, cluster, keyspaceDef);
            }
        } catch (Exception e) {
            // Include an error while allowing other parts of startup progress
            Trace.error("Error initializing schema", e);
        } finally {
            if (cluster!=null) {
                HFactory.shutdownCluster(cluster);
                cluster.getConnectionManager().shutdown();
            }
        }
    }
    
    private String getKeySpaceName(Map<String, Object> config) {
        String result = (String) config.get("keySpaceName");
        if (result == null) {
            // A sensible default
            result = "kps";
            Trace.info("keySpaceName name is not set. Defaulting keySpaceName to: " + result);
        }
        return result;
    }
    
    private Integer getReplicationFactor(Map<String, Object> config) {
        Integer result = (Integer) config.get("replicationFactor");
        if (result != null) {
            Trace.info("Setting replication factor to: " + result);
        } else {
            // A factor of 1 keeps one copy of each row.
            result = 1;
            Trace.info("replicationFactor is not set. Defaulting replicationFactor to: " + result);
        }
        return result;
    }
    
    // TODO: can this be called externally and not as part of initSchema?
    @SuppressWarnings("unchecked")
    private String getSeedNode(Map<String, Object> config) {
        // Only the first seed is used
        String result = null;
        // Only the first seed is used, with the port from "rcpPort". For example, seeds ["host1",
        // "host2"] with rcpPort 9170 gives "host1:9170". A missing list or port falls back to
        // localhost.
        List<String> seeds = (List<String>) config.get("seeds");
        if (seeds != null && !seeds.isEmpty()) {
            Integer port = (Integer) config.get("rcpPort");
            if (port != null) {
                result = seeds.get(0) + ":" + port;
            }
        }
        
        // Default to localhost if anything is not set.
        if (result == null) {
            result = "localhost:9160";
            Trace.info("seeds and/or rcpPort not set. Defaulting to: " + result);
        }
        
        return result;
    }
    
    // Creates the standard column family and the search column family of a Cassandra store
    // when they do not exist yet.
    private void  initSchema(Store store, Cluster cluster, KeyspaceDefinition keyspaceDef) {
        if (store instanceof CassandraStore) {
            Trace.info("Initialising schema for store: " + store.getIdentity());
            store.getType();
            String columnFamilyName = (String) store.getConfig().get("columnFamilyName");
            
            // Falls back to the type identity, as getColumnFamilyName does.
            if (columnFamilyName == null) {
                Trace.info("columnFamilyName has not been specified for store: " + store.getIdentity());
                columnFamilyName = getColumnFamilyName((CassandraStore) store);
                Trace.info("Defaulting to type identity: " + columnFamilyName);
                Trace.info("This default may not be a valid column family name.");
            }
            
            // Check if the column family exists, if not add it. Right now we only allow
            // one standard column family per data store and one index column family.
            ColumnFamilyDefinition cfdef = getColumnFamilyDefinition(columnFamilyName, keyspaceDef);
            if (cfdef == null) {
                Trace.info("Column family does not exist. Creating Column Family: " + columnFamilyName);
                List<ColumnDefinition> colDefs = new ArrayList<ColumnDefinition>();
                // The data family gets a KEYS secondary index on a UTF-8 multi-key column, so rows
                // can be found by composite key.
                BasicColumnDefinition multiKeyIndexColumn = new BasicColumnDefinition();
                multiKeyIndexColumn.setName(StringSerializer.get().toByteBuffer(MULTI_KEY_COLUMN_NAME));
                multiKeyIndexColumn.setIndexName(MULTI_KEY_INDEX_NAME);
                multiKeyIndexColumn.setIndexType(ColumnIndexType.KEYS);
                multiKeyIndexColumn.setValidationClass(ComparatorType.UTF8TYPE.getClassName());
                colDefs.add(multiKeyIndexColumn);
                
                // BYTESTYPE compares column names as raw bytes.
                cfdef = HFactory.createColumnFamilyDefinition(keyspaceDef.getName(), columnFamilyName, ComparatorType.BYTESTYPE, colDefs);
                cluster.addColumnFamily(cfdef, true);
            }
            
            // Check if the corresponding search column family exists, if not add it. 
            String searchColFamilyName = Search.getColumnFamilyName(columnFamilyName);
            // The search family name is derived from the data family name, so each data family has
            // its own search family.
            cfdef = getColumnFamilyDefinition(searchColFamilyName, keyspaceDef);
            if (cfdef == null) {
                Trace.info("Search column family does not exit. Creating search ColumnFamily: " + searchColFamilyName);
                // Use default column values, only needs a name
                cfdef = HFactory.createColumnFamilyDefinition(keyspaceDef.getName(), searchColFamilyName, ComparatorType.BYTESTYPE, new ArrayList<ColumnDefinition>());
                cluster.addColumnFamily(cfdef, true);
            }   
        }
    }
    
    /**
     * Public so that other code resolves the same family name that schema creation uses.
     */
    public static String getColumnFamilyName(CassandraStore store) {
        String result = (String) store.getConfig().get("columnFamilyName");
        if (result == null) {
            result = store.getType().getIdentity();
        }
        return result;
    }
    
    private ColumnFamilyDefinition getColumnFamilyDefinition(String columnFamilyName, KeyspaceDefinition keyspaceDef) {
        List<ColumnFamilyDefinition> cfds = keyspaceDef.getCfDefs();
        for (ColumnFamilyDefinition cfs: cfds) {
            // Names must match exactly. A null result from this method makes the caller create the
            // family.
            if (cfs.getName().equals(columnFamilyName)) {
                return cfs;
            }
        }
        
        return null;
    }
}
