package com.fenlefen.alert;

import com.fenlefen.common.Dictionary;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.util.TraceEntity;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.reporting.rtm.MonitoringLogger;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.trace.Trace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible to handle several different alerts from an array of
 * AlertProcessor instances. The alert manager is configured by an entity system
 * folder that contains the alerts' configurations.
 *
 */
public class AlertManager implements LoadableModule {
    /**
     * Set only at the end of configure, so this stays null until the first configure finishes,
     * then refers to the most recently configured manager.
     */
    private static AlertManager instance;

    public static AlertManager getInstance() {
        return instance;
    }

    private Map<ESPK, AlertProcessor> alertProcessors = new HashMap<ESPK, AlertProcessor>();

    @Override
    public void configure(SolutionPack pack, Entity obj) throws EntityStoreException {
        EntityStore es = pack.getStore();
        EntityType alertType = es.getTypeForName("AlertSystem");

        Trace.debug("configure AlertManager {");
        Trace.indentEnter();

        // Clearing first means a reconfigure drops processors for alerts no longer listed under
        // the folder entity.
        alertProcessors.clear();

        try {
            PortableESPKFactory ppkf = PortableESPKFactory.newInstance();

            for (ESPK alertPK : es.listChildren(obj.getPK(), alertType)) {
                // Get the alert entity
                Entity entity = es.getEntity(alertPK);
                TraceEntity.trace(entity, 5);
                // Get the class that represents this alert system
                String alertClassName = entity.getStringValue("class");

                try {
                    // Get the alert configuration to retrieve the processor
                    Class<?> c = Class.forName(alertClassName);
                    // The entity's "class" value must name a class with a no-argument constructor
                    // that implements AlertInterface. Otherwise the Throwable catch below traces
                    // the error and skips only this alert.
                    AlertInterface alertObj = (AlertInterface) c.newInstance();
                    // Get the class that implements the AlertProcessor
                    c = alertObj.getProcessor();
                    // Get the configured processor and configure it
                    AlertProcessor processor = (AlertProcessor) c.newInstance();
                    processor.configure(pack, entity);

                    // Register myself with the Alert Manager. Different
                    // formats of ESPKs to the same alert processor are
                    // acceptable.
                    alertProcessors.put(ppkf.createPortableESPK(es, alertPK), processor);
                    // Both the portable key and the store key map to the same processor, so
                    // callers of process may pass either form.
                    alertProcessors.put(alertPK, processor);

                } catch (Throwable e) {
                    // Just continue to next configuration from config entity.
                    Trace.error(e);
                }
            }
        } finally {
            Trace.indentLeave();
            Trace.debug("}");
        }
        // Published even if some alerts failed to configure; those alerts simply have no
        // processor.
        instance = this;
    }

    @Override
    public void load(LoadableModule l, String type) {
    }

    @Override
    public void unload() {
        Trace.debug("unloading AlertManager instance");
    }

    public void process(AlertMessage msg, Collection<ESPK> alertSystemPks) {
        // Same as the three-argument form with priority 0.
        process(msg, alertSystemPks, 0);
    }

    /**
     * Logs and counts the message once, then hands it to each configured processor whose key is
     * listed. A processor that throws does not stop the others.
     */
    public void process(AlertMessage msg, Collection<ESPK> alertSystemPks, int priority) {
        // if the alert is an SLA clear or breach, log it
        if (msg instanceof SlaClearAlertMessage || msg instanceof SlaBreachAlertMessage) {
            // SLA clear and breach messages are logged with code 1, and all other alerts with code
            // 2 below; only breaches and ordinary alerts are counted.
            MonitoringLogger.log(1, msg);
            if (msg instanceof SlaBreachAlertMessage) {
                try {
                    RealtimeMonitoring.getSystemOverviewMetrics().increment("numSLABreaches");
                } catch (MetricException e) {
                    Trace.error(e);
                }
            }
        } else {
            // otherwise, it's an alert
            MonitoringLogger.log(2, msg);
            try {
                RealtimeMonitoring.getSystemOverviewMetrics().increment("numAlerts");
            } catch (MetricException e) {
                Trace.error(e);
            }
        }

        GlobalMetricsMonitorWrapper.logAlert(msg);
        // Loop thru the list of processors for this alert manager
        for (ESPK pk : alertSystemPks) {
            // Keys with no configured processor are skipped. A key listed twice, or one processor
            // listed under both its key forms, receives the message once per entry.
            AlertProcessor processor = alertProcessors.get(pk);
            if (processor == null) {
                // a given alert manager instance may not contain this alert
                // processor
                continue;
            }
            Trace.debug("Sending alert to component " + processor);
            // Every processor gets the alert's own message; there is no custom text here.
            AlertNotification notification = new AlertNotification() {
                public ESPK getAlertSystemPk() { return pk; }
                public boolean isUseDefaultMessage() { return true; }
                public String evaluateCustomMessage(Dictionary d) { return msg.getDefaultMessage(); }
                public Entity getEntity() { return null; }
            };
            try {
                if (!processor.alert(Dictionary.empty, msg, notification)) {
                    Trace.error("failed to send alert to " + processor);
                }
            } catch (Throwable t) {
                Trace.error(t);
            }
        }
    }
}
