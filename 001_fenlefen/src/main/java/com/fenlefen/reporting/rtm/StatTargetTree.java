/*
 * Process-wide registry that hands out StatTarget objects per metric group type, each type backed
 * by its own bounded cache. createStatTargetCache must be called for a type before
 * findOrCreateStatTarget is used with it, or lookup throws. Lookups are keyed by type, name and
 * parent key and lock the type's cache. When a cache is full, the "Client" type recycles its least
 * recently used target by renaming it, while other types reject new targets. getStatTargetMetadata
 * reports per-type counts, metric names and an estimated memory size.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.Metrics;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatTargetTree
{
    /**
     * Singleton.
     */
    private static final StatTargetTree instance = new StatTargetTree();
    /**
     * Keyed by type name; this map is not locked, only the individual caches are locked in
     * findOrCreateStatTarget.
     */
    private final Map<String, StatTargetCache> statTargetCaches = new HashMap<String, StatTargetCache>();
    
    private StatTargetTree () {}
    
    public static StatTargetTree getInstance () {return instance;}
    
    public StatTarget findOrCreateStatTarget (String statTargetName, MetricGroupType statTargetType, StatTarget parent,
                                              boolean reading)
    {
        // A null or empty name or a missing type name is rejected; parent may be null for a root
        // target.
        if (statTargetType == null || statTargetType.getName() == null ||
            statTargetName == null || statTargetName.length() == 0)
            throw new IllegalArgumentException ("findOrCreateStatTarget: Illegal argument: name="+statTargetName+
                                                ", type="+(statTargetType==null ? "" : statTargetType.getName()));
        String typeName = statTargetType.getName();

        StatTargetCache statTargets = statTargetCaches.get(typeName);
        if (statTargets == null)
            throw new RuntimeException ("findOrCreateStatTarget: no cache found for type="+typeName);

        // Same format as StatTarget.getKey, so parent keys built there match keys built here.
        String key = getCacheKey(statTargetName, typeName, parent);

        StatTarget statTarget = null;
        synchronized (statTargets)
        {
            // With reading true on an LRU cache the lookup goes to readingCache, which has no
            // access order, so a read does not mark the target as recently used.
            statTarget = statTargets.get(key, reading);
            if (statTarget == null)
            {
                if (statTargets.full())
                {
                    if (!statTargets.isLruCache())
                    {
                        throw new RuntimeException ("MetricGroup cache full (type="+typeName+", max size="+statTargets.maxSize()+
                                                    "): Cannot create MetricGroup with name="+statTargetName);
                    }
                    // In an access-ordered LinkedHashMap the first key is the least recently
                    // accessed. Example with max size 2: create a, create b, access a, then
                    // creating c evicts b.
                    String oldestKey = statTargets.getOldestKey();
                    if (Trace.isInfoEnabled())
                        Trace.info("RTM: MetricGroup cache full (type="+typeName+", max size="+statTargets.maxSize()+
                                   "): replacing MetricGroup '"+oldestKey+"' with '"+key+"'");
                    // The evicted object and its native target are reused under the new name
                    // instead of allocating a new native target.
                    statTarget = statTargets.remove(oldestKey);
                    statTarget.rename(statTargetName);
                }
                else if (parent == null)
                    statTarget = new StatTarget(statTargetName, statTargetType);
                else
                    statTarget = new StatTarget(statTargetName, statTargetType, parent);                
                
                // After the removal above the cache has room, so put's size check passes.
                statTargets.put(key, statTarget);
            }
        }
        
        return statTarget;
    }

    /**
     * Example: name "x", type "T", parent key "P:p" gives "T:x/P:p".
     */
    private String getCacheKey (String statTargetName, String statTargetTypeName, StatTarget parent)
    {
        StringBuffer key = new StringBuffer(statTargetTypeName);
        key.append(':').append(statTargetName);
        if (parent != null)
            key.append("/").append(parent.getKey());
        return key.toString();
    }
    
    public void createStatTargetCache (MetricGroupType statTargetType)
    {
        // A null type is ignored, and a repeated call for a known type name keeps the existing
        // cache and its contents.
        if (statTargetType == null || statTargetCaches.containsKey(statTargetType.getName()))
            return;
        
        StatTargetCache statTargets = new StatTargetCache(statTargetType);
        statTargetCaches.put(statTargetType.getName(), statTargets);
    }

    /**
     * Retrieves details on the number of MetricGroups instantiated for each type.
     * As well, details on the monitored Metrics per type and the limit on the number
     * of MetricGroups instantiated per type are provided
     * @return Details about metric groups and metrics
     */
    public Map<String, Object> getStatTargetMetadata ()
    {
        // Runs first so groups for TargetServer totals exist before the counts below are taken.
        refresh();
        Map<String, Object> statTargetMetrics = new HashMap<String, Object>();
        statTargetMetrics.put("monitoringEnabled", RealtimeMonitoring.isMonitoringEnabled());

        int totalNumMetricGroups = 0;
        int totalMemorykB = 0;
        List<Map<String, Object>> typeDetailsList = new ArrayList<Map<String, Object>>();
        for (StatTargetCache statTargetCache : statTargetCaches.values())
        {
            totalNumMetricGroups += statTargetCache.size();
            Map<String, Object> typeDetails = statTargetCache.getDetails();
            // Sum of per-type estimates; the MB figure divides by 1000 and rounds up, so 1441 kB
            // is reported as 2.
            totalMemorykB += ((Integer)typeDetails.get("memoryUsedkB")).intValue();
            typeDetailsList.add(typeDetails);
        }
        
        statTargetMetrics.put("totalMetricGroups", totalNumMetricGroups);
        statTargetMetrics.put("totalMemoryUsedMB", (int)Math.ceil(((double)totalMemorykB)/1000));
        statTargetMetrics.put("metricGroupTypes", typeDetailsList);
        return statTargetMetrics;
    }

    @SuppressWarnings("unchecked")
    private void refresh ()
    {
        List<HashMap<String, Object>> metrics = Metrics.getAllMetricGroupTotals();
        for (HashMap<String, Object> groupMetrics : metrics)
        {
            // Only TargetServer groups are created here, and each new MetricGroup is discarded
            // once constructed.
            String type = groupMetrics.get("groupType").toString();
            if (type.equals("TargetServer"))
            {
                String name = groupMetrics.get("groupName").toString();
                new MetricGroup(name, type, null, true);
            }
        }
    }
    
    /**
     * An encapsulation of a collection of StatTarget objects, as well as some metadata. This
     * includes the original MetricGroupType.
     */
    private static class StatTargetCache
    {
        /**
         * Used by initialCacheSize: maxSize 10 gives 1+ceil(10/0.75)=15, while maxSize 1000 is
         * capped at 100 and gives 1+ceil(133.3)=135.
         */
        private static final int MAX_INITIAL_CAPACITY = 100;   // Cap on the initial map capacity
        private static final float LOAD_FACTOR = 0.75f;
        private static final int COUNTERS_PER_METRIC = 360;

        private final boolean lruCache;  // True if the oldest entry is replaced when the cache is full
        // Use a LinkedHashMap for an LRU cache. Using accessOrder true means
        // that the oldest accessed entry is the first in the enumeration.
        private final Map<String, StatTarget> cache;
        /**
         * Mirror of cache for LRU types, kept in step by put and remove; null for other types, so
         * it is touched only when lruCache is true.
         */
        private final Map<String, StatTarget> readingCache;
        private final int maxCacheSize;
        private final MetricGroupType type;

        private static int initialCacheSize (int maxSize)
        {
            // Cap initial capacity at MAX_INITIAL_CAPACITY, sized so that many entries fit without a rehash
            return 1 + (int)Math.ceil(Math.min(maxSize, MAX_INITIAL_CAPACITY)/LOAD_FACTOR);
        }
        
        StatTargetCache (MetricGroupType statTargetType)
        {
            this.type = statTargetType;
            this.maxCacheSize = statTargetType.getMaxNumMetricGroups();
            // Only the "Client" type gets LRU replacement; every other type has a hard limit.
            if (type.getName().equals("Client"))
            {
                lruCache = true;
                // The third argument true orders iteration by access, so each get on this map
                // moves the entry to the end.
                cache = new LinkedHashMap<String, StatTarget>(initialCacheSize(maxCacheSize), LOAD_FACTOR, true);
                readingCache = new HashMap<String, StatTarget>(initialCacheSize(maxCacheSize));
            }
            else
            {
                lruCache = false;
                cache = new HashMap<String, StatTarget>(initialCacheSize(maxCacheSize));
                readingCache = null;
            }
            if (Trace.isDebugEnabled())
                Trace.debug("RTM: Creating StatTargetCache: type="+type.getName()+", max size="+maxCacheSize);
        }
        
        StatTarget get (String key, boolean reading)
        {
            if (reading && lruCache)
                return readingCache.get(key);
            return cache.get(key);
        }

        StatTarget put (String key, StatTarget statTarget)
        {
            // Rejects a put beyond the limit; findOrCreateStatTarget frees a slot first when the
            // cache is full.
            if (cache.size() >= maxCacheSize)
               throw new RuntimeException ("Too many MetricGroups of type '"+type.getName()+"' - max "+maxCacheSize+" permitted");
            if (lruCache)
                readingCache.put(key, statTarget);
            return cache.put(key, statTarget);
        }
        
        StatTarget remove (String key)
        {
            if (lruCache)
                readingCache.remove(key);
            return cache.remove(key);
        }

        int size () {return cache.size();}
        int maxSize () {return maxCacheSize;}
        boolean full () {return (cache.size() >= maxCacheSize);}
        boolean isLruCache () {return lruCache;}
        /**
         * For an LRU cache this is the least recently accessed key; for the HashMap of other types
         * the order is unspecified.
         */
        String getOldestKey () {return cache.keySet().iterator().next();}

        Map<String, Object> getDetails ()
        {
            Map<String, Object> details = new HashMap<String, Object>();
            details.put("metricGroupType", type.getName());
            details.put("enabled", type.isEnabled());
            details.put("maxNumMetricGroups", maxCacheSize);
            details.put("lruReplacement", lruCache);
            details.put("metrics", type.getMetricNames());
            details.put("metricGroups", size());
            details.put("memoryUsedkB", getMemoryUsed());
            return details;
        }
        
        /**
         * Estimate from counts, not a measurement: groups times metrics times 360 counters, times
         * 4, divided by 1000 and rounded up. Example: 10 groups with 5 metrics give 18000
         * counters, 72000, so 72 kB.
         */
        private int getMemoryUsed ()
        {
            int numGroups = size();
            int numMetricsPerGroup = type.getMetricNames().size();
            int numCounters = numGroups * numMetricsPerGroup * COUNTERS_PER_METRIC;
            return (int)Math.ceil(((double)numCounters*4)/1000);
        }
    }
}
