/*
 * Reads a configuration entity and sets up metrics generation. It builds static tables that map
 * event log entries to metric group rules and metrics, creates the database manager, starts a
 * retriever that polls an event log directory, and may schedule a handler for processed logs. All
 * state lives in static fields, which the static getters and setters read and replace. configure
 * must fill the metric map before the database manager is built from it. unload stops whatever
 * configure started, so it copes with parts that were never created.
 */
package com.fenlefen.metrics.generator;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.message.generator.ProcessedLogHandler;
import com.fenlefen.metrics.aggregate.EventToDbAggregationConsumer;
import com.fenlefen.metrics.aggregate.MetricsTimeWindowAggregator;
import com.fenlefen.metrics.eventlog.events.Event;
import com.fenlefen.metrics.eventlog.events.EventFieldCondition;
import com.fenlefen.metrics.eventlog.events.SubEventField;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;
import com.fenlefen.metrics.eventlog.rules.MetricGroupKeyRule;
import com.fenlefen.metrics.eventlog.rules.MetricGroupRule;
import com.fenlefen.metrics.eventlog.rules.MetricRule;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MetricsGenerator implements LoadableModule {

    /**
     * Seconds the processed-log handler waits before its first run.
     */
    private final static long INITIAL_DELAY_SECS = 60L;
    // Required prefix of every eventFieldDisplayName.
    public static final String  DISPLAY_NAME_STARTS_WITH      = "${org}:";

    /**
     * Used only when retainProcessedEventLogs is enabled.
     */
    private static ScheduledExecutorService processedLogScheduler;
    /**
     * Handle to the recurring processed-log task. unload cancels it without interrupting a pass
     * that is already running.
     */
    private static ScheduledFuture<?> processedLogActionHandler;

    /**
     * Set by configure. When it is false, configure sets none of the other fields.
     */
    private static boolean metricsGenerationEnabled = false;
    /**
     * Built by configure from the connection and the metric map; setMetricsDatabaseManager can
     * replace it.
     */
    private static MetricsDatabaseManager metricsDatabaseManager;
    private static MetricsEventLogRetriever logRetriever;
    private static boolean retainProcessedEventLogs = false;
    /**
     * Key is the first "type" value of a MetricGroupRule; value is one Metric per enabled
     * MetricRule under rules of that type. This class only adds entries, so a second configure
     * adds to the sets left by the first.
     */
    private static Map<String, Set<Metric>> metricGroupTypeToMetricsMap = new HashMap<>();
    /**
     * Has no initializer, so it stays false until an enabled configure or the setter assigns it.
     */
    private static boolean processCustomMetrics;
    private static boolean processCustomMessageAttributes;

    public static MetricsDatabaseManager getMetricsDatabaseManager() {
        return metricsDatabaseManager;
    }

    public static boolean isMetricsGenerationEnabled() {
        return metricsGenerationEnabled;
    }

    public static boolean keepProcessedEventLogs() {
        return retainProcessedEventLogs;
    }

    /**
     * Returns the live static map, not a copy, so callers see later additions.
     */
    public static Map<String, Set<Metric>> getMetricGroupTypeToMetricsMap() {
        return metricGroupTypeToMetricsMap;
    }

    public static boolean processCustomMetrics() {
        return processCustomMetrics;
    }

    public static boolean processCustomMessageAttributes() {
        return processCustomMessageAttributes;
    }

    @Override
    public void load(LoadableModule parent, String entityType) throws FatalException {
    }

    @Override
    public void unload() {
        if (logRetriever != null)
            logRetriever.stop();
        if (processedLogActionHandler != null)
            processedLogActionHandler.cancel(false);
        if (processedLogScheduler != null)
            processedLogScheduler.shutdown();
    }

    @Override
    public void configure(ConfigContext pack, Entity object) throws EntityStoreException, FatalException {
        // When this is false, the method returns without opening a database, building rules or
        // starting threads, and the custom-metrics flags keep their earlier values.
        metricsGenerationEnabled = object.getBooleanValue("enabled");
        if (!metricsGenerationEnabled) {
            Trace.info("Writing to the metrics database is disabled.");
            return;
        }
        processCustomMetrics = object.getBooleanValue("processCustomMetrics");
        processCustomMessageAttributes = object.getBooleanValue("processCustomMessageAttributes");
        int metricInsertBatchSize = object.getIntegerValue("metricInsertBatchSize");
        boolean storeMetricsAgainstUniqueClients = object.getBooleanValue("storeMetricsAgainstUniqueClients");
        EntityStore es = pack.getStore();
        ESPK dbEntityKey = object.getReferenceValue("dbConn");
        // Resolves the connection from the entity that the "dbConn" reference points to, using the
        // pack's cipher.
        DbConnection dbConn = DbConnectionCache.getConnection(es, dbEntityKey, pack.getCipher(), true);

        // These overrides go into a static map before the rules are built. A later configure with
        // the flag set to true removes them.
        if (!storeMetricsAgainstUniqueClients) {
            MetricGroupKeyRule.overrides.put("MethodClient", "None");
            MetricGroupKeyRule.overrides.put("Client", "None");
            MetricGroupKeyRule.overrides.put("Organization", "None");
        } else {
            MetricGroupKeyRule.overrides.remove("MethodClient");
            MetricGroupKeyRule.overrides.remove("Client");
            MetricGroupKeyRule.overrides.remove("Organization");
        }
        // Must run before the MetricsDatabaseManager below, which is built from
        // metricGroupTypeToMetricsMap; this call is what fills that map.
        configureEventLogToMetricsMappingRules(es, object, pack.getCipher());
        List<EventToDbAggregationConsumer> twAggregators = configureMetricTimeWindowAggregators(es, object, pack.getCipher());
        try {
            // An SQLException is logged and turned into a FatalException, so the retriever and
            // scheduler are not started.
            metricsDatabaseManager = new MetricsDatabaseManager(dbConn, metricGroupTypeToMetricsMap, metricInsertBatchSize);
        } catch (SQLException e) {
            Trace.error(e);
            throw new FatalException("Fail to setup metrics database manager");
        }

        Selector<String> sourceEventLogDirSelector = new Selector<String>(object.getStringValue("sourceEventLogDir"), String.class);
        // The configured directory string goes through a Selector and is substituted against an
        // empty dictionary before use.
        String sourceDir = sourceEventLogDirSelector.substitute(Dictionary.empty);

        int dbWriterThreadPoolSize = object.getIntegerValue("dbWriterThreadPoolSize");
        int numEventLogsWaiting = object.getIntegerValue("numEventLogsWaiting");
        // The retriever gets the poll period, source directory, writer pool size, count of waiting
        // logs and the time-window aggregators built above, and it starts at once.
        logRetriever = new MetricsEventLogRetriever(object.getIntegerValue("pollFrequencySecs"), sourceDir, dbWriterThreadPoolSize, numEventLogsWaiting, twAggregators);
        logRetriever.start();

        // Read only after the retriever has started.
        retainProcessedEventLogs = object.getBooleanValue("retainProcessedEventLogs");

        Selector<Integer> logMgtPollFrequencySecsSelector = new Selector<Integer>(object.getStringValue("logMgtPollFrequencySecs"), Integer.class);
        Integer logMgtPollFrequencySecs = logMgtPollFrequencySecsSelector.substitute(Dictionary.empty);

        String processedLogDirTrace = "";
        // The scheduler is created only when logs are kept and the period is positive. For
        // example, a period of 0 leaves processedLogScheduler unset and the handler never runs.
        if (retainProcessedEventLogs && logMgtPollFrequencySecs.intValue() > 0) {

            //  Get processedEventLogDir
            Selector<String> processedEventLogDirSelector = new Selector<String>(object.getStringValue("processedEventLogDir"), String.class);
            String processedDir = processedEventLogDirSelector.substitute(Dictionary.empty);

            //  Get dirSizeMb
            Selector<Integer> dirSizeSelector = new Selector<Integer>(object.getStringValue("dirSizeMb"), Integer.class);
            Integer dirSizeMb = dirSizeSelector.substitute(Dictionary.empty);

            // The handler is given both directories and the size limit in megabytes.
            ProcessedLogHandler processedLogHandler = new ProcessedLogHandler(sourceDir, processedDir, dirSizeMb.intValue());
            if (Trace.isDebugEnabled()) {
                Trace.debug("MetricsGenerator: scheduling job every: " + logMgtPollFrequencySecs + " seconds");
            }
            // A single daemon thread, so this task alone does not keep the JVM running.
            processedLogScheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
            // With fixed delay, a period of 300 gives a first run at 60 seconds, then each later
            // run 300 seconds after the previous one ends.
            processedLogActionHandler = processedLogScheduler.scheduleWithFixedDelay(processedLogHandler, INITIAL_DELAY_SECS, logMgtPollFrequencySecs.intValue(), TimeUnit.SECONDS);
            // Appended to the info message only when the handler is scheduled.
            processedLogDirTrace = ", processedEventLogDir=" + processedDir + ", dirSizeMb=" + dirSizeMb;
        }

        Trace.info("Writing to the metrics database is enabled, sourceEventLogDir=" + sourceDir + 
        ", processCustomMetrics=" + processCustomMetrics + ", processCustomMessageAttributes=" + processCustomMessageAttributes + 
        ", metricInsertBatchSize=" + metricInsertBatchSize + ", dbWriterThreadPoolSize=" + dbWriterThreadPoolSize + 
        ", numEventLogsWaiting=" + numEventLogsWaiting + ", storeMetricsAgainstUniqueClients=" + storeMetricsAgainstUniqueClients+ 
        ", retainProcessedEventLogs=" + retainProcessedEventLogs + processedLogDirTrace);

    }

    /**
     * If the entity type is unknown, nothing is loaded and nothing is thrown. If the type exists
     * but has no children, it throws. Only the first child whose name matches the exact string is
     * loaded; if no name matches, nothing is loaded.
     */
    private void configureEventLogToMetricsMappingRules(EntityStore es, Entity object, PasswordCipher cipher) throws EntityStoreException {

        EntityType eventLogToMetricsMappingRulesEntityType = es.getTypeForName("EventLogToMetricsMappingRules");
        if(eventLogToMetricsMappingRulesEntityType != null) {

            Collection<ESPK> pks = es.findChildren(object.getPK(), null, eventLogToMetricsMappingRulesEntityType);
            if(pks.size() == 0)
                throw new EntityStoreException("No EventLogToMetricsMappingRules configured");

            for(ESPK pk : pks) {
                Entity rulesEntity = es.getEntity(pk);
                String name = rulesEntity.getStringValue("name");
                if(name.equals("Event Log to Metrics Mapping Rules Configuration")) {
                    loadEventLogEntries(es, rulesEntity, cipher);
                    break;
                }
            }
        }
    }

    private void loadEventLogEntries(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException {
        try {
            // An EventLogEntry child is required; an empty result throws.
            Collection<ESPK> eventLogEntryPks = es.findChildren(obj.getPK(), null,es.getTypeForName("EventLogEntry"));
            if(eventLogEntryPks.size() == 0)
                throw new EntityStoreException("No EventLogEntry configured");

            for(ESPK eventLogEntryPk : eventLogEntryPks) {
                Entity eventLogEntryEntity = es.getEntity(eventLogEntryPk);
                // A disabled entry is skipped entirely, so neither its sub-event fields nor its
                // group rules are registered.
                if(!eventLogEntryEntity.getBooleanValue("enabled"))
                    continue;
                String eventType = eventLogEntryEntity.getStringValue("type");
                List<MetricGroupRule> metricGroupRules = new ArrayList<>();
                // The event-specific rules are added to this list first; the configured group
                // rules are appended to the same list further down.
                Event.addSpecificEventRules(eventType, metricGroupRules);

                // Read SubEventFields
                Collection<ESPK> subEventFieldPks = es.findChildren(eventLogEntryEntity.getPK(), null, es.getTypeForName("SubEventField"));
                // Each SubEventField takes a name, a type and a start and end index from its
                // entity, plus its own EventFieldCondition children.
                List<SubEventField> fields = new ArrayList<>();
                for (ESPK subEventFieldPk : subEventFieldPks) {
                    Entity subEventEntity = es.getEntity(subEventFieldPk);
                    SubEventField subEventField = new SubEventField(
                            subEventEntity.getStringValue("name"),
                            subEventEntity.getStringValue("type"),
                            subEventEntity.getIntegerValue("startIndex"),
                            subEventEntity.getIntegerValue("endIndex")
                    );
                    Collection<ESPK> subEventFieldConditionPks = es.findChildren(subEventEntity.getPK(), null, es.getTypeForName("EventFieldCondition"));
                    List<EventFieldCondition> conditions = new ArrayList<>();
                    for (ESPK subEventFieldConditionPk : subEventFieldConditionPks) {
                        Entity subEventConditionEntity = es.getEntity(subEventFieldConditionPk);
                        conditions.add(new EventFieldCondition(
                                subEventConditionEntity.getStringValue("name"),
                                subEventConditionEntity.getStringValue("operator"),
                                subEventConditionEntity.getStringValue("value")
                        ));
                    }
                    subEventField.setConditions(conditions);
                    fields.add(subEventField);
                }
                // Registers all sub-event fields of this event type in one call, even when the
                // list is empty.
                Event.addSubEventField(eventType, fields);
                // End of Read SubEventFields

                Collection<ESPK> metricGroupRulePks = es.findChildren(eventLogEntryPk, null, es.getTypeForName("MetricGroupRule"));
                // At least one MetricGroupRule child is needed even if every one of them is
                // disabled; with none at all, it throws.
                if(metricGroupRulePks.size() == 0)
                    throw new EntityStoreException("No MetricGroupRule instances configured");

                for(ESPK metricGroupRulePk : metricGroupRulePks) {
                    Entity metricGroupRuleEntity = es.getEntity(metricGroupRulePk);
                    if(!metricGroupRuleEntity.getBooleanValue("enabled"))
                        continue;

                    // Multi-valued fields; each collection is passed whole to the
                    // MetricGroupKeyRule.
                    Collection<String> types = metricGroupRuleEntity.getStringValues("type");
                    Collection<String> eventFieldNames = metricGroupRuleEntity.getStringValues("eventFieldName");
                    Collection<String> eventFieldDisplayNames = metricGroupRuleEntity.getStringValues("eventFieldDisplayName");
                    // For example, "${org}:Client" passes and "Client" throws, which stops the
                    // whole load.
                    validateDisplayNameFormat(eventFieldDisplayNames, DISPLAY_NAME_STARTS_WITH);    // throws on invalid display name.

                    // Read EventFieldCondition
                    Collection<ESPK> subEventFieldConditionPks = es.findChildren(metricGroupRuleEntity.getPK(), null, es.getTypeForName("EventFieldCondition"));
                    List<EventFieldCondition> conditions = new ArrayList<>();
                    for (ESPK subEventFieldConditionPk : subEventFieldConditionPks) {
                        Entity subEventConditionEntity = es.getEntity(subEventFieldConditionPk);
                        conditions.add(new EventFieldCondition(
                                subEventConditionEntity.getStringValue("name"),
                                subEventConditionEntity.getStringValue("operator"),
                                subEventConditionEntity.getStringValue("value")
                        ));
                    }

                    // Only the first type value, in the collection's iteration order, is used as
                    // the map key.
                    String metricGroupType = types.iterator().next();
                    // The set is created on first use and shared by every rule with the same first
                    // type. Being a HashSet, it collapses metrics that are equal.
                    Set<Metric> metricsForGroupType = metricGroupTypeToMetricsMap.get(metricGroupType);
                    if (metricsForGroupType == null) {
                        metricsForGroupType = new HashSet<Metric>();
                        metricGroupTypeToMetricsMap.put(metricGroupType, metricsForGroupType);
                    }

                    MetricGroupKeyRule mgkr = new MetricGroupKeyRule(types, eventFieldNames, eventFieldDisplayNames, metricGroupRuleEntity.getBooleanValue("useNone"), conditions);
                    List<MetricRule> rules = new ArrayList<>();
                    // The rule list is handed over while still empty and is filled by the
                    // MetricRule loop below.
                    metricGroupRules.add(new MetricGroupRule(mgkr, rules));

                    Collection<ESPK> metricRulePks = es.findChildren(metricGroupRulePk, null, es.getTypeForName("MetricRule"));
                    for(ESPK metricRulePk : metricRulePks) {
                        Entity metricRuleEntity = es.getEntity(metricRulePk);
                        if(!metricRuleEntity.getBooleanValue("enabled"))
                            continue;
                        String metricRuleClass =  metricRuleEntity.getStringValue("class");
                        // The class name comes from configuration. newInstance needs an accessible
                        // no-argument constructor, and its failures are caught below and rethrown
                        // as EntityStoreException.
                        Class<?> metricRuleClazz = Class.forName(metricRuleClass);
                        MetricRule metricRuleObj = (MetricRule)metricRuleClazz.newInstance();
                        // Configured from its own entity before it is added and before its metric
                        // is created.
                        metricRuleObj.configure(es, metricRuleEntity);
                        rules.add(metricRuleObj);
                        // The metric is made from the rule's own name and joins the set for this
                        // group type.
                        metricsForGroupType.add(metricRuleObj.newMetric(metricRuleObj.getMetricName()));
                    }
                }
            }
        }
        catch(EntityStoreException e) {
            // Rethrown unchanged so that store errors, including the "No ... configured" ones
            // above, are not wrapped like the reflection failures.
            throw e;
        } catch (ClassNotFoundException e) {
            Trace.error(e);
            throw new EntityStoreException("Error creating class for event log to metrics mapping");
        } catch (InstantiationException e) {
            Trace.error(e);
            throw new EntityStoreException("Error creating class for event log to metrics mapping");
        } catch (IllegalAccessException e) {
            Trace.error(e);
            throw new EntityStoreException("Error creating class for event log to metrics mapping");
        }

    }

    /**
     * A null collection passes. Otherwise every name must start with the given prefix, and the
     * first name that does not throws with that name in the message.
     */
    public static void validateDisplayNameFormat(Collection<String> eventFieldDisplayNames, String format) throws EntityStoreException {
        if( eventFieldDisplayNames != null) {
            Iterator<String> eFDNIter = eventFieldDisplayNames.iterator();
            while (eFDNIter.hasNext()) {
                String eFDN = eFDNIter.next();
                if (eFDN.startsWith(format) == false) {
                    throw new EntityStoreException("\nInvalid eventFieldDisplayName definition: \"" + eFDN + "\" must begin with: \"" + format + "\"");
                }
            }
        }
    }

    /**
     * Returns an empty list when the entity type is unknown. It throws when the type exists but
     * has no children, and it skips disabled aggregators after logging their names.
     */
    private List<EventToDbAggregationConsumer> configureMetricTimeWindowAggregators(EntityStore es, Entity object, PasswordCipher cipher) throws EntityStoreException {

        List<EventToDbAggregationConsumer> twAggregators = new ArrayList<>();

        EntityType metricTimeWindowAggregatorEntityType = es.getTypeForName("MetricTimeWindowAggregator");
        if(metricTimeWindowAggregatorEntityType != null) {

            Collection<ESPK> pks = es.findChildren(object.getPK(), null, metricTimeWindowAggregatorEntityType);
            if(pks.size() == 0)
                throw new EntityStoreException("No MetricTimeWindowAggregator configured");

            for(ESPK pk : pks) {
                Entity aggregatorEntity = es.getEntity(pk);
                String name = aggregatorEntity.getStringValue("name");
                boolean enabled = aggregatorEntity.getBooleanValue("enabled");
                if(!enabled) {
                    Trace.info("MetricTimeWindowAggregator '" + name + "' is disabled");
                    continue;
                }
                String fromTimeWindowUnitType = aggregatorEntity.getStringValue("fromTimeWindowUnitType");
                int fromTimeWindowUnitValue = aggregatorEntity.getIntegerValue("fromTimeWindowUnitValue");
                String toTimeWindowUnitType = aggregatorEntity.getStringValue("toTimeWindowUnitType");
                int toTimeWindowUnitValue = aggregatorEntity.getIntegerValue("toTimeWindowUnitValue");
                // Each unit type string must match a TimeWindow.TimeWindowUnitType constant name
                // exactly, or valueOf throws IllegalArgumentException, which this method does not
                // catch.
                twAggregators.add(new MetricsTimeWindowAggregator(TimeWindow.TimeWindowUnitType.valueOf(fromTimeWindowUnitType), fromTimeWindowUnitValue,
                        TimeWindow.TimeWindowUnitType.valueOf(toTimeWindowUnitType), toTimeWindowUnitValue));
            }
        }

        return twAggregators;
    }

    /**
     * Replaces the manager without running configure; the retriever and the metric map are left as
     * they are.
     */
    public static void setMetricsDatabaseManager(MetricsDatabaseManager mgr) {
        metricsDatabaseManager = mgr;
    }

    /**
     * Overrides the value configure read from "processCustomMetrics".
     */
    public static void setProcessCustomMetrics(boolean flag) {
        processCustomMetrics = flag;
    }

    /**
     * Overrides the value configure read from "processCustomMessageAttributes".
     */
    public static void setProcessCustomMessageAttributes(boolean flag) {
        processCustomMessageAttributes = flag;
    }
}
