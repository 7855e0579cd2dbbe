/*
 * Turns metric samples and monitored message attributes into database rows for the running gateway
 * process, keeping name-to-ID caches so each string is looked up or inserted only once. A caller
 * must run configure first: it reads the service identity, checks or records the domain ID,
 * resolves the process and group IDs, loads the stat-target cache, and registers every known
 * metric group type. addMetric and recordMonitoredAttribute only append to two locked Vector
 * queues, which complete and commitMonitoredAttributes later drain into batch inserts. A nonzero
 * fatal status turns every later call into a no-op, and both status codes are mirrored into native
 * code.
 */
package com.fenlefen.reporting.metricsmanagement;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.reporting.dao.DAOFactory;
import com.fenlefen.reporting.dao.MetricGroupTypesMapDAO;
import com.fenlefen.reporting.dao.MetricTypesDAO;
import com.fenlefen.reporting.dao.MetricsDataDAO;
import com.fenlefen.reporting.dao.PersistentStatTargetDAO;
import com.fenlefen.reporting.dao.ProcessDAOUtility;
import com.fenlefen.reporting.dao.StatTargetTypesDAO;
import com.fenlefen.reporting.dao.TransactionDataDAO;
import com.fenlefen.reporting.dao.VersionsDAO;
import com.fenlefen.reporting.dataholders.MetricsData;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.trace.Trace;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class MetricsManager
{
	/**
	 * Normalized storing window: 0 means 5-second, 1 means 5-minute and 2 means 1-hour, as set by
	 * the switch in configure.
	 */
	private int storingMetricsForTimeWindowType = 0;

	private native void _setMetricsStoreFatalError(int statusCode);

	private native void _setMetricsStoreError(int statusCode);

	public synchronized native void initNative();

	public synchronized native void configureNative(boolean enabled, int storingTimeWindowType);

	public synchronized native void releaseNative();

	/**
	 * The native side is set up as soon as the object exists; the static initializer has already
	 * loaded the library by then.
	 */
	public MetricsManager()
	{
		initNative();
	}

	/**
	 * When disabled, only the identity fields, status codes and native configuration are set, and
	 * the DAOs and caches stay null.
	 */
	public void configure(DbConnection dbconn, boolean _enabled, int storingTimeWindowType) throws EntityStoreException, SQLException
	{
		domainID = Service.getInstance().getDomainID().toLowerCase();
		serviceID = Service.getInstance().getID();
		groupID = Service.getInstance().getGroupID();
		serviceName = Service.getInstance().getName();
		groupName = Service.getInstance().getGroupName();

		hostname = Service.getInstance().getLocalHostName();

		// Both status codes are cleared first, so a fatal error from an earlier configure does not
		// block this one.
		setMetricsStoreFatalError(0);
		setMetricsStoreError(0);


		String storingTwtLabel;

		// configureNative below still receives the caller's raw value, so an unknown value such as
		// 7 reaches native code even though this field falls back to 0.
		switch (storingTimeWindowType)
		{
		case 0:
			storingMetricsForTimeWindowType = 0;
			storingTwtLabel = "5-second";
			break;
		case 1:
			storingMetricsForTimeWindowType = 1;
			storingTwtLabel = "5-minute";
			break;
		case 2:
			storingMetricsForTimeWindowType = 2;
			storingTwtLabel = "1-hour";
			break;
		default:
			// Unknown types are stored at 5-secs.
			storingMetricsForTimeWindowType = 0;
			storingTwtLabel = "5-second";
		}


		enabled = _enabled;
		configureNative(enabled, storingTimeWindowType);

		if (enabled)
		{
			DAOFactory dofactory = DAOFactory.getDAOFactory(dbconn);
			metricTypesDao = dofactory.getMetricTypesDAO();
			statTargetTypesDao = dofactory.getStatTargetTypesDAO();
			metricsDataDao = dofactory.getMetricsDataDAO();
			persistentStatTargetDao = dofactory.getPersistentStatTargetDAO();
			transactionDataDAO = dofactory.getTransactionDataDAO();
			metricGroupTypesMapDao = dofactory.getMetricGroupTypesMapDAO();

			metricTypes = metricTypesDao.selectAll();

			statTargetTypesStringToID = statTargetTypesDao.selectAll();
			// Reverse map from type ID to type name, handed to the stat-target DAO in
			// loadStatTargets; if two names share one ID, the last one iterated wins.
			statTargetTypesIDToString = new HashMap<Integer, String>();
			for (String key : statTargetTypesStringToID.keySet())
			{
				statTargetTypesIDToString.put(statTargetTypesStringToID.get(key), key);
			}
			try
			{
				versionsDAO = new VersionsDAO(dbconn);

				// The first process to use an empty database claims it for its domain; any later
				// process from another domain throws here, and the catch block turns that into
				// fatal status 15.
				if (!versionsDAO.exists("DomainID"))
				{
					versionsDAO.insert("DomainID", domainID);
				}
				else
				{
					String dbDomain = versionsDAO.getValue("DomainID");
					if (!dbDomain.equals(domainID))
						throw new FenlefenException("Domain ID mismatch; check your database connection");
				}

				processDAOUtility = new ProcessDAOUtility(dbconn);
				int[] dbIds = processDAOUtility.getProcessId(serviceID, groupID, hostname, serviceName, groupName);
				// Element 0 is taken as the process ID and element 1 as the group ID.
				dbProcessId = dbIds[0];
				dbGroupId = dbIds[1];

				processDAOUtility.updateServiceAndGroupNames(true, serviceName, groupName, dbProcessId, dbGroupId);

				//  Load the PersistentStatTarget values for this Process.
				loadStatTargets();

				// Called here with both queues still empty, so it mainly runs the name refresh and
				// an empty batch insert.
				complete();

			}
			catch (Exception ex)
			{
				// Any failure in this block, whether SQL, domain mismatch or DAO, disables storing
				// for the rest of the run through the fatal status.
				Trace.fatal("Fatal error: Metrics storing could not be initialized. Metrics will not be stored.", ex);
				setMetricsStoreFatalError(15);
			}

			if (enabled && metricsStoreFatalError == 0)
			{
				// Unless only 1-hour metrics are stored, the message reports the chosen window
				// together with 1-hour metrics.
				Trace.info("Storing metrics in database enabled (storing " + ((storingTimeWindowType == 2) ? storingTwtLabel : (storingTwtLabel + " and 1-hour metrics")) + ")");
				Trace.debug("Metrics will be stored in database for process signature '" + serviceID + "' - " + "process id " + dbProcessId);

				// Register all MetricTyeps that have been defined in MetricGroupTypes 
				Collection<MetricGroupType> types = MetricGroupTypeRegistry.getInstance().getAllMetricGroupTypes();
				for (MetricGroupType metricGroupType : types)
				{
					registerMetricGroupType(metricGroupType);
				}
			}
		}
		else
		{
			Trace.info("Storing metrics in database disabled");
		}
	}

	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	public int getProcessId()
	{
		return dbProcessId;
	}

	private void loadStatTargets() throws SQLException
	{
		int processId = getProcessId();
		idLookup = persistentStatTargetDao.selectAll(processId, statTargetTypesIDToString);
	}

	/**
	 * Drops the sample silently when the metric name cannot be mapped to an ID; otherwise it
	 * resolves or creates the stat target and queues one row for the next complete call.
	 */
	public void addMetric(String statTargetName, String statTargetType, String parentStatTargetName, String parentStatTargetType, String grandParentStatTargetName, String grandParentStatTargetType,
			String metricName, long value, int timestamp, int timeWindowType)
	{
		if (enabled && metricsStoreFatalError == 0)
		{
			Integer metricID = mapMetricName(metricName);
			if (metricID == null)
			{
				return;
			}

			Integer id = getStatTargetId(statTargetName, statTargetType, parentStatTargetName, parentStatTargetType, grandParentStatTargetName, grandParentStatTargetType);

			MetricsData md = new MetricsData();

			md.setStatId(metricID);
			md.setTimeWindowType(timeWindowType);
			md.setValue(value);
			md.setProcessId(dbProcessId);
			md.setPersistentStatTargetId(id);
			// Widening to long before multiplying prevents int overflow: 1700000000 seconds
			// becomes 1700000000000 ms, which an int multiply would wrap.
			long lTimestamp = timestamp;
			lTimestamp = lTimestamp * 1000;
			md.setTimestamp(lTimestamp);

			synchronized (dataQueue)
			{
				dataQueue.add(md);
			}
		}
	}

	/**
	 * Cache-first lookup; on a miss the name is inserted and its new ID cached. If the insert
	 * fails, the whole cache is reloaded from the database and the name looked up again, which
	 * returns null only if it is still absent or the reload fails.
	 */
	private Integer mapMetricName(String metricName)
	{
		Integer metricID = metricTypes.get(metricName);
		if (metricID == null)
		{
			try
			{
				int id = metricTypesDao.insertNewType(new String[] { metricName });
				metricTypes.put(metricName, id);
				return id;
			}
			catch (SQLException e)
			{
				// Multiple Gateways may be attempting to insert a new MetricName concurrently. If this happens then catch the Database exception, re-run the original SELECT query and return the ID of the new MetricType
				Trace.debug(e);
				Trace.debug("Another Gateway has inserted since the initial SELECT, run query again");
				metricTypes.clear();
				try
				{ //re-read the metric types into the map
					metricTypes.putAll(metricTypesDao.selectAll());
					metricID = metricTypes.get(metricName);
					if (metricID == null)
					{
						Trace.error("Failed to get the id for MetricType " + metricName);
					}
					return metricID;
				} catch (SQLException e2)
				{
					Trace.error(e2);
					return null;
				}
			}
		}
		return metricID;
	}

	/**
	 * Returns the cached or newly created database ID of a stat target keyed by its whole
	 * ancestry, or -1 when storing is off or the insert fails.
	 */
	public int getStatTargetId(String statTargetName, String statTargetType, String parentStatTargetName, String parentStatTargetType, String grandParentStatTargetName, String grandParentStatTargetType)
	{
		if (enabled && persistentStatTargetDao != null && metricsStoreFatalError == 0)
		{
			// Example key: type "Service", name "orders" with parent type "Process", name "gw1"
			// gives "Service:orders/Process:gw1"; a grandparent adds another "/type:name" segment.
			String key = statTargetType + ":" + statTargetName;

			if (parentStatTargetName != null)
			{
				key += "/" + parentStatTargetType + ":" + parentStatTargetName;
				if (grandParentStatTargetName != null)
				{
					key += "/" + grandParentStatTargetType + ":" + grandParentStatTargetName;
				}
			}
			// Retrieve the ID from our local storage based on the parent, and grandparent details 
			Integer id = idLookup.get(key);
			if (id != null)
			{
				return id;
			}
			else
			{
				// Not found, so create it, resolving the parent first
				int parentId = 0;

				if (parentStatTargetName != null)
				{
					// The parent's key is built the same way, with the grandparent as its
					// ancestor, so it matches the key stored when the parent itself was created.
					String parentKey = parentStatTargetType + ':' + parentStatTargetName;
					if (grandParentStatTargetName != null)
					{
						parentKey += "/" + grandParentStatTargetType + ":" + grandParentStatTargetName;
					}

					Integer parentIdObj = idLookup.get(parentKey);
					// If the parent ID can't be found then look it up or create it recursively
					if (parentIdObj == null)
					{
						// Shifts the ancestry one level up, so a missing parent is created first,
						// and a missing grandparent is created through the same path.
						parentId = getStatTargetId(parentStatTargetName, parentStatTargetType, grandParentStatTargetName, grandParentStatTargetType, null, null);
					}
					else
					{
						parentId = parentIdObj.intValue();
					}

				}
				else
				{
					parentId = 0;
				}

				//  Now insert a PersistentStatTarget.
				try
				{
					String[] values = new String[5];
					values[0] = Integer.toString(dbProcessId);
					Integer statTargetTypeId = mapStatTargetTypeName(statTargetType);
					if (statTargetTypeId == null)
					{
						// Raised as an SQLException so the catch below logs it and sets the
						// ordinary error status, the same as for a failed insert.
						throw new SQLException("No id available for stat target type " + statTargetType);
					}
					values[1] = Integer.toString(statTargetTypeId);
					values[2] = statTargetName;
					values[3] = Integer.toString(parentId);
					String[] generatedColumns = new String[] { "ID" };

					persistentStatTargetDao.insert(values, generatedColumns);
					// The new row's ID is read back from the DAO after the insert and cached under
					// the full key, so later samples for this target skip the database.
					int persistentId = persistentStatTargetDao.getGeneratedIdValue();

					idLookup.put(key, persistentId);
					return persistentId;
				}
				catch (SQLException e)
				{
					// Edge case: for some reason we can't create the db entry for this monitorable object. Catch this here, skip
					// it, and just continue on running without it.
					Trace.error("Failed to create database entry for monitorable object '" + statTargetName + "'. Metrics for this object will not be stored until gateway is restarted and a database entry for '" + statTargetName
							+ "' can be created. (" + e + ")");
					// Status 14 is the ordinary, non-fatal error, so other stat targets and
					// metrics keep being stored.
					setMetricsStoreError(14);
					return -1;
				}
			}
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Maps the group name to a stat-target type ID, creating it if needed, then links each metric
	 * of the group to that type.
	 */
	public void registerMetricGroupType(MetricGroupType metricGroupType)
	{
		if (enabled && metricsStoreFatalError == 0)
		{
			// Get the MetricGroupType and insert mappings for the MetricType that are defined for that MetricGroupType
			String metricGroupTypeName = metricGroupType.getName();
			Integer metricGroupTypeId = mapStatTargetTypeName(metricGroupTypeName);
			if (metricGroupTypeId == null)
			{
				return;
			}

			Map<String, MetricType> metricTypes = metricGroupType.getMetricTypes();

			for (Map.Entry<String, MetricType> entry : metricTypes.entrySet())
			{
				// Iterate through MetricType -- register the MetricTypeName and all its derived identifiers -- the Relationship tables are keyed on the MinID, MaxID, and AvgID
				registerMetricTypeName(metricGroupTypeId, entry.getValue().getName());
				registerMetricTypeName(metricGroupTypeId, entry.getValue().getMinName());
				registerMetricTypeName(metricGroupTypeId, entry.getValue().getMaxName());
				registerMetricTypeName(metricGroupTypeId, entry.getValue().getAvgName());
			}
		}
	}

	private void registerMetricTypeName(int metricGroupTypeId, String metricTypeName)
	{
		if (metricTypeName == null)
			return;
		Integer metricTypeId = mapMetricName(metricTypeName);

		// The existence check keeps repeated registrations, such as one per configure, from
		// inserting duplicate mappings.
		if (!metricGroupTypesMapDao.exists(metricGroupTypeId, metricTypeId))
		{
			metricGroupTypesMapDao.insert(metricGroupTypeId, metricTypeId);
		}
	}

	/**
	 * Same insert-or-reload pattern as mapMetricName, but both directions of the type map are kept
	 * in step, and the reverse map is rebuilt from scratch after a reload.
	 */
	private Integer mapStatTargetTypeName(String statTargetType)
	{
		Integer metricGroupTypeID = statTargetTypesStringToID.get(statTargetType);
		if (metricGroupTypeID == null)
		{
			try
			{
				int id = statTargetTypesDao.insertNewType(new String[] { statTargetType });
				statTargetTypesStringToID.put(statTargetType, id);
				statTargetTypesIDToString.put(id, statTargetType);
				return id;
			}
			catch (SQLException e)
			{
				// Multiple Gateways may be attempting to insert a new StatTargetName concurrently. If this happens then catch the Database exception, re-run the original SELECT query and return the new MetricGroupID
				Trace.debug(e);
				Trace.debug("Another Gateway has inserted since the initial SELECT, run query again");
				statTargetTypesStringToID.clear();
				try
				{ //re-read the stat target types into the maps
					statTargetTypesStringToID.putAll(statTargetTypesDao.selectAll());
					statTargetTypesIDToString = new HashMap<Integer, String>();
					for (String key : statTargetTypesStringToID.keySet())
					{
						statTargetTypesIDToString.put(statTargetTypesStringToID.get(key), key);
					}
					metricGroupTypeID = statTargetTypesStringToID.get(statTargetType);
					if (metricGroupTypeID == null)
					{
						Trace.error("Failed to get the id for MetricGroupType " + statTargetType);
					}
					return metricGroupTypeID;
				} catch (SQLException e2)
				{
					Trace.error(e2);
					return null;
				}
			}
		}

		return metricGroupTypeID;
	}

	/**
	 * Drains the metric queue into one batch insert; each row holds timestamp in ms, stat-target
	 * ID, metric type ID, time window type and value, in that order.
	 */
	private void complete()
	{
		if (enabled && metricsStoreFatalError == 0)
		{
			Vector<String[]> valueSet = null;

			if (metricsDataDao != null)
			{
				// A true result means the stored names changed, so the cached names are refreshed
				// from the service to match.
				if (processDAOUtility.updateServiceAndGroupNames(false, serviceName, groupName, dbProcessId, dbGroupId))
				{
					// Need to update our cached copy too
					serviceName = Service.getInstance().getName();
					groupName = Service.getInstance().getGroupName();
				}

				valueSet = new Vector<String[]>();

				// The queue is emptied under its lock so samples added by concurrent addMetric
				// calls either land in this batch or wait for the next.
				synchronized (dataQueue)
				{
					while (!dataQueue.isEmpty())
					{
						MetricsData data = dataQueue.remove(0);
						String persStatTargId = Integer.toString(data.getPersistentStatTargetId());
						String[] values = new String[5];
						values[0] = Long.toString(data.getTimestamp());
						values[1] = persStatTargId;
						values[2] = Integer.toString(data.getStatId());
						values[3] = Integer.toString(data.getTimeWindowType());
						values[4] = Long.toString(data.getValue());

						valueSet.add(values);
					}
				}

				try
				{
					metricsDataDao.insertMultiple(valueSet);
					setMetricsStoreError(0);
				}
				catch (SQLException exp)
				{
					Trace.error(exp);
					Trace.error("Failed to write metrics to database. The data was as follows:");
					int i = 0;
					// On failure, each row is checked for two causes: a matching row already in
					// the database, and a repeat within this batch, found by the hash of the first
					// four fields joined together.
					Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();
					for (String[] arr : valueSet)
					{
						String key = arr[0] + arr[1] + arr[2] + arr[3];
						if (metricsDataDao.exists(arr))
						{
							StringBuffer buff = new StringBuffer();
							buff.append(" MetricTimestamp: " + new Date(new Long(arr[0])));
							buff.append(", MetricGroupID :" + arr[1]);
							buff.append(", MetricTypeID: " + arr[2]);
							buff.append(", TimeWindowTypeID: " + arr[3]);
							buff.append(", Value=" + arr[4]);
							Trace.error(" Data row already exists:" + (i++) + buff.toString());
						}
						if (countMap.containsKey(key.hashCode()))
						{
							StringBuffer buff = new StringBuffer();
							buff.append(" MetricTimestamp: " + new Date(new Long(arr[0])));
							buff.append(", MetricGroupID :" + arr[1]);
							buff.append(", MetricTypeID: " + arr[2]);
							buff.append(", TimeWindowTypeID: " + arr[3]);
							buff.append(", Value=" + arr[4]);
							Trace.error(" Duplicate insertion:" + (i++) + buff.toString());
						}
						countMap.put(key.hashCode(), 1);
					}
					// The rows that failed are not requeued; they were already removed from the
					// queue above.
					setMetricsStoreError(14);
				}
			}
		}
	}

	/**
	 * Row layout: process ID, message ID, timestamp, attribute name and attribute value, queued
	 * until commitMonitoredAttributes runs.
	 */
	public void recordMonitoredAttribute(long timestamp, String messageId, String attrName, String attrValue)
	{
		if (enabled && metricsStoreFatalError == 0)
		{
			String[] values = new String[5];
			values[0] = String.valueOf(dbProcessId);
			values[1] = messageId;
			values[2] = Long.toString(timestamp);
			values[3] = attrName;
			values[4] = attrValue;
			synchronized (monitoredAttrsToCommit)
			{
				monitoredAttrsToCommit.add(values);
			}
		}
	}

	public void commitMonitoredAttributes()
	{
		if (enabled && metricsStoreFatalError == 0 && transactionDataDAO != null)
		{
			Vector<String[]> valueSet = new Vector<String[]>();

			// Only the copy into a local batch holds the lock, so the database insert does not
			// block callers of recordMonitoredAttribute.
			synchronized (monitoredAttrsToCommit)
			{
				while (!monitoredAttrsToCommit.isEmpty())
				{
					valueSet.add(monitoredAttrsToCommit.remove(0));
				}
			}

			try
			{
				transactionDataDAO.insertMultiple(valueSet);
				setMetricsStoreError(0);

			}
			catch (SQLException exp)
			{
				Trace.error("Failed to write monitored attributes to database. The SQL error was: " + exp.getMessage());
				Trace.error(exp);
				setMetricsStoreError(14);
			}
		}
	}

	/**
	 * Returns false both when storing is off and when the query fails, so callers cannot tell
	 * "absent" from "unknown".
	 */
	public boolean timewindowExists(long timestamp, int timeWindowTypeID)
	{
		try
		{
			if (!enabled || metricsStoreFatalError != 0)
				return false;
			return metricsDataDao.timeWindowExists(timestamp, timeWindowTypeID);
		}
		catch (SQLException exp)
		{
			Trace.error("Failed to query timewindow. The SQL error was: " + exp.getMessage());
			Trace.error(exp);
			setMetricsStoreError(14);
			return false;
		}
	}
	/**
	 * The Java field and the native side are always updated together so both report the same
	 * status.
	 */
	public void setMetricsStoreError(int statusCode)
	{
		metricsStoreError = statusCode;
		_setMetricsStoreError(statusCode);
	}

	/**
	 * A nonzero fatal code also overwrites the ordinary error; a zero fatal code leaves the
	 * ordinary error as it was.
	 */
	public void setMetricsStoreFatalError(int statusCode)
	{
		metricsStoreFatalError = statusCode;
		_setMetricsStoreFatalError(statusCode);
		if (statusCode != 0)
		{
			metricsStoreError = statusCode;
			_setMetricsStoreError(statusCode);
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public int getMetricsTimeWindowType()
	{
		return storingMetricsForTimeWindowType;
	}


	static int refCount = 0;

	//  Start: Member data

	long cookie;
	private MetricTypesDAO metricTypesDao = null;
	private StatTargetTypesDAO statTargetTypesDao = null;
	private MetricsDataDAO metricsDataDao = null;
	private PersistentStatTargetDAO persistentStatTargetDao = null;
	private TransactionDataDAO transactionDataDAO = null;
	private ProcessDAOUtility processDAOUtility;
	private MetricGroupTypesMapDAO metricGroupTypesMapDao = null;
	private VersionsDAO versionsDAO = null;

	/**
	 * Nonzero disables every store, lookup and commit in this class until configure resets it.
	 */
	int metricsStoreFatalError = 0;
	int metricsStoreError = 0;


	private String hostname;
	private String domainID;
	private String serviceID;
	private String groupID;
	private String serviceName;
	private String groupName;


	private int dbProcessId = 0;
	private int dbGroupId = 0;
	/**
	 * Pending samples from addMetric; every access is synchronized on the Vector itself.
	 */
	private Vector<MetricsData> dataQueue = new Vector<MetricsData>();
	private Vector<String[]> monitoredAttrsToCommit = new Vector<String[]>();

	private boolean enabled = false;

	private Map<String, Integer> statTargetTypesStringToID;
	private Map<Integer, String> statTargetTypesIDToString;

	private Map<String, Integer> metricTypes;
	/**
	 * Cache from full ancestry key, such as "Service:orders/Process:gw1", to stat-target ID,
	 * loaded for this process in loadStatTargets and extended by getStatTargetId.
	 */
	private Map<String, Integer> idLookup;

	static
	{
		// Runs once when the class loads, before any native method, including the one the
		// constructor calls, can be invoked.
		System.loadLibrary("RtMonitoring");
	}
}
