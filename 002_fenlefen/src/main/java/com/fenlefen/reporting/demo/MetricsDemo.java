package com.fenlefen.reporting.demo;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.metrics.generator.MetricsGenerator;
import com.fenlefen.trace.Trace;

/***************************************************************************
* A loadable module that generates demonstration traffic data.
* <p>
* Generation is enabled when the <b>demo.hours</b> system property is set
* and metrics generation is enabled. The generator is configured from the
* module's entity and runs on its own thread until the module is unloaded.
* <p>
* <b>WARNING: Disable demo mode on production systems.</b>
****************************************************************************/
public class MetricsDemo implements LoadableModule {
	/***************************************************************************
	* Configures the traffic data generator from the entity and starts it
	****************************************************************************/
	@Override
	public void configure(ConfigContext pack, Entity object) throws EntityStoreException {
        // Only presence of the property is tested; its value is just logged.
        String demoHours = System.getProperty("demo.hours");
        if ((demoHours != null) && MetricsGenerator.isMetricsGenerationEnabled()) {
            Trace.info("Traffic data generation enabled: demo.hours="+demoHours +", demo.apiMgr="+System.getProperty("demo.apiMgr"));
            this.trafficDataGenerator = new TrafficDataGenerator();
            
            // These counts and the percent chances below come straight from the module entity,
            // unchecked.
            trafficDataGenerator.setNumServices(object.getIntegerValue("numServices"));
            trafficDataGenerator.setNumClientsPerService(object.getIntegerValue("numClientsPerService"));
            trafficDataGenerator.setNumMethodsPerService(object.getIntegerValue("numMethodsPerService"));
            
            trafficDataGenerator.setChanceServiceIsActive(object.getIntegerValue("percentChanceServiceIsActive"));
            trafficDataGenerator.setChanceServiceDoesNotSucceed(object.getIntegerValue("percentChanceServiceDoesNotSucceed"));
            trafficDataGenerator.setChanceServiceAlerts(object.getIntegerValue("percentChanceServiceAlerts"));
            trafficDataGenerator.setChanceServiceAlertIsSLA(object.getIntegerValue("percentChanceServiceAlertIsSLA"));
            trafficDataGenerator.setChanceServiceAudits(object.getIntegerValue("percentChanceServiceAudits"));
            
            trafficDataGenerator.setOrganizationNames(object.getStringValue("organizationNames"));
            trafficDataGenerator.setFunctionNames(object.getStringValue("functionNames"));
            trafficDataGenerator.setServiceNames(object.getStringValue("serviceNames"));
            trafficDataGenerator.setServicePrefixNames(object.getStringValue("serviceNamesPrefix"));
            trafficDataGenerator.setServiceRootNames(object.getStringValue("serviceNamesRoot"));
            trafficDataGenerator.setServiceSuffixNames(object.getStringValue("serviceNamesSuffix"));

            // The generator runs on its own thread and keeps running until unload calls shutdown.
            new Thread(trafficDataGenerator).start();
        }
	}

	@Override
	public void load(LoadableModule parent, String entityType) {
	}
	
	@Override
	public void unload() {
		// Does nothing when demo mode was never enabled. Clearing the field makes a repeated
		// unload a no-op.
		if (null != trafficDataGenerator){
			Trace.debug("Stopping metrics generation");
			trafficDataGenerator.shutdown();
			trafficDataGenerator = null;
		}
	}

	/**
	 * Stays null unless configure found demo.hours set and metrics generation enabled.
	 */
	private TrafficDataGenerator trafficDataGenerator;
}
