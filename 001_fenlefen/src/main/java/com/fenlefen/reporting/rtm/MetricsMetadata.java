/*
 * Builds the metric catalogue once from entity-store configuration: first every metric type, keyed
 * by name, and then the metric group types that refer to those metric types by name. The order is
 * required, because group loading looks up allMetricTypes. Group types are read depth-first
 * through nested child entities, and each one is registered in MetricGroupTypeRegistry once its
 * children are done. The native library is loaded at class init for the native register hook.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricRange;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.reporting.rtm.api.MetricTypeRangeCount;
import com.fenlefen.reporting.rtm.api.MetricTypeValue;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsMetadata {
	
	static{
		// Loaded when the class initialises, before the singleton below is created.
		System.loadLibrary("RtMonitoring");
	}
	
	private static MetricsMetadata instance = new MetricsMetadata();
	
	/**
	 * Set only after both loads finish; if either throws, it stays false and the next configure
	 * call starts again.
	 */
	private boolean configured = false;
	
	private Map<String, MetricType> allMetricTypes;

	private MetricsMetadata() {
		
	}
	
	public static MetricsMetadata getInstance() {
		return instance;
	}
	
	public boolean isConfigured() {
		return configured;
	}
	
	/**
	 * Synchronized, so concurrent callers cannot load twice; once configured, later calls do
	 * nothing and their arguments are ignored.
	 */
	public synchronized void configure(EntityStore es, Entity obj, PasswordCipher cipher, int maxNumMetricGroupsPerType) throws EntityStoreException {
		if (!configured) {
			// Applied before any group type is built.
			MetricGroupType.setMaxNumMetricGroupsPerType(maxNumMetricGroupsPerType);
			loadMetricsTypes(es, obj, cipher);
			loadMetricGroupTypes(es, obj, cipher);

			configured = true;
		}
	}
	
	private void loadMetricsTypes(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {
		// A fresh map on each attempt, so a failed earlier load leaves no stale entries.
		allMetricTypes = new HashMap<String, MetricType>();
		
		// Looks for MetricTypes children of the configuration entity; only the first one found is
		// used.
		Collection<ESPK> metricTypesPks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricTypes"));
		
		if (metricTypesPks.size() == 0 ) {
			throw new EntityStoreException("No MetricTypes configured");
		}
		
		ESPK metricTypesPk = metricTypesPks.iterator().next();

		Collection<ESPK> metricTypePks = es.findChildren(metricTypesPk, null, es.getTypeForName("MetricType"));
		
		if (metricTypePks.size() == 0) {			
			throw new EntityStoreException("No MetricType instances configured");
		}
		
		EntityType valueType = es.getTypeForName("MetricTypeValue");
		EntityType rangeType = es.getTypeForName("MetricTypeRangeCount");
		
		for(ESPK pk : metricTypePks) {
			Trace.debug(pk.toString());
			Entity entity = es.getEntity(pk);
			String name = entity.getStringValue("name");
			EntityType type = entity.getType();
			MetricType metricType = null;
			// Only value and range-count types are accepted; any other type aborts the whole load.
			if (type.equals(rangeType) || type.equals(valueType)) {
				String minName = entity.getStringValue("minName");
				String maxName = entity.getStringValue("maxName");
				String avgName = entity.getStringValue("averageName");
				boolean trackCurrentValue = entity.getBooleanValue("trackCurrentValue");
				boolean resetOnNewTimeWindow = entity.getBooleanValue("resetOnNewTimeWindow");
				// Metric that counts the samples behind the average
				String avgCountName = null;
				// Picks the counter behind the average, for example "processingTimeAvg" gives
				// "numMessages"; any other name, or a null avgName, leaves it null.
				if (avgName != null) {
					if (avgName.equals("respTimeAvg") || avgName.equals("reponseTimeAvg")) {
						avgCountName = "numTransactions";
					}
					else if (avgName.equals("processingTimeAvg")) {
						avgCountName = "numMessages";
					}
				}
				
				if (type.equals(valueType)) {
					metricType = new MetricTypeValue(name, minName, maxName, avgName, avgCountName, trackCurrentValue, resetOnNewTimeWindow);
				}
				else if (type.equals(rangeType)) {
					// Only range-count types carry ranges, and they need at least one MetricRange
					// child.
					metricType = new MetricTypeRangeCount(name, minName, maxName, avgName, avgCountName, trackCurrentValue, resetOnNewTimeWindow, loadMetricRanges(es, entity));
				}
			}
			else {
				throw new EntityStoreException("Unknown MetricType: '"+type+"'");
			}
			// Keyed by name; a later type with the same name replaces the earlier one.
			allMetricTypes.put(metricType.getName(), metricType);			
		}
	}
	
	private void loadMetricGroupTypes(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {
		Collection<ESPK> statTargetTypesPks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricGroupTypes"));
		
		if (statTargetTypesPks.size() == 0 ) {
			throw new EntityStoreException("No MetricGroupTypes configured");
		}
		
		ESPK statTargetTypesPk = statTargetTypesPks.iterator().next();

		Collection<ESPK> statTargetTypePks = es.findChildren(statTargetTypesPk, null, es.getTypeForName("MetricGroupType"));
		
		if (statTargetTypePks.size() == 0) {			
			throw new EntityStoreException("No MetricGroupType instances configured");
		}
		
		// The returned list is not used here; the types are already registered inside the loader.
		loadListofMetricGroupTypes(es, statTargetTypePks);
		
	}
	
	/**
	 * Builds one MetricGroupType per key, recursing into nested MetricGroupType children before
	 * registering the parent, so children reach the registry before their parents; returns the
	 * types built at this level.
	 */
	private List<MetricGroupType> loadListofMetricGroupTypes(EntityStore es, Collection<ESPK> metricGroupTypePks) throws EntityStoreException{
		
		List<MetricGroupType> loadedMetricGroupTypes = new ArrayList<MetricGroupType>();

		for (ESPK pk : metricGroupTypePks) {
	
			Entity statTargetTypeE = es.getEntity(pk);
			String name = statTargetTypeE.getStringValue("name");
			MetricGroupType statTargetType = new MetricGroupType(name);
			
			// Every group type gets the same single destination, RealtimeCache.
			statTargetType.setDestination(EnumSet.of(MetricGroupType.MetricDestination.RealtimeCache));

			int maxNumMetricGroups = statTargetTypeE.getIntegerValue("maxNumMetricGroups");
			statTargetType.setMaxNumMetricGroups(maxNumMetricGroups);
			
			boolean enabled = statTargetTypeE.getBooleanValue("enabled");
			statTargetType.setEnabled(enabled);
			
			Collection<ESPK> metricPks = statTargetTypeE.getReferences("metric");
			
			Map<String, MetricType> metricGroupMetricTypes = new HashMap<String, MetricType>();
			for( ESPK metricPk : metricPks) {
				// Compared by reference with the null-key constant, so empty references are
				// skipped.
				if (metricPk == EntityStore.ES_NULL_PK)
					continue;
				String metricName = es.getEntity(metricPk).getStringValue("name");
				// A name missing from allMetricTypes is stored with a null value.
				metricGroupMetricTypes.put(metricName, allMetricTypes.get(metricName));
			}
			
			statTargetType.setMetricTypes(metricGroupMetricTypes);
			
			// Nested group types of the same entity type become child group types.
			Collection<ESPK> subStatTargetTypePks = es.findChildren(pk, null, es.getTypeForName("MetricGroupType"));
			
			if (subStatTargetTypePks.size() > 0) {
				List<MetricGroupType> subStatTargetTypes = loadListofMetricGroupTypes(es, subStatTargetTypePks);
				statTargetType.setChildMetricGroupTypes(subStatTargetTypes);
			}
			
			//Register Metric Group Type
			MetricGroupTypeRegistry.getInstance().registerMetricGroupType(statTargetType);
			

			//Add to local list
			loadedMetricGroupTypes.add(statTargetType);
		}

		return loadedMetricGroupTypes;
	}
	
	/**
	 * Builds an array placed by each range's 1-based order field; orders must cover 1 through the
	 * count, so three ranges with orders 1, 2 and 3 fill slots 0, 1 and 2.
	 */
	private MetricRange[] loadMetricRanges(EntityStore es, Entity obj) throws EntityStoreException {

		Collection<ESPK> metricRangePks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricRange"));
		if (metricRangePks.size() == 0 ) {
			throw new EntityStoreException("No MetricRange instances configured");
		}
		
		MetricRange[] metricRanges = new MetricRange[metricRangePks.size()];
		for (ESPK pk : metricRangePks) {
			Entity metricRangeEntity = es.getEntity(pk);
			
			String name = metricRangeEntity.getStringValue("name");
			int value = metricRangeEntity.getIntegerValue("value");
			int order = metricRangeEntity.getIntegerValue("order");
			String operator = metricRangeEntity.getStringValue("operator");
			
			MetricRange metricRange = new MetricRange(name, value, operator);
			// An order outside 1 to n throws ArrayIndexOutOfBoundsException; a repeated order
			// overwrites a slot and leaves another slot null.
			metricRanges[order - 1] = metricRange;
		}
		
		return metricRanges;
	}
	
	/**
	 * Registers Group to C core.
	 * 
	 * @param metricGroupType
	 */
	public static native void register(MetricGroupType metricGroupType);
}
