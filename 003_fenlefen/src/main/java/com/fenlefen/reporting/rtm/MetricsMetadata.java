/*
 * Process-wide singleton that reads metric definitions from the entity store once and publishes
 * them. configure runs loadMetricsTypes before loadMetricGroupTypes, and that order is required
 * because group loading looks up each referenced metric by name in allMetricTypes, which the first
 * step fills. Group types are built recursively with their child group types, and each one is
 * registered in MetricGroupTypeRegistry. If either step throws, configured stays false, so a later
 * configure call runs both steps again from the start.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetricsMetadata {
    /**
     * Created on the first getInstance call; getInstance is synchronized so two threads cannot
     * each create an instance.
     */
    private static MetricsMetadata instance;
    static {
        System.loadLibrary("RtMonitoring");
    }
    
    private MetricsMetadata() {
        
    }
    
    /**
     * Lazy creation means the static initializer, and so the native library load, runs on first
     * use of the class rather than at startup.
     */
    public static synchronized MetricsMetadata getInstance() {
        if (instance == null)
            instance = new MetricsMetadata();
        return instance;   
    }
    
    /**
     * Set only after both load steps finish without throwing; after that, configure does nothing
     * on every later call.
     */
    private boolean configured;
    /**
     * Keyed by metric name and replaced with a fresh map on each load, so when two metric types
     * share a name the one read later overwrites the earlier one.
     */
    private Map<String, MetricType> allMetricTypes;

    public boolean isConfigured() {
        return configured;
    }
    

    /**
     * Synchronized together with the configured check, so concurrent callers load the metadata at
     * most once.
     */
    public synchronized void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {
        if (!configured) {
            loadMetricsTypes(es, obj, cipher);
            loadMetricGroupTypes(es, obj, cipher);
            configured = true;
        }
    }
    
    
    private void loadMetricsTypes(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {   
        ESPK metricsTypesPk;
        
        allMetricTypes = new HashMap<String, MetricType>();
        
        // Only the first MetricTypes child under the given entity is used; having none is treated
        // as a configuration error.
        Collection<ESPK> metricTypesPks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricTypes"));     
        if(metricTypesPks.size() == 0){
            throw new EntityStoreException("No MetricTypes configured");
        }
        
        // If more than one MetricTypes child exists, whichever the collection's iterator returns
        // first is the one loaded.
        metricsTypesPk = metricTypesPks.iterator().next();
        
        
        // The MetricTypes container must hold at least one MetricType, otherwise loading stops
        // here and configured stays false.
        Collection<ESPK> metricTypePks = es.findChildren(metricsTypesPk, null, es.getTypeForName("MetricType"));     
        if(metricTypePks.size() == 0){
            throw new EntityStoreException("No MetricType instances configured");
        }
        
        EntityType valueType = es.getTypeForName("MetricTypeValue");
        EntityType rangeType = es.getTypeForName("MetricTypeRangeCount");
        for (ESPK pk : metricTypePks) {
            Trace.debug(pk.toString());
            Entity e = es.getEntity(pk);
            String name = e.getStringValue("name");
            EntityType type = e.getType();
            MetricType metricType = null;
            // Rejects any entity type other than value or range-count before its attributes are
            // read, so metricType is always set by the time it is put into the map.
            if (!type.equals(rangeType) && !type.equals(valueType))
                throw new EntityStoreException("Unknown MetricType: '" + type + "'");
            String minName = e.getStringValue("minName");
            String maxName = e.getStringValue("maxName");
            String avgName = e.getStringValue("averageName");
            boolean trackCurrentValue = e.getBooleanValue("trackCurrentValue");
            boolean resetOnNewTimeWindow = e.getBooleanValue("resetOnNewTimeWindow");
            
            // Both kinds take the same min, max, average and flag attributes; a range-count type
            // also loads its ranges, and loadMetricRanges throws if it has none.
            if (type.equals(valueType))
                metricType = new MetricTypeValue(name, minName, maxName, avgName, trackCurrentValue, resetOnNewTimeWindow);
            else if (type.equals(rangeType))
                metricType = new MetricTypeRangeCount(name, minName, maxName, avgName, trackCurrentValue, resetOnNewTimeWindow, loadMetricRanges(es, e));
            
            // A metric that is not found in allMetricTypes cannot later be referenced by name from
            // a group type.
            allMetricTypes.put(metricType.getName(), metricType);
                
        }
    }
    
    private void loadMetricGroupTypes(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {
        ESPK metricGroupTypesPk;
        
        
        Collection<ESPK> statTargetTypesPks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricGroupTypes"));     
        if(statTargetTypesPks.size() == 0){
            throw new EntityStoreException("No MetricGroupTypes configured");
        }
        
        metricGroupTypesPk = statTargetTypesPks.iterator().next();
        
        Collection<ESPK> statTargetTypePks = es.findChildren(metricGroupTypesPk, null, es.getTypeForName("MetricGroupType"));     
        if(statTargetTypePks.size() == 0){
            throw new EntityStoreException("No MetricGroupType instances configured");
        }
        
        // Top-level group types become reachable afterwards only through MetricGroupTypeRegistry,
        // because the list returned here is not stored.
        loadListofMetricGroupTypes(es, statTargetTypePks);
    }
    
    /**
     * Builds one MetricGroupType for each key and recurses into nested MetricGroupType children.
     * Because the recursion runs before the parent is registered, children are registered before
     * their parents.
     */
    private List<MetricGroupType>  loadListofMetricGroupTypes(EntityStore es, Collection<ESPK> metricGroupTypePks) throws EntityStoreException{
        List<MetricGroupType> loadedMetricGroupTypes = new ArrayList<MetricGroupType>();
        
        for (ESPK pk : metricGroupTypePks) {
            Entity statTargetTypeE = es.getEntity(pk);
            String name = statTargetTypeE.getStringValue("name");
            MetricGroupType statTargetType = new MetricGroupType(name); 
            
            Collection<ESPK> metricPks = statTargetTypeE.getReferences("metric");
            Map<String, MetricType> metricGroupMetricTypes = new HashMap<String, MetricType>();
            
            for (ESPK metricPk : metricPks) {
                // Compared by reference with the store's null key, so empty references are skipped
                // rather than looked up.
                if (metricPk == EntityStore.ES_NULL_PK) continue;
                
                String metricName = es.getEntity(metricPk).getStringValue("name");
                // A referenced name that has no entry in allMetricTypes is stored with a null
                // value, because HashMap.get returns null for a missing key.
                metricGroupMetricTypes.put(metricName, allMetricTypes.get(metricName));
            }
            
            statTargetType.setMetricTypes(metricGroupMetricTypes);
            
            // The depth of the group tree follows the entity store tree, since each level calls
            // this method again for its own MetricGroupType children.
            Collection<ESPK> subStatTargetTypePks = es.findChildren(pk, null, es.getTypeForName("MetricGroupType"));     
            if (subStatTargetTypePks.size() > 0) {
                List<MetricGroupType> subStatTargetTypes = loadListofMetricGroupTypes(es, subStatTargetTypePks);
                statTargetType.setChildMetricGroupTypes(subStatTargetTypes);
            }
            
            
            // Every group type at every depth is registered, not only the top-level ones.
            MetricGroupTypeRegistry.getInstance().registerMetricGroupType(statTargetType);
            loadedMetricGroupTypes.add(statTargetType);
        }
        
        
        return loadedMetricGroupTypes;
        
    }
    
    private MetricRange[] loadMetricRanges(EntityStore es, Entity obj) throws EntityStoreException {
        Collection<ESPK> metricRangePks = es.findChildren(obj.getPK(), null, es.getTypeForName("MetricRange"));
        
        if(metricRangePks.size() == 0){
            throw new EntityStoreException("No MetricRange instances configured");
        }
        
        // The array size equals the number of MetricRange children, and each range is placed by
        // its order attribute rather than by iteration order.
        MetricRange[] metricRanges = new MetricRange[metricRangePks.size()];
        
        for (ESPK pk : metricRangePks) {
            Entity metricRangeEntity = es.getEntity(pk);
            String name = metricRangeEntity.getStringValue("name");
            int value = metricRangeEntity.getIntegerValue("value");
            int order = metricRangeEntity.getIntegerValue("order");
            String operator = metricRangeEntity.getStringValue("operator");
            MetricRange metricRange = new MetricRange(name, value, operator);
            // order is 1-based: three ranges with orders 1, 2 and 3 fill slots 0, 1 and 2. An
            // order outside 1..count throws ArrayIndexOutOfBoundsException, and a repeated order
            // overwrites an earlier range and leaves another slot null.
            metricRanges[order-1] = metricRange;
        
        }
        return metricRanges;
    }
    
    public static native void register(MetricGroupType metricGroupType);

}
