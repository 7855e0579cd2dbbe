/*
 * Builds an in-memory catalogue of metric group types and their metric types from the reporting
 * database, held in a static singleton that init creates and shutdown clears. Rows pairing a group
 * type name with a metric type name are read into a list and folded in two passes. The first pass
 * creates each MetricGroupType and merges suffixed metric names (Min, Max, Avg, Range) into one
 * MetaMetricType per base name. The second pass turns each merged entry into a MetricType attached
 * to its group. If the mapping-table query throws during construction, the same folding runs over
 * a DISTINCT query across metrics_data instead.
 */
package com.fenlefen.api.reports.metrics.db;

import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricRange;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.reporting.rtm.api.MetricTypeRangeCount;
import com.fenlefen.reporting.rtm.api.MetricTypeValue;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cayenne.DataRow;
import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.map.DataMap;
import org.apache.cayenne.query.SQLTemplate;

public class MetricGroupTypeRegistry {

	/**
	 * Private class used to track meta metric types. There is generally multiple metric
	 * types described by a single meta metric type. For example, ResponseTime translates into the following
	 * actual metric types:
	 * 		ResponseTime
	 * 		ResponseTimeMin
	 * 		ResponseTimeMax
	 * 		ResponseTimeAvg
	 */
	static class MetaMetricType {
		/**
		 * Base name shared by all suffixed variants, e.g. ResponseTime for ResponseTimeMin; it is
		 * also the key in metaMetricTypes and the name given to the built MetricType.
		 */
		String name;
		MetaMetricType(String name){
			this.name = name;
		}
		
		/**
		 * Full names of the Min, Max and Avg variants; each stays null when no such row was seen
		 * and is passed as it is to the MetricType constructors.
		 */
		String minName = null;
		String maxName = null;
		String avgName = null;
		/**
		 * Full names containing Range, without duplicates; any entry makes the built type a
		 * MetricTypeRangeCount instead of a MetricTypeValue.
		 */
		List<String> range = new ArrayList<>();
	}
	
	/**
	 * Null until init runs and again after shutdown, so getInstance returns null outside that
	 * window.
	 */
	private static MetricGroupTypeRegistry instance;
	public static void init(CayenneRuntime cayenneRuntime){
		// Loading happens in the constructor, so init runs the database query and returns only
		// after the catalogue is built.
		instance = new MetricGroupTypeRegistry(cayenneRuntime.getSharedROnlyObjectContext());
	}
	
	public static void shutdown(){
		instance = null;
	}
	public static MetricGroupTypeRegistry getInstance() {
		return instance;
	}

	/**
	 * Looks up by exact group type name and returns null for names the query never produced;
	 * refresh is cheap here because it returns early once the meta map is non-empty.
	 */
	public MetricGroupType getMetricGroupType(String name) {
		refresh();
		return allMetricGroupTypes.get(name);
	}

	private ObjectContext cayenneContext;
	private int count = 0;
	// cache local copies of meta types and metric types
	private Map<String, MetaMetricType> metaMetricTypes = new HashMap<String, MetaMetricType>();
	/**
	 * Keyed by group type name; each group holds at most one MetricType per name, so all variants
	 * of a base metric collapse into one entry.
	 */
	private Map<String, MetricGroupType> allMetricGroupTypes = new HashMap<String, MetricGroupType>();

	/**
	 * Reads group and metric type names from the mapping table; the #result directives fix the
	 * column labels that both passes read back with data.get.
	 */
	private static String METRIC_GROUP_TYPES_METRICS = "SELECT \t#result('MGT.ID' 'int' 'MetricGroupTypeID'), \t" +
			"#result('MGT.Name' 'String' 'MetricGroupTypeName'), \t#result('MT.ID' 'int' 'MetricGroupTypeID'), \t" +
			"#result('MT.Name' 'String' 'MetricTypeName') " +
			"FROM \tmetric_group_types_map MGM " +
			"INNER JOIN \tmetric_types MT ON MT.ID = MGM.MetricTypeID " +
			"INNER JOIN \tmetric_group_types MGT ON MGT.ID = MGM.MetricGroupTypeID";

	/**
	 * Used when the first query fails: derives group/metric pairs from recorded metrics_data rows
	 * through metric_groups, with DISTINCT removing repeated pairs.
	 */
	private static String METRIC_GROUP_TYPES_METRICS63 = "SELECT DISTINCT " + 
			"\t#result('MGT.ID' 'int' 'MetricGroupTypeID'), " +
			"\t#result('MGT.Name' 'String' 'MetricGroupTypeName'), " +
			"\t#result('MT.ID' 'int' 'MetricGroupTypeID'), " +
			"\t#result('MT.Name' 'String' 'MetricTypeName') " +
			"FROM " +
			"\t\tmetrics_data MD " +
			"INNER JOIN " +
			"\t\tmetric_types MT ON MT.ID = MD.MetricTypeID " +
			"INNER JOIN " +
			"\t\tmetric_groups MG ON MG.ID = MD.MetricGroupID " +
			"INNER JOIN " +
			"\t\tmetric_group_types MGT ON MGT.ID = MG.MetricGroupTypeID";

	private boolean is63Schema = false;
	
	private MetricGroupTypeRegistry(ObjectContext cayenneContext) {
		this.cayenneContext = cayenneContext;
		// Any exception from the mapping-table query selects the metrics_data query; an exception
		// from that one propagates out of init.
		try {
			this.refresh();
		}
		catch(Exception ex) {
			Trace.info("WARNING: 6.3 schema detected - startup will be slow");
			is63Schema = true;
			this.loadFrom63();
		}			
	}
	private void refresh() {
		// types are only loaded once; later calls keep the cached copies
		if(metaMetricTypes.size() > 0) {
			return;
		}
		metaMetricTypes.clear();
		allMetricGroupTypes.clear();
		// SQL runs against the first DataMap the resolver returns, and fetching data rows yields
		// plain column maps instead of mapped entities.
		DataMap rootMap = cayenneContext.getEntityResolver().getDataMaps().iterator().next();
		SQLTemplate template = new SQLTemplate(rootMap, METRIC_GROUP_TYPES_METRICS);
		template.setFetchingDataRows(true);
		List<?> rows = cayenneContext.performQuery(template);
		Iterator<?> iterator = rows.iterator();
		List<DataRow> cached = new ArrayList<>();
		while(iterator.hasNext()){
			DataRow dataRow = (DataRow) iterator.next();
			cached.add(dataRow);
		}
		// Pass 1: do metricgrouptypes, metatype stuff
		for(DataRow data : cached) {
			// Pass 1 must see every row before any MetricType is built: a type is attached only
			// once per name, so building it from an early row would freeze it without Min, Max,
			// Avg or Range names seen on later rows.
			String metricGroupTypeName = (String)data.get("MetricGroupTypeName");
			String metricTypeName = (String) data.get("MetricTypeName");
			MetricGroupType type = null;
			// ensure metric group type exists
			if(!allMetricGroupTypes.containsKey(metricGroupTypeName)) {
				type = new MetricGroupType(metricGroupTypeName);
				allMetricGroupTypes.put(metricGroupTypeName, type);
			}
			type = allMetricGroupTypes.get(metricGroupTypeName);

			// ensure meta metric type exists
			@SuppressWarnings("unused")
			MetaMetricType metaMetricType = getMetaMetricType(metricTypeName);
			
		}
		// Pass 2: do metricgrouptypes meta to specific mapping, using cached meta metric type
		for(DataRow data : cached) {
			String metricGroupTypeName = (String)data.get("MetricGroupTypeName");
			String metricTypeName = (String) data.get("MetricTypeName");
			MetricGroupType metricGroupType = allMetricGroupTypes.get(metricGroupTypeName);
			MetaMetricType metaMetricType = getMetaMetricType(metricTypeName);
			// ensure metric type exists, based on metricgrouptype and metashortname
			MetricType metricType = null;
			// Example: rows ResponseTime, ResponseTimeMin and ResponseTimeMax for one group all
			// map to meta ResponseTime, so three MetricTypeValue objects named ResponseTime are
			// built and only the first is added.
			if (metaMetricType.range.size() > 0) {
				// The range-count type is built with an empty MetricRange array; the collected
				// range names are not passed on.
				MetricRange[] metricRanges = new MetricRange[0];
				metricType = new MetricTypeRangeCount(metaMetricType.name, metaMetricType.minName, metaMetricType.maxName, metaMetricType.avgName, null, true, true, metricRanges);
			} else {
				metricType = new MetricTypeValue(metaMetricType.name, metaMetricType.minName, metaMetricType.maxName, metaMetricType.avgName, null, true, true);
			}
			if(!metricGroupType.getMetricTypes().containsKey(metricType.getName())){
				metricGroupType.addMetricType(metricType);
			}
		}
	}
	/**
	 * Same two-pass folding as refresh, fed by METRIC_GROUP_TYPES_METRICS63; once it fills
	 * metaMetricTypes, later refresh calls return early instead of running the first query.
	 */
	private void loadFrom63() {
		metaMetricTypes.clear();
		allMetricGroupTypes.clear();
		DataMap rootMap = cayenneContext.getEntityResolver().getDataMaps().iterator().next();
		SQLTemplate template = new SQLTemplate(rootMap, METRIC_GROUP_TYPES_METRICS63);
		template.setFetchingDataRows(true);
		List<?> rows = cayenneContext.performQuery(template);
		Iterator<?> iterator = rows.iterator();
		List<DataRow> cached = new ArrayList<>();
		while(iterator.hasNext()){
			DataRow dataRow = (DataRow) iterator.next();
			cached.add(dataRow);
		}
		// Pass 1: do metricgrouptypes, metatype stuff
		for(DataRow data : cached) {
			String metricGroupTypeName = (String)data.get("MetricGroupTypeName");
			String metricTypeName = (String) data.get("MetricTypeName");
			MetricGroupType type = null;
			// ensure metric group type exists
			if(!allMetricGroupTypes.containsKey(metricGroupTypeName)) {
				type = new MetricGroupType(metricGroupTypeName);
				allMetricGroupTypes.put(metricGroupTypeName, type);
			}
			type = allMetricGroupTypes.get(metricGroupTypeName);

			// ensure meta metric type exists
			@SuppressWarnings("unused")
			MetaMetricType metaMetricType = getMetaMetricType(metricTypeName);
			
		}
		// Pass 2: do metricgrouptypes meta to specific mapping, using cached meta metric type
		for(DataRow data : cached) {
			String metricGroupTypeName = (String)data.get("MetricGroupTypeName");
			String metricTypeName = (String) data.get("MetricTypeName");
			MetricGroupType metricGroupType = allMetricGroupTypes.get(metricGroupTypeName);
			MetaMetricType metaMetricType = getMetaMetricType(metricTypeName);
			// ensure metric type exists, based on metricgrouptype and metashortname
			MetricType metricType = null;
			if (metaMetricType.range.size() > 0) {
				MetricRange[] metricRanges = new MetricRange[0];
				metricType = new MetricTypeRangeCount(metaMetricType.name, metaMetricType.minName, metaMetricType.maxName, metaMetricType.avgName, null, true, true, metricRanges);
			} else {
				metricType = new MetricTypeValue(metaMetricType.name, metaMetricType.minName, metaMetricType.maxName, metaMetricType.avgName, null, true, true);
			}
			if(!metricGroupType.getMetricTypes().containsKey(metricType.getName())){
				metricGroupType.addMetricType(metricType);
			}
		}
	}
	/**
	 * Maps a full metric type name to its shared MetaMetricType, creating it on first sight, and
	 * records the name in the matching slot. Suffix checks come before the Range check.
	 * ResponseTimeMin gives key ResponseTime with minName set, while LatencyRangeLow gives key
	 * Latency with the name added to range. A plain name such as ResponseTime only ensures the
	 * entry exists. A null name throws NullPointerException.
	 */
	private MetaMetricType getMetaMetricType(String metricTypeName) {
		MetaMetricType type = null;
		String keyName = metricTypeName;
		boolean isRange = false;
		if(metricTypeName.endsWith("Min") || metricTypeName.endsWith("Max") || metricTypeName.endsWith("Avg")) {
			// Drops the three-letter suffix, so ResponseTimeAvg becomes ResponseTime.
			keyName = metricTypeName.substring(0, metricTypeName.length() - 3);
		} else  if (metricTypeName.contains("Range")) {
			// Keeps only the text before the first Range; whatever follows it does not affect the
			// key.
			keyName = metricTypeName.substring(0, metricTypeName.indexOf("Range"));
			isRange = true;
		}
		if(!metaMetricTypes.containsKey(keyName)) {
			type = new MetaMetricType(keyName);
			metaMetricTypes.put(keyName, type);
		}
		type = metaMetricTypes.get(keyName);
			
		if(metricTypeName.endsWith("Min")) {
			type.minName = metricTypeName;
		} else if (metricTypeName.endsWith("Max")) {
			type.maxName = metricTypeName;
		} else if (metricTypeName.endsWith("Avg")) {
			type.avgName = metricTypeName;
		} else if (isRange) {
			// The same name arriving on rows for several groups is stored only once.
			if (!type.range.contains(metricTypeName)) {
				type.range.add(metricTypeName);
			}
		} 
		
		return type;
	}
}
