/*
 * Stores KPS objects, which are maps of property name to value, as rows of a Cassandra column
 * family through the Hector client, with one row per primary id and one string column per
 * property. All store instances in the JVM share one Cluster held in static fields that are
 * guarded by the class lock. Each store builds its own keyspace handle and column-family template
 * lazily, the first time beginTransaction is called, so row reads and writes need a transaction
 * begun first. Writes turn the caller's values into JSON strings in place and turn them back after
 * the write. Reads convert columns from JSON with the same Json helper. Id lookups go through
 * primaryKeyQuery, full scans through a row-key iterator, and key queries through an indexed
 * slices query wrapped in QueryIterator.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.common.Config;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.LoadFailure;
import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Utils;
import com.fenlefen.kps.storeImpl.cassandra.config.ClientConfig;
import com.fenlefen.kps.storeImpl.cassandra.config.ConfigFailure;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.prettyprint.cassandra.model.ConfigurableConsistencyLevel;
import me.prettyprint.cassandra.model.IndexedSlicesQuery;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.CassandraHostConfigurator;
import me.prettyprint.cassandra.service.IndexedSlicesIterator;
import me.prettyprint.cassandra.service.StringKeyIterator;
import me.prettyprint.cassandra.service.template.ColumnFamilyResult;
import me.prettyprint.cassandra.service.template.ColumnFamilyTemplate;
import me.prettyprint.cassandra.service.template.ColumnFamilyUpdater;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.Row;
import me.prettyprint.hector.api.factory.HFactory;

/**
 * A cassandra implementation of {@link Store}.
 */
public class CassandraStore extends AbstractStore {
    /**
     * Converts property values between KPS form and JSON strings, both when rows are written and
     * when they are read.
     */
    private Json json;

    /**
     * Shared by every instance; it is set by createCassandraClient and cleared by
     * destroyCassandraClient, and both are synchronized on the class.
     */
    private static Cluster cluster;
    /**
     * Host list the shared cluster was built from, reported by getCurrentHosts.
     */
    private static String currentHosts;
    /**
     * Keyspace handle that carries this store's consistency levels; it is null until
     * initCassandraClient runs and again after disconnect.
     */
    private Keyspace ksp;
    /**
     * Row access for this store's column family, with string keys and column names;
     * initCassandraClient treats null here as not yet connected.
     */
    private ColumnFamilyTemplate<String,String> columnFamilyTemplate;
    private static final String DESC = "Fenlefen cassandra store implementation.";

    /**
     * Returns the shared cluster, building it on the first call; later calls ignore configFile and
     * return the existing cluster until destroyCassandraClient clears it. A missing or unloadable
     * config file becomes a RuntimeException, so nothing is cached after a failure and the next
     * call tries again.
     */
    public static synchronized Cluster createCassandraClient(String configFile) {
    	if (cluster == null) {
    		ClientConfig clientConfig = null;
    		if (configFile != null) {
    			clientConfig = new ClientConfig(new File(configFile));
    		} else {
    			// Fall back to the installed client configuration.
    			File kpsConfDir = new File(Config.getUserConf(), "kps");
    			File cassandraDir = new File(kpsConfDir, "cassandra");
    			clientConfig = new ClientConfig(new File(cassandraDir, "client.yaml"));
    		}
    		
    		Trace.debug("Client config file path is: " + clientConfig.getConfigFile().getAbsolutePath());
    		if (!clientConfig.configExists())
    			throw new RuntimeException("An embedded kps service is not configured on this node. " +
    					"Use kpsadmin to configure the service.");
    		
    		try {
    			clientConfig.load();
    		} catch(ConfigFailure e) {
    			throw new RuntimeException("Could not load cassandra client configuration. ", e);
    		}    	
    		
    		String hosts = clientConfig.getHosts();
    		Trace.debug("Connecting to: " + hosts);
    		      
    		// The host string from the config is passed to the configurator unchanged.
    		CassandraHostConfigurator chc = new CassandraHostConfigurator(hosts);    	    	
    		currentHosts = hosts;
    		// The cluster is registered under a fixed name, so HFactory hands back any cluster
    		// already known under that name.
    		cluster = HFactory.getOrCreateCluster("client-side-only-cluster-id", chc);    	    	            
    	}

        return cluster;
    }    

    public static synchronized void destroyCassandraClient() {
    	if (cluster != null) {
    		// Also drops the cluster from HFactory's cache of clusters by name, which
    		// getOrCreateCluster would otherwise hand out again, shut down.
    		HFactory.shutdownCluster(cluster);
    		// Clearing both fields makes the next createCassandraClient read the config file
    		// again; stores keep their old keyspace and template until disconnect.
    		cluster = null;
    		currentHosts = null;
    	}
    }

    /**
     * The hosts the shared cluster connects to; null while no client is connected.
     */
    public static synchronized String getCurrentHosts() {
    	return currentHosts;
    }

    /**
     * The keyspace of the stores; null while no client is connected.
     */
    public static synchronized String getCurrentKeyspace() {
    	return cluster == null ? null : CassandraSchema.KEYSPACE_NAME;
    }
    
    public CassandraStore() {
        // Puts the description into the inherited config map before init is called.
        this.config.put("description", DESC);
        json = new Json();
    }

    public void init(String identity, String description, Type type, Map<String,Object> config, Context context) {
        super.init(identity, description, type, config, context);
        
    }
    
    /**
     * Drops only this store's handles and leaves the shared cluster open; the next
     * beginTransaction rebuilds them, because initCassandraClient tests the template for null.
     */
    public synchronized void disconnect() {
        ksp              = null;
        columnFamilyTemplate  = null;

    }

    public void create() {
        String storeColumnFamilyName = CassandraSchema.getColumnFamilyName(this);
        // Uses the static cluster, so the shared client must already be connected.
        CassandraSchema.initColumnFamily(this, cluster, "kps", storeColumnFamilyName);
    }

    public void drop() {
        // Drops this store's column family from the kps keyspace through the shared cluster, which
        // must already be connected.
        cluster.dropColumnFamily("kps", CassandraSchema.getColumnFamilyName(this));
    }

    public Transaction beginTransaction() {            
        // The cassandra client is connected lazily when a transaction begins.
        try {
                // After the first success this does nothing, so later transactions reuse the same
                // template; its checked exceptions are wrapped as unchecked.
                initCassandraClient();
        } catch (Exception e) {
                throw new RuntimeException("Could not initialise cassandra client", e);
        }    	
    	return new CassandraTransaction(this);
    }

    public void create(Map<String,Object> o, int ttl) throws ObjectExists {        
        // Writes the row directly with the given ttl; if a row with the same id exists, its
        // columns are overwritten.
        updateInternal(o, ttl);
    }

    /**
     * Checks existence by reading the full row, then writes with ttl 0, which makes updateInternal
     * fall back to the store's default ttl.
     */
    public void update(Map<String,Object> o) throws ObjectNotFound {

        String id = keys.getPrimaryId(o).toString();

        if (!objectExists(o))
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Object: " + o + ", with id: " + id + ", does not exist in store.");

        updateInternal(o, 0);
    }

    public void delete(Object id) throws ObjectNotFound {
        String idString = id.toString();

        // A missing id makes primaryKeyQuery throw ObjectNotFound, so nothing is deleted.
        Map<String,Object> o = primaryKeyQuery(idString);
        if (o == null)
            throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Object: null, with id: " + id + ", does not exist in store.");

        columnFamilyTemplate.deleteRow(id.toString());
    }

    public Map<String, Object> get(KeyQuery query) throws ObjectNotFound {
        // Only the first query value is used, and it is used as the row key.
        String value = query.getValues().get(0).toString();
        return primaryKeyQuery(value);
    }

    public void close() {
    }

    @Override
    public Store createSchemaStore(Type type,  Map<String, Object> config) throws CreateObjectFailure {
        // Both levels are forced to ONE for the schema store, overwriting any values in the
        // caller's map, which is changed in place.
        config.put("readConsistencyLevel", "ONE");
        config.put("writeConsistencyLevel", "ONE");
    	return Factory.createStore(getImplId(),  "KPS Schema", "Schema store for cassandra storeage.",
        		type, config, getContext());    
    }
    
    /**
     * Synchronized on the instance so that concurrent first transactions build only one keyspace
     * and template.
     */
    synchronized private void initCassandraClient() throws FileNotFoundException, LoadFailure  {
    	 if (columnFamilyTemplate == null) {
             Utils.debug(this, "Initialising KPS client.");

             // The path of the cassandra client configuration may be supplied in the store config.
        	 String resourcePath = (String)this.config.get("path");
        	 Cluster sharedCluster = createCassandraClient(resourcePath);                                         

             // Levels are worked out before the keyspace is created, because the keyspace is bound
             // to them.
             ConfigurableConsistencyLevel clp = getConsistencyLevel();
         
             ksp = HFactory.createKeyspace("kps", sharedCluster, clp);
            
             String colFamilyName = CassandraSchema.getColumnFamilyName(this);
             columnFamilyTemplate = new ThriftColumnFamilyTemplate(ksp, colFamilyName, StringSerializer.get(), StringSerializer.get());
         }
    }
    
    /**
     * Reads default to ONE and writes to ANY; configured names go to HConsistencyLevel.valueOf, so
     * they must match a constant exactly, and "one" in lower case throws IllegalArgumentException.
     */
    private ConfigurableConsistencyLevel getConsistencyLevel() {
        String readLevel = (String)config.get("readConsistencyLevel");
        if (readLevel == null) readLevel = "ONE";

        HConsistencyLevel read = HConsistencyLevel.valueOf(readLevel);

        String writeLevel = (String)config.get("writeConsistencyLevel");
        if (writeLevel == null) writeLevel = "ANY";
        
        HConsistencyLevel write = HConsistencyLevel.valueOf(writeLevel);

        ConfigurableConsistencyLevel clp = new ConfigurableConsistencyLevel();
        clp.setDefaultReadConsistencyLevel(read);
        clp.setDefaultWriteConsistencyLevel(write);

        Utils.debug(this, "Set read consistency level to: " + readLevel);
        Utils.debug(this, "Set write consistency level to: " + writeLevel);

        return clp;
    }

    /**
     * The ttl is chosen in this order: a positive argument, then the store's "ttl" config, then
     * none. For example, ttl 0 with a config ttl of 3600 writes columns with 3600, while ttl 60
     * writes 60 whatever the config holds.
     */
    private void updateInternal(Map<String,Object> o, int ttl) {
        String id = keys.getPrimaryId(o).toString();
        // Converts the caller's map in place; every value must be a String afterwards, because the
        // loop below casts each one.
        json.toJsonProperties(o);

        ColumnFamilyUpdater<String,String> updater = columnFamilyTemplate.createUpdater(id);

        Integer actualTtl = null;
        if (ttl > 0) {
            actualTtl = new Integer(ttl);
        }

        // See if this store has a default TTL.
        if (actualTtl == null) {
            // The config entry must be an Integer; any other type fails this cast.
            Integer storeTtl = (Integer)config.get("ttl");
            if (storeTtl != null)
                actualTtl = storeTtl;
        }

        for (Map.Entry<String,Object> entry : o.entrySet()) {
            String key = entry.getKey();
            String value = (String)entry.getValue();  // A "null" value removes the column.

            // The value must not be null here; a property whose JSON form is the text "null"
            // deletes its column instead of writing it.
            if (!value.equals("null")) {
                if (actualTtl == null) {
                    updater.setString(key, value);
                } else {
                    updater.setString(key, value, actualTtl.intValue());
                }
            } else {
                updater.deleteColumn(key);
            }
        }

        // All the sets and deletes for the row are sent together as one update.
        columnFamilyTemplate.update(updater);     
        
        // Convert the object back to its KPS form.
        toKpsObject(o);        
    }

    // Converts the json properties of the result map in place.
    private Map<String,Object> toKpsObject(Map<String,Object> result) {
        // This store's type decides how each property is converted; the same map is changed and
        // returned.
        json.fromJsonProperties(result, type);      
        return result;
    }
    
    /**
     * Used by the iterators; it returns null for a row with no columns, and QueryIterator skips
     * such rows.
     */
    Map<String,Object> cassandraObjectToKpsObject(Row<String,String,String> row) {
        Map<String,Object> result = new HashMap<String, Object>();
        List<HColumn<String,String>> columns = row.getColumnSlice().getColumns();
        if (columns.size() == 0) {
            // A row without columns is ignored.
            return null;
        }

        for (HColumn<String,String> col : columns) {
            String name = col.getName();
            String value = col.getValue();
            result.put(name, value);
        }

        toKpsObject(result);
        return result;
    }

    /**
     * Reads every column of the row; if no columns come back, it throws ObjectNotFound rather than
     * returning an empty or null map.
     */
    Map<String,Object> primaryKeyQuery(String id) throws ObjectNotFound {
        Utils.debug(this, "Primary key query: " + id);

        Map<String,Object> result = new HashMap<String, Object>();
        ColumnFamilyResult<String,String> res = columnFamilyTemplate.queryColumns(id);

        Collection<String> colNames = res.getColumnNames();
        for (String colName : colNames) {
            String value = res.getString(colName);
            result.put(colName, value);
        }

        if (result.size() > 0) {
            return toKpsObject(result);
        }

        throw new ObjectNotFound(Utils.getMsgPrefix(this) + "Object with id: " + id + ", not found.");
    }

    public Iterator<Map<String,Object>> iterator() {
        String colFamilyName = CassandraSchema.getColumnFamilyName(this);
        // Relies on ksp, which is set only once a transaction has begun.
        StringKeyIterator ski = new StringKeyIterator(ksp, colFamilyName);
        return new CassandraObjectIterator(this, ski.iterator());
    }

    /**
     * Builds one equality expression for each query key and asks only for the type's property
     * columns; the empty start key covers the whole column family.
     */
    public Iterator<Map<String,Object>> queryIterator(KeyQuery query) {
        StringSerializer ss = StringSerializer.get();
        String colFamilyName = CassandraSchema.getColumnFamilyName(this);

        Collection<String> colNames = type.getProperties().keySet();
        String START_KEY = "";
        IndexedSlicesQuery<String,String,String> isq = 
                HFactory.createIndexedSlicesQuery(ksp, ss, ss, ss).setColumnNames(colNames).setColumnFamily(colFamilyName).setStartKey(START_KEY);

        // Keys and values are paired by position, so values needs at least as many entries as
        // keys. For example, keys [email] and values [x] give one expression, email equals the
        // JSON form of x, which matches how values are stored.
        for (int i=0; i < query.getKeys().size(); i++) {
            String queryKey = query.getKeys().get(i);
            String queryValue = json.toJson(query.getValues().get(i));
            isq.addEqualsExpression(queryKey, queryValue);
        }

        return new QueryIterator(this, query, new IndexedSlicesIterator(isq, START_KEY));
    }

    /**
     * Only an ObjectNotFound from the full-row read means the object is absent; any other failure
     * propagates.
     */
    private boolean objectExists(Map<String,Object> o) {
        String id = keys.getPrimaryId(o).toString();

        try {
            primaryKeyQuery(id);
            return true;
        } catch (ObjectNotFound e) {
            return false;
        }
    }


}
