/*
 * Optional module that feeds synthetic metrics into the shared MetricsManager through a
 * MetricsGenerator thread. configure does anything only when the demo.hours system property is
 * set: it copies service counts, percentage chances and name lists from the configuration entity
 * into a new generator and starts the generator on its own thread. unload stops the generator and
 * drops the reference to it.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.metricsmanagement.MetricsManager;
import com.fenlefen.trace.Trace;

public class RealtimeMonitoringDemo implements LoadableModule {
    
    private MetricsGenerator metricsGenerator = null;
    
    public void configure(SolutionPack pack, Entity object) throws EntityStoreException {
        EntityStore store = pack.getStore();
        int numServices = object.getIntegerValue("numServices");
        int numClientsPerService = object.getIntegerValue("numClientsPerService");
        
        // The manager is null unless RealtimeMonitoring.load has already run, so this module
        // depends on being configured after that one.
        MetricsManager metricsManager = RealtimeMonitoring.getMetricsManager();
        
        // Only whether the property is present is checked here; its value is not read in this
        // method.
        if (System.getProperty("demo.hours") != null) {
            metricsGenerator = new MetricsGenerator(metricsManager);
            metricsGenerator.setConfiguration(store, numServices, numClientsPerService);
            metricsGenerator.setNumServices(object.getIntegerValue("numServices"));
            metricsGenerator.setNumClientsPerService(object.getIntegerValue("numClientsPerService"));
            metricsGenerator.setChanceServiceIsActive(object.getIntegerValue("percentChanceServiceIsActive"));
            metricsGenerator.setChanceServiceDoesNotSucceed(object.getIntegerValue("percentChanceServiceDoesNotSucceed"));
            metricsGenerator.setChanceServiceAlerts(object.getIntegerValue("percentChanceServiceAlerts"));        
            metricsGenerator.setChanceServiceAlertIsSLA(object.getIntegerValue("percentChanceServiceAlertIsSLA"));
            metricsGenerator.setChanceServiceAudits(object.getIntegerValue("percentChanceServiceAudits"));
            metricsGenerator.setFunctionNames(object.getStringValue("functionNames"));
            metricsGenerator.setServiceNames(object.getStringValue("serviceNames"));
            metricsGenerator.setServicePrefixNames(object.getStringValue("serviceNamesPrefix"));
            metricsGenerator.setServiceRootNames(object.getStringValue("serviceNamesRoot"));
            metricsGenerator.setServiceSuffixNames(object.getStringValue("serviceNamesSuffix"));
            
            
            // The thread is not kept; calling shutdown on the generator is the only way unload
            // stops it.
            new Thread(metricsGenerator).start();
        }
    }

    public void load(LoadableModule parent, String entityType) {
    }

    public void unload() {
        if (metricsGenerator != null) {
            Trace.debug("Stopping metrics generation");
            metricsGenerator.shutdown();
            // Clearing the field makes a second unload do nothing.
            metricsGenerator = null;
        }
    }
}
