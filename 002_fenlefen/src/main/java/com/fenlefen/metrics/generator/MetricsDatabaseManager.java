/*
 * Writes in-memory metrics to a relational store through DAOs obtained from a DAOFactory. The
 * constructor loads the time window types, fills a shared DatabaseMetricTypesCache and registers
 * each known group type with its metrics. initializeForEventLog must then run for an event window,
 * to check the stored DomainID and record the service's process id that getMetricGroupDetails and
 * processCustomMessageAttributes read back. writeMetrics resolves each MetricGroup of a cache to a
 * database group id, creating groups and their parents as needed, builds one row per metric in
 * batches, clears the cache and inserts the batches. Type and group id lookups recover from failed
 * inserts by reading the table again.
 */
package com.fenlefen.metrics.generator;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;
import com.fenlefen.metrics.generator.cache.MetricGroupKey;
import com.fenlefen.metrics.generator.cache.MetricsCache;
import com.fenlefen.reporting.dao.DAOFactory;
import com.fenlefen.reporting.dao.MetricGroupTypesMapDAO;
import com.fenlefen.reporting.dao.MetricTypesDAO;
import com.fenlefen.reporting.dao.MetricsDataDAO;
import com.fenlefen.reporting.dao.PersistentStatTargetDAO;
import com.fenlefen.reporting.dao.ProcessDAOUtility;
import com.fenlefen.reporting.dao.StatTargetTypesDAO;
import com.fenlefen.reporting.dao.TimeWindowTypesDAO;
import com.fenlefen.reporting.dao.TransactionDataDAO;
import com.fenlefen.reporting.dao.VersionsDAO;
import com.fenlefen.trace.Trace;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class MetricsDatabaseManager 
{
	/**
	 * Kept so initializeForEventLog can build a ProcessDAOUtility on the same connection.
	 */
	private DbConnection dbConn;
	
	private MetricTypesDAO metricTypesDao = null;
	private StatTargetTypesDAO metricGroupTypesDao = null;
	private MetricsDataDAO metricsDataDao = null;
	private PersistentStatTargetDAO metricGroupsDao = null;
	private ProcessDAOUtility processDAOUtility;
	private MetricGroupTypesMapDAO metricGroupTypesMapDao = null;
	private VersionsDAO versionsDAO = null;
	private TimeWindowTypesDAO timeWindowTypesDao = null;
	private TransactionDataDAO transactionDataDAO = null;
	
	/**
	 * Time window type name to id, loaded once in the constructor; types added to the table later
	 * are not seen.
	 */
	private Map<String, Integer> timeWindowTypes;
	/**
	 * Service id to process database id as a string; filled only by initializeForEventLog, so
	 * before that call lookups yield null for the first column of group and attribute rows.
	 */
	private Map<String, String> gatewayTopologyIdToDbIdMap = new HashMap<String, String>();
	/**
	 * Cache shared by the constructor and by writers when the pool size is one.
	 */
	private DatabaseMetricTypesCache mgrTypeCaches = new DatabaseMetricTypesCache(); 
	/**
	 * Zero means no limit, so writeMetrics puts all rows of a call into a single batch.
	 */
	public int metricInsertBatchSize;
	
    public MetricsDatabaseManager(DbConnection dbConn, Map<String, Set<Metric>> metricGroupTypeToMetricsMap, int metricInsertBatchSize) throws SQLException    
    {        	    	
		this.dbConn = dbConn;
		this.metricInsertBatchSize = metricInsertBatchSize;
		
		DAOFactory dofactory = DAOFactory.getDAOFactory(dbConn);

		metricTypesDao = dofactory.getMetricTypesDAO();
		metricGroupTypesDao = dofactory.getStatTargetTypesDAO();
		metricsDataDao = dofactory.getMetricsDataDAO();
		metricGroupsDao = dofactory.getPersistentStatTargetDAO();
		metricGroupTypesMapDao = dofactory.getMetricGroupTypesMapDAO();
		versionsDAO = new VersionsDAO(dbConn);
		timeWindowTypesDao = dofactory.getTimeWindowTypesDAO();
		transactionDataDAO = dofactory.getTransactionDataDAO();
		timeWindowTypes = timeWindowTypesDao.selectAll();
		
		// Must come before the registration loop, because the name-to-id lookups below read this
		// cache first.
		mgrTypeCaches.initialize(this);
		
		// populate all the lookup tables with all of the group type and metric mappings
		// that the rules know about. We can add more here discovered from the events later.
    	for(String metricGroupTypeName : metricGroupTypeToMetricsMap.keySet())
    	{
    		registerMetricGroupType(metricGroupTypeName, metricGroupTypeToMetricsMap.get(metricGroupTypeName), mgrTypeCaches);
    	}   	   
    	
    	// Only logs each affected metric type; construction still succeeds.
    	List<String> metricsWithUnknownAggFunction = metricTypesDao.getMetricsForAggFunction(Metric.AggFunction.Unknown.toString());
    	for(String metric : metricsWithUnknownAggFunction)
    	{
    		Trace.error("Metric type '" + metric 
    						+ "' has an Unknown aggregation function in the database. "
    						+ "Please update to SUM, MIN, MAX, AVG or None in the metric_types table in order to ensure correct aggregation of metrics of this type.");
    	}
    }
    
	
    public long getMetricInsertBatchSize() 
    {
		return metricInsertBatchSize;
	}

	public MetricsDataDAO getMetricsDataDAO()
    {
    	return metricsDataDao;
    }
    
    public TransactionDataDAO getTransactionDataDAO()
    {
    	return transactionDataDAO;
    }
    
    public MetricTypesDAO getMetricTypesDao() 
    {
		return metricTypesDao;
	}

	public StatTargetTypesDAO getMetricGroupTypesDao() 
	{
		return metricGroupTypesDao;
	}

	/**
	 * Get the shared cache object if the given pool size is one, otherwise return a separate, 
	 * newly initialized one so that threads writing metrics to the database do not share it.
	 */
    public DatabaseMetricTypesCache getMetricTypeCaches(int dbWritingPoolSize) throws SQLException
    {
    	// Any size other than one, including zero, yields a new cache that is initialized from the
    	// database on every call.
    	if(dbWritingPoolSize == 1)
    	{
    		return mgrTypeCaches;
    	}
    	else
    	{
    		DatabaseMetricTypesCache typeCaches = new DatabaseMetricTypesCache(); 
    		typeCaches.initialize(this);
    		return typeCaches;
    	}
    }
    
    public void initializeForEventLog(EventWindow eventWindow) throws SQLException 
	{		
		// The first run stores the window's domain id; every later run must match it or an
		// SQLException aborts initialization.
		if(!versionsDAO.exists("DomainID"))
		{
			versionsDAO.insert("DomainID", eventWindow.domainId); 
		}
		else
		{
			String dbDomain = versionsDAO.getValue("DomainID");
			if(!dbDomain.equals(eventWindow.domainId))
			{
				throw new SQLException("Cannot connect to the configured database with your current topology "
						+ "because the database already contains data from a different topology.");
			}
		}
		
		processDAOUtility = new ProcessDAOUtility(dbConn);    	
    	// Only the first id returned is used; e.g. dbIds[0] = 7 is stored as "7" under the service
    	// id.
    	int[] dbIds = processDAOUtility.getProcessId(eventWindow.serviceId, eventWindow.groupId, eventWindow.hostname, eventWindow.serviceName, eventWindow.groupName); 
    	gatewayTopologyIdToDbIdMap.put(eventWindow.serviceId, new Integer(dbIds[0]).toString());
	}
	
    /**
     * Register a metric group type in the database with the metrics that this group type 
     * knows how to calculate so that we can report their presence in the database later.
     */
	public void registerMetricGroupType(String metricGroupTypeName, Set<Metric> metrics, DatabaseMetricTypesCache typeCaches)
	{		
		int metricGroupTypeId = mapMetricGroupTypeNameToId(metricGroupTypeName, typeCaches);

		for(Metric metric : metrics)
		{
			// Null metrics and metrics whose type id cannot be resolved are skipped; the
			// group-type to metric-type row is inserted only when exists reports it absent.
			registerMetricTypeName(metricGroupTypeId, metric, typeCaches);
		}
	}
	
	private void registerMetricTypeName(int metricGroupTypeId, Metric metric, DatabaseMetricTypesCache typeCaches)
    {
		if(metric == null)
		{
			return;
		}
		
		Integer metricTypeId = mapMetricName(metric, typeCaches);
		if(metricTypeId == null)
		{
			return;
		}
		
		if(!metricGroupTypesMapDao.exists(metricGroupTypeId, metricTypeId))
		{
			metricGroupTypesMapDao.insert(metricGroupTypeId, metricTypeId);
		}    	   
	}

	private Integer mapMetricGroupTypeNameToId(String metricGroupType, DatabaseMetricTypesCache typeCaches)
	{
		// map all inbound protocol metric group types for all services to the same type ID
		if(metricGroupType.startsWith("InboundProtocol:${"))
		{
			// For example "InboundProtocol:${svc}" becomes "InboundProtocol", sharing one id.
			metricGroupType = "InboundProtocol";
		}		
		Integer metricGroupTypeID = typeCaches.metricGroupTypesStringToID.get(metricGroupType);
		if(metricGroupTypeID == null)
		{
			try
			{				
				// A successful insert returns the new id, which is stored in both directions of
				// the cache so later lookups skip the database.
				int id = metricGroupTypesDao.insertNewType(new String[]{metricGroupType});
				typeCaches.metricGroupTypesStringToID.put(metricGroupType, id);
		        typeCaches.metricGroupTypesIDToString.put(id, metricGroupType);
		        return id;
			} 
			catch (SQLException e) // already inserted
			{
				Trace.debug(e);
				Trace.debug("Another metrics generator thread or instance may have inserted "
						+ "into the metric group types table since the initial SELECT, run query again");
				// we may have hit the unique constraint, the last statement could not insert 
				// so rerun the whole statement to get the id now
				try 
				{
					typeCaches.initialize(this);
					// If the reloaded cache still lacks the name, the error is logged and null is
					// returned; a failed reload also returns null.
					metricGroupTypeID = typeCaches.metricGroupTypesStringToID.get(metricGroupType);
					if(metricGroupTypeID == null)
					{
						Trace.error("Failed to get the id for MetricGroupType " + metricGroupType);
						Trace.error(e);
					}
				} catch (SQLException e2) 
				{
					Trace.error(e2);
					return null;
				}	
				return metricGroupTypeID;
			}
		}
		return metricGroupTypeID;
	}
	
	private Integer mapMetricName(Metric metric, DatabaseMetricTypesCache typeCaches)
	{
		String metricName = metric.getName();
		// A cache hit returns at once; a miss inserts the name together with the text of its
		// aggregation function.
		Integer metricID = typeCaches.metricTypes.get(metricName);
		if(metricID == null)
		{
			try 
			{				
				int id = metricTypesDao.insertNewType(new String[]{metricName, metric.getAggFunction().toString()});
				typeCaches.metricTypes.put(metricName, id);
				return id;
			} catch (SQLException e) // already inserted
			{
				Trace.debug(e);
				Trace.debug("Another metrics generator instance or thread may have inserted "
						+ " into the metric types table since the initial SELECT, run query again");
				// The map is cleared before selectAll, so if the reload fails it stays empty and
				// later lookups try inserting again.
				typeCaches.metricTypes.clear();
				try 
				{
					typeCaches.metricTypes.putAll(metricTypesDao.selectAll());
					metricID = typeCaches.metricTypes.get(metricName);
					// Still absent after the reload: logged, and null is returned so callers skip
					// this metric.
					if(metricID == null)
					{
						Trace.error("Failed to get the id for MetricType " + metricName);
						Trace.error(e);
					}
				} catch (SQLException e2) 
				{
					Trace.error(e2);
					return null;
				}	
				return metricID;
			}
		}
		return metricID;
	}		

	/**
	 * Groups are resolved through a map local to this call, so each group key and shared parent is
	 * resolved at most once per call. Groups that cannot be resolved, and metrics without a type
	 * id, are dropped rather than failing the whole write.
	 */
	public void writeMetrics(EventWindow eventWindow, MetricsCache cache, DatabaseMetricTypesCache typeCaches, MetricsDatabaseStats stats)
	{
		// map each metric group name and type pair to its database ID, once we have this we no
		// longer need the names and types
		
		Map<String, DbMetricGroupDetails> metricGroupNameToIdMap = new HashMap<String, DbMetricGroupDetails>();
		try
		{
			List<Vector<String[]>> valueSets = new ArrayList<Vector<String[]>>();
			Vector<String[]> valueSet = new Vector<String[]>();
				
			for(MetricGroup mg : cache.metrics.values())
			{
				DbMetricGroupDetails mgDetails = getMetricGroupDetails(mg.getKey(), 
																	   metricGroupNameToIdMap, 
																	   eventWindow.serviceId, 
																	   typeCaches, 
																	   stats);
				if(mgDetails == null)
				{
					continue;
				}						
				
				Map<String, Metric> metrics = mg.getMetrics();
				for(Metric metric : metrics.values())
				{		
					// Row layout: window start in epoch milliseconds, group id, metric type id,
					// time window type id, value.
					String[] values = new String[5];
					values[0]= Long.toString(eventWindow.startTime.getTime());
					values[1]=Integer.toString(mgDetails.id);
					Integer metricTypeId = mapMetricName(metric, typeCaches);
					if(metricTypeId == null)
					{
						continue;
					}
					values[2]=Integer.toString(metricTypeId);
					// Every row uses time window type id 1, which insertMetrics reports as
					// TimeWindowTypeID.
					values[3]=Integer.toString(1);
					values[4]=Long.toString(metrics.get(metric.getName()).getValue());
					
					valueSet.add(values);
					// For example, with a batch size of 500 and 1200 rows, the batches hold 500,
					// 500 and 200.
					if (metricInsertBatchSize != 0 && valueSet.size() >= metricInsertBatchSize)
					{
						valueSets.add(valueSet);
						valueSet = new Vector<String[]>();
					}
				}
			}
			// The last partial set is always added, even when empty; insertMetrics returns early
			// on an empty set.
			valueSets.add(valueSet);
		
			// clear the cache after we have the structure we want to use for the inserts. If the
			// writes fail, the contents of the cache for the current time window are lost.
			cache.clear();
			
			// insert data from each value set
			for (Vector<String[]> set : valueSets)
			{
				// Each batch is inserted independently; a failed batch is logged and the following
				// batches are still tried.
				insertMetrics(set, stats, eventWindow.serviceId);
				// Emptying each set after its insert lets its rows be collected before the rest
				// finish.
				set.clear();
			}
		}
		finally 
		{
			metricGroupNameToIdMap.clear();
		}
	}


	private void insertMetrics(Vector<String[]> valueSet, MetricsDatabaseStats stats, String serviceID) 
	{
		// Empty sets are skipped so no insert and no stats change happen.
		if (valueSet.size() == 0) return;
		try
		{			
			long start = System.currentTimeMillis();
			metricsDataDao.insertMultiple(valueSet);
			long end = System.currentTimeMillis();
			Trace.debug("Written metrics batch of size '" + valueSet.size() + "' to database.");		
			
			// Counters and timing are updated only after a successful insert.
			stats.numMetricsWritten += valueSet.size();	
			stats.numBatches++;
			stats.totalBatchInsertTime += (end - start);
		}
		catch (SQLException exp) 
		{      
			int i=0;
			Trace.error(exp);	              
			Trace.error("Failed to write metrics to database. The data was as follows:");  
			// Only the first row of a failed batch is logged and checked; the batch is not
			// retried, so its rows are lost.
			String[] arr = valueSet.get(0);
			Trace.error("Failed to write data : " + arr[0] + "-" + arr[1] + "-" + arr[2] + "-" + arr[3] + "-" + arr[4]);              
			// If that row already exists, its fields are logged in readable form, with the
			// timestamp shown as a Date.
			if (metricsDataDao.exists(arr))
			{
				StringBuffer buff = new StringBuffer();
				buff.append(" MetricTimestamp: " + new Date(new Long(arr[0]).longValue()));
				buff.append(", MetricGroupID :" + arr[1]);
				buff.append(", MetricTypeID: " + arr[2]);
				buff.append(", TimeWindowTypeID: " + arr[3]);
				buff.append(", Value=" + arr[4]);
				Trace.error(" Data row already exists:" + (i++) + buff.toString());
        	}
		}
	}

	public DbMetricGroupDetails getMetricGroupDetails(MetricGroupKey mgk, 
													  Map<String, DbMetricGroupDetails> metricGroupNameToIdMap, 
													  String gatewayTopologyId, 
													  DatabaseMetricTypesCache typeCaches,
													  MetricsDatabaseStats stats)
	{   
		// The elapsed time is added in the finally block, so it counts lookups that return null as
		// well.
		long start = System.currentTimeMillis();
		
		try
		{
			String key = mgk.toString();
			if (key == null) return null;
			
			DbMetricGroupDetails mgDetails = metricGroupNameToIdMap.get(key);
			// Placeholder parent with id 0, kept for groups without a parent level.
			DbMetricGroupDetails parentDetails = new DbMetricGroupDetails(0);
	    	
			if (mgDetails!=null) {
				// A cached group still has its stored display name compared with the key's current
				// one, which may update the database.
				updateDisplayNameIfRequired(mgDetails.id, mgDetails.displayName, mgk.getDisplayName());
				return mgDetails;
			}
			
			// Key of levels 1 and beyond, e.g. types [A,B], names [a,b] gives "B:b"; a
			// single-level group gives null and keeps parent id 0.
			String parentKey = getKey(mgk.getNames(), mgk.getTypes(), 1);
			
	    	if (parentKey!=null) {
	    		parentDetails = metricGroupNameToIdMap.get(parentKey);    		
	    		if (parentDetails == null) {
	    			// The parent is resolved first, recursively, because its id goes into this
	    			// group's row; if the parent fails, so does this group.
	    			parentDetails = getMetricGroupDetails(mgk.getParentKey(), metricGroupNameToIdMap, gatewayTopologyId, typeCaches, stats);
	    			if (parentDetails == null) {
	    				return null;
	    			}
	    		}
	    	}
			
			try {		    	
				// Columns set: process id of the topology, group type id, name, parent id, display
				// name.
				String[] values = new String[6];
				values[0]= gatewayTopologyIdToDbIdMap.get(gatewayTopologyId);
				values[1]= Integer.toString(mapMetricGroupTypeNameToId(mgk.getType(), typeCaches));
				values[2]= mgk.getName();
				values[3]= Integer.toString(parentDetails.id);
				values[4]= mgk.getDisplayName();
		    	
				Vector<Properties> results = metricGroupsDao.getMetricGroupDetails(values);    
				// A null result means no matching row, so the group is inserted and its generated
				// ID column is read back.
				if (results == null) {
					String[] generatedColumns = new String[1];
					generatedColumns[0] = "ID";
					try {
						mgDetails = new DbMetricGroupDetails(mgk.getDisplayName());
						mgDetails.id = metricGroupsDao.insertAndGenerateId(values, generatedColumns);
						stats.newMGs++;
					}
					catch (SQLException e) {
						Trace.debug(e);
						Trace.debug("Another metrics generator instance or thread may have inserted "
								+ "into the metric groups table since the last SELECT, run query again");
						// was a duplicate, select to see where it is
						results = metricGroupsDao.getMetricGroupDetails(values);
						if(results == null) // it did not exist?
						{
							Trace.error(e);
							Trace.error("Fail to map metric group, names="+ mgk.getNames() + " types=" + mgk.getTypes() + " to database id");
							return null;
						}
						
						mgDetails = new DbMetricGroupDetails(results);
			    		updateDisplayNameIfRequired(mgDetails.id, mgDetails.displayName, mgk.getDisplayName());

					}  					
				}
				else {
					stats.loadedMGs++;
					mgDetails = new DbMetricGroupDetails(results);
		    		updateDisplayNameIfRequired(mgDetails.id, mgDetails.displayName, mgk.getDisplayName());
				}
				
				// Only resolved groups are cached for the rest of this writeMetrics call.
				metricGroupNameToIdMap.put(key, mgDetails);
		
				return mgDetails;
			}
				catch (SQLException e) {
					// A failed select is logged and the method falls through to return null.
					Trace.error(e);
			}  
			
			return null;
		}
		finally 
		{
			stats.totalMetricGroupMapTime += (System.currentTimeMillis() - start);
		}
	}

	public void updateDisplayNameIfRequired(int metricGroupId, String displayName, String newDisplayName) {
		
		try {
		    // Null-aware inequality: null to "X" and "X" to null both update, equal names or two
		    // nulls do not.
		    if ((displayName == null && newDisplayName != null) || 
		    	(displayName != null && newDisplayName == null) || 
		    	(displayName != null  && newDisplayName != null && !displayName.equals(newDisplayName))) { 
		    		
		    	metricGroupsDao.updateMetricGroupDisplayName(metricGroupId, newDisplayName);
		    }
		}
		catch (SQLException e) {
			// A failed update is only logged; callers carry on with the old name in their details.
			Trace.error("Failed to update the display name for metric group '" + metricGroupId + "' from '" + displayName + "' to '" + newDisplayName + "'");
			Trace.error(e);
		}		
	}

	private String getKey(List<String> names, List<String> types, int startingLevel)
	{
		// A size mismatch returns null, which getMetricGroupDetails treats like a group with no
		// parent.
		if (names.size()!= types.size()) 
		{
			// should never happen
			Trace.error("Mismatch in size between names and types for metric groups");
			return null;
		}
		
		if(startingLevel >= names.size()) {
			return null;
		}
	
		StringBuilder keyBuilder = new StringBuilder();
		for(int i = startingLevel; i < names.size(); i++) 
		{
			if(i > startingLevel) 
			{
				// The separator goes between levels only, e.g. "B:b/C:c" for levels 1 and 2 of
				// three.
				keyBuilder.append('/');
			}
			
			keyBuilder.append(types.get(i));
			keyBuilder.append(':');
			keyBuilder.append(names.get(i));
		}
		return keyBuilder.toString();
	}	  
	

	public int aggregateTimeWindowData(String instanceId, String fromTimeWindow, String toTimeWindow, Date startTimeWindow, Date endTimeWindow)
	{	
		try
		{
			// Names are translated to ids through timeWindowTypes; an unknown name passes a null
			// id to the DAO.
			return metricsDataDao.aggregateTimeWindowData(instanceId, 
														  timeWindowTypes.get(fromTimeWindow), 
														  timeWindowTypes.get(toTimeWindow), 
														  startTimeWindow, 
														  endTimeWindow);
		}
		catch(SQLException e)
		{
			Trace.error("Failed to aggregate time window data from '" + fromTimeWindow + "' to '" + toTimeWindow + "' for period '" + startTimeWindow + "' to '" + endTimeWindow + "'.");
			Trace.error(e);
			// Failure returns 0, the same value a DAO result of 0 would give.
			return 0;
		}
	}

	public void processCustomMessageAttributes(String messageId, Map<String, String> customMessageAttributes, long timestamp, String gatewayTopologyId)
	{		
		// One row per attribute: process id, message id, timestamp, attribute name and value.
		Vector<String[]> rows = new Vector<String[]>();
		for(String name : customMessageAttributes.keySet())
		{
			String[] values = new String[5];
			values[0]= gatewayTopologyIdToDbIdMap.get(gatewayTopologyId);

			// The prefix is added once, e.g. "abc" becomes "Id-abc" while "Id-abc" is kept; the
			// reassigned id is reused for later attributes.
			if(!messageId.startsWith("Id-"))
			{
				messageId = "Id-" + messageId;
			}
			values[1]=messageId;
			values[2]=Long.toString(timestamp);
			values[3]=name;
			values[4]=customMessageAttributes.get(name);
			rows.add(values);
		}
		
		try
		{
			transactionDataDAO.insertMultiple(rows);
		}
		catch(SQLException e)
		{
			// On failure the rows for this message are logged and dropped.
			Trace.error(e);
		}

	}

    /**
     * Database id and stored display name of a metric group, cached per writeMetrics call.
     */
    public class DbMetricGroupDetails
    {
    	public int id;
    	public String displayName;
    	
    	/**
    	 * Used with id 0 as the parent placeholder for top-level groups.
    	 */
    	DbMetricGroupDetails(int id) {
    		this.id = id;
    	}

    	/**
    	 * The id is set by the caller after the insert returns it.
    	 */
    	DbMetricGroupDetails(String displayName) {
    		this.displayName = displayName;
    	}
    	
    	DbMetricGroupDetails(Vector<Properties> results) {
    		// Reads the first row's ID and DisplayName; an empty result leaves id 0 and
    		// displayName null, and a non-numeric ID throws NumberFormatException.
    		if (!results.isEmpty()) {
				id = new Integer(results.get(0).getProperty("ID"));
				displayName = results.get(0).getProperty("DisplayName");
    		}
    	}
     }

}
