/*
 * Stores objects, given as string-keyed maps, as rows of a Cassandra column family through Hector.
 * Each object gets one row keyed by its primary id and one string column per property, plus an
 * internal column holding its composite key for multi-value lookups. Every write and delete keeps
 * the Search token index in step with the rows. Client objects are built lazily by
 * beginTransaction and dropped by disconnect, so the data methods need a transaction begun since
 * the last disconnect. Queries route by type to a row read by id, a composite-key match, a scan of
 * the first 100 rows, or token index lookups.
 */
package com.fenlefen.kps.storeImpl.cassandra;

import com.fenlefen.kps.ObjectExists;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.prettyprint.cassandra.model.ConfigurableConsistencyLevel;
import me.prettyprint.cassandra.model.IndexedSlicesQuery;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.template.ColumnFamilyResult;
import me.prettyprint.cassandra.service.template.ColumnFamilyTemplate;
import me.prettyprint.cassandra.service.template.ColumnFamilyUpdater;
import me.prettyprint.cassandra.service.template.ThriftColumnFamilyTemplate;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.beans.OrderedRows;
import me.prettyprint.hector.api.beans.Row;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.query.QueryResult;
import me.prettyprint.hector.api.query.RangeSlicesQuery;

public class CassandraStore extends AbstractStore {

	/**
	 * Converts property values to and from their JSON string form; it is used on every write and
	 * every read.
	 */
	private Json json;
	
	private Cluster cluster;	
	private Keyspace ksp;
	/**
	 * Row access to the store's column family, keyed and named by strings; null until
	 * initCassandraClient runs, and its null state tells whether the client is set up.
	 */
	private ColumnFamilyTemplate<String, String> columnFamilyTemplate;	
	
	/**
	 * Internal column added on each write and stripped on each read, so callers never see it; a
	 * property with this name would be overwritten on write.
	 */
	private static final String MULTI_KEY_COLUMN_NAME = "fenlefenMultiKeyIndex";

	/**
	 * Token index of the stored values; built together with the template and null before that.
	 */
	private Search search;

	private static final String DESC = "Fenlefen cassandra store implementation.";
	public CassandraStore() {
		super();
		config.put("description", DESC);
		json = new Json();
	}

	@Override
	public void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context) {
		super.init(identity, description, type, config, context);
	}

	/**
	 * Shutdown runs only for a live cluster, but the fields are cleared either way so the next
	 * beginTransaction builds a fresh client.
	 */
	@Override
	public synchronized void disconnect() {
		if (cluster != null) {
			HFactory.shutdownCluster(cluster);
			cluster.getConnectionManager().shutdown();
			cluster = null;
		}
		ksp = null;
		columnFamilyTemplate = null;
	}

	@Override
	public Transaction beginTransaction() {
		// Builds the client on first use or after disconnect; the data methods below rely on it.
		initCassandraClient();
		return new CassandraTransaction(this);
	}

	/**
	 * Fails with ObjectExists when the primary-id row already has columns; otherwise writes the
	 * row and indexes it.
	 */
	public void create(Map<String, Object> kpsObject) throws ObjectExists {
		if (objectExists(kpsObject)) {
			String id = getPrimaryId(kpsObject).toString();
			throw new ObjectExists("Object: " + kpsObject + ", with id: " + id+", already exists in store: " + getIdentity());
		}
		updateInternal(kpsObject);		
	}

	/**
	 * The old object is read first so its tokens can be taken out of the index before the new
	 * values are written and indexed; without this, stale tokens would keep pointing at the id.
	 */
	public void update(Map<String, Object> kpsObject) throws ObjectNotFound {
		String id = getPrimaryId(kpsObject).toString();
		Map<String, Object> oldObject = getObject(id);
		if (oldObject == null) {
			throw new ObjectNotFound("Object: " + kpsObject + ", with id: " + id+", does not exist in store: " + getIdentity());
		}
		search.removeIndex(id, oldObject);
		updateInternal(kpsObject);		
	}

	/**
	 * Index entries are removed before the row, since finding them needs the stored values.
	 */
	public void delete(Object id) throws ObjectNotFound {
		String ids = id.toString();
		Map<String, Object> kpsObject = getObject(ids);
		if (kpsObject != null) {
			search.removeIndex(ids, kpsObject);
			columnFamilyTemplate.deleteRow(id.toString());
		} else {
			throw new ObjectNotFound("Object: " + kpsObject + ", with id: " + id+", does not exist in store: " + getIdentity());
		}		
	}

	/**
	 * A single-value SimpleAndQuery reads the row by id, a multi-value one matches the
	 * composite-key column, and ContainsQuery scans or uses the token index; start and end apply
	 * only to the ContainsQuery path, and other query types throw IllegalArgumentException.
	 */
	public List<Map<String, Object>> query(Query query, int start, int end) {
		if (query instanceof SimpleAndQuery) {
			SimpleAndQuery saq = (SimpleAndQuery) query;
			if (saq.isSingleValue()) {
				return primaryKeyQuery(saq.getSingleValue().toString());
			}
			return multiKeyQuery(getCompositeId(saq.getValues()));			
		}
		if (query instanceof ContainsQuery) {
			return containsQuery((ContainsQuery)query, start, end);
		}
		throw new IllegalArgumentException("Store: "+ getIdentity() +". Unsupported query: "+query.getCacheKey());
	}

	public int getCount() {
		// Counts through the no-value ContainsQuery, so it counts non-empty rows among at most the
		// first 100 scanned.
		return query(new ContainsQuery(), 0, 100).size();
	}

	/**
	 * Each create, update and delete writes to Cassandra as it runs, so nothing is held back here.
	 */
	public void commit() {
		//TODO do something with this.		
	}

	private synchronized void initCassandraClient() {
		// A null template means no client yet; synchronized with disconnect so a build and a
		// teardown cannot interleave.
		if (columnFamilyTemplate == null) {
			Trace.info("Initialising KPS client.");
			// The cluster name is specific to this store instance, so its nodes and shutdown are
			// not shared with other stores.
			this.cluster = HFactory.getOrCreateCluster("client-side-only-cluster-id-" + getIdentity() + "-" + System.identityHashCode(this), getServerNodeList());
			ConfigurableConsistencyLevel clp = getConsistencyLevel();
			ksp = HFactory.createKeyspace(getKeySpaceName(), cluster , clp );
			String colFamilyName = Admin.getColumnFamilyName(this);
			columnFamilyTemplate = new ThriftColumnFamilyTemplate<String, String>(ksp, colFamilyName, StringSerializer.get(), StringSerializer.get());
			search = new Search(ksp, colFamilyName);
		}
	}
	   
   /**
    * Reads default to ONE and writes to ANY; configured names go through
    * HConsistencyLevel.valueOf, so they must match a constant exactly, such as "QUORUM", or an
    * IllegalArgumentException is thrown.
    */
   private ConfigurableConsistencyLevel getConsistencyLevel () {
	   String readLevel = (String)config.get("readConsistencyLevel");
	   if (readLevel == null) {
		   readLevel = "ONE";
	   }
	   HConsistencyLevel read = HConsistencyLevel.valueOf(readLevel);
	   
	   String writeLevel = (String)config.get("writeConsistencyLevel");
	   if (writeLevel == null) {
		   writeLevel = "ANY";
	   }
	   HConsistencyLevel write = HConsistencyLevel.valueOf(writeLevel);
	   ConfigurableConsistencyLevel clp = new ConfigurableConsistencyLevel();
	   clp.setDefaultReadConsistencyLevel(read);
	   clp.setDefaultWriteConsistencyLevel(write);
	   Trace.info("Set read consistency level to: "+readLevel);
	   Trace.info("Set write consistency level to: "+writeLevel);
	   return clp;
   }
    /**
     * Falls back to localhost:9160 when serverNodeList is not configured.
     */
    private String getServerNodeList() {
    	String result = (String)config.get("serverNodeList");
    	if (result != null) {
    		Trace.info("Server node list: "+result);
    	} else {
    		Trace.info("Server node list (serverNodeList) has not been set.");
    		Trace.info("Defaulting to: " + DEFAULT_SERVER_NODE_LIST);
    		result = DEFAULT_SERVER_NODE_LIST;
    	}
    	return result;
    }
   
    /**
     * Null when keySpaceName is not configured.
     */
    private String getKeySpaceName() {
    	return (String)config.get("keySpaceName");
    }
    
    private static final String DEFAULT_SERVER_NODE_LIST = "localhost:9160";
    
	/**
	 * The id and composite key are taken before toJsonProperties rewrites the map, and every
	 * entry, the composite-key column included, is written as a string column of the id's row.
	 * toKpsObject then converts the caller's map back and removes the internal column, and the
	 * index is built from those values.
	 */
	private void updateInternal(Map<String, Object> kpsObject) {
		String id = getPrimaryId(kpsObject).toString();
		String multiKeyId = getCompositeKey(kpsObject);
		json.toJsonProperties(kpsObject);
		kpsObject.put(MULTI_KEY_COLUMN_NAME, multiKeyId);
		ColumnFamilyUpdater<String, String> updater =  columnFamilyTemplate.createUpdater(id);
		for (Map.Entry<String, Object> entry : kpsObject.entrySet()) {
			updater.setString(entry.getKey(), entry.getValue().toString());
		}
		columnFamilyTemplate.update(updater);
		toKpsObject(kpsObject);
		search.index(id, kpsObject);		
	}
	
	/**
	 * Mutates and returns the same map, turning JSON string properties back into values of the
	 * store's type.
	 */
	private Map<String, Object> toKpsObject(Map<String, Object> result) {
		result.remove(MULTI_KEY_COLUMN_NAME);
		json.fromJsonProperties(result, type);
		return result;
	}
		
	/**
	 * Returns null for a row with no columns so callers can skip it.
	 */
	private Map<String, Object> cassandraObjectToKpsObject(Row<String, String, String> row) {
		Map<String, Object> result = new HashMap<String, Object>();
		List<HColumn<String, String>> columns = row.getColumnSlice().getColumns();
		if (columns.size() == 0) {
			return null;
		}
		for (HColumn<String, String> col : columns) {
			String name = col.getName();
			String value = col.getValue();
			result.put(name, value);
		}
		toKpsObject(result);
		return result;
	}
	
	/**
	 * Reads every column of the row as a string; an id with no columns gives an empty list,
	 * otherwise a one-element list.
	 */
	private List<Map<String, Object>> primaryKeyQuery(String id) {
		Trace.debug("Primary key query: " + id);
		Map<String, Object> result = new HashMap<String, Object>();
		ColumnFamilyResult<String, String> res = columnFamilyTemplate.queryColumns(id);
		Collection<String> colNames = res.getColumnNames();
		for(String colName: colNames) {
			String value = res.getString(colName);
			result.put(colName, value);
		}
		if (result.size() > 0) {
			return Collections.singletonList(toKpsObject(result));
		}
		return Collections.emptyList();
	}
	
	/**
	 * Finds the row whose composite-key column equals compositeId; only the first match is
	 * returned.
	 */
	private List<Map<String, Object>> multiKeyQuery(String compositeId) {
		Trace.debug("Multi key query: "+compositeId);
		StringSerializer ss = StringSerializer.get();
		String colFamilyName = Admin.getColumnFamilyName(this);
		
		IndexedSlicesQuery<String, String, String> isq = HFactory.createIndexedSlicesQuery(ksp, ss, ss, ss);
		// The column limit is the type's property count plus one for the composite-key column, so
		// a type with 5 properties reads up to 6 columns.
		isq.setColumnFamily(colFamilyName).addEqualsExpression(MULTI_KEY_COLUMN_NAME, compositeId).setRange(null, null, false, type.getProperties().size()+1).setRowCount(1);
		
		QueryResult<OrderedRows<String, String, String>> res = isq.execute();
		OrderedRows<String, String, String> orderedRows = res.get();
		List<Row<String, String, String>> listRows = orderedRows.getList();
		if (listRows.isEmpty()) {
			return Collections.emptyList();
		}
		Row<String, String, String> row = listRows.get(0);
		Map<String, Object> kpso = cassandraObjectToKpsObject(row);
		if (kpso != null) {
			return Collections.singletonList(kpso);
		}
		return Collections.emptyList();	
	}

	private List<Map<String, Object>> containsQuery(ContainsQuery cq, int start, int end) {
		Trace.debug("Contains query: "+cq.getValue());
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// With no search text the first 100 rows are scanned in the order returned and paged here;
		// start and end are inclusive indexes counted over non-empty rows only.
		if (cq.getValue() == null) {
			//means the user has not entered any text
			StringSerializer ss = StringSerializer.get();
			String colFamilyName = Admin.getColumnFamilyName(this);
			
			RangeSlicesQuery<String, String, String> rsq = HFactory.createRangeSlicesQuery(ksp, ss, ss, ss);
			rsq.setColumnFamily(colFamilyName).setRange(null, null, false, type.getProperties().size()+1).setRowCount(100);
			
			QueryResult<OrderedRows<String, String, String>> res = rsq.execute();
			OrderedRows<String, String, String> orderedRows = res.get();
			List<Row<String, String, String>> listRows = orderedRows.getList();
			int index = 0;
			for (Row<String, String, String> row : listRows) {
				Map<String, Object> kpsObject = cassandraObjectToKpsObject(row);
				if (kpsObject != null) {
					//need to do slow pagination ...
					if (index >= start && index <= end){
						result.add(kpsObject);
					}
					index++;
					if (index > end) {
						return result;
					}
				}
			}
			return result;			
		}
		// With search text the whole value is looked up as one index token and each matching id is
		// read by primary key; ids whose row has no columns are skipped, and start and end are not
		// applied.
		Collection<String> ids = search.query(cq.getValue());
		for (String id : ids) {
			List<Map<String, Object>> singleObject = primaryKeyQuery(id);
			if (singleObject.size() > 0) {
				result.add(singleObject.get(0));
			}
		}
		return result;  		
	}
	
	/**
	 * An object exists when its primary-id row has at least one column.
	 */
	private boolean objectExists(Map<String, Object> kpsObject) {
		String id = getPrimaryId(kpsObject).toString();
		return query(new SimpleAndQuery(this, id), 0, 1).size() > 0;
	}
	
	/**
	 * Returns the stored object for the id, or null when its row has no columns.
	 */
	private Map<String, Object> getObject (String id) {
		List<Map<String, Object>> result = query(new SimpleAndQuery(this, id), 0, 1);
		if (result.size() > 0) {
			return result.get(0);
		}
		return null;
	}
}
