/*
 * Reads the event-logging settings from a configuration entity into a new Config and adds the
 * enabled custom message attributes found among the entity's children. It then attaches a Header
 * built from the running Service and passes the result to EventLoggers.create. load and unload do
 * nothing; all the work happens in configure.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.common.Dictionary;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Collection;

public class EventLogConfig implements LoadableModule 
{
	public EventLogConfig()
	{
	}

	public void load(LoadableModule parent, String entityType) throws FatalException 
	{
	}

	public void unload() 
	{
	}

	public void configure(ConfigContext pack, Entity object) throws EntityStoreException,FatalException 
	{
		Config config = new Config();

		boolean eventLoggingEnabled = object.getBooleanValue("enabled");
		config.setEnabled(eventLoggingEnabled);

		// Disabling clears the EventLoggingStore cache before the rest of the Config is built.
		// Enabling leaves the cache as it is.
		if (!eventLoggingEnabled)
		{
			EventLoggingStore.getInstance().clearCache();
		}

		// The stored directory string goes through a Selector and is substituted against
		// Dictionary.empty before it becomes a File, so no per-message values are available to it.
		Selector<String> eventLogSelector = new Selector<String>(object.getStringValue("eventLogDir"),String.class);
		String eventLogStr = eventLogSelector.substitute(Dictionary.empty);
		config.setOutputDir(new File(eventLogStr));
		config.setWriteSystemEventFreqSecs(object.getIntegerValue("writeSystemEventFreqSecs"));
		config.setDirSizeMb(object.getIntegerValue("dirSizeMb"));
		config.setDirSizePollFrequencySecs(object.getIntegerValue("dirSizePollFrequencySecs"));

		EntityStore es = pack.getStore();
		// If the store has no CustomMessageAttribute type, no custom attributes are added and both
		// sets in the Config stay empty.
		EntityType customMessageAttributeEntityType = es.getTypeForName("CustomMessageAttribute");
		if (customMessageAttributeEntityType!=null)
		{
			Collection<ESPK> pks = es.findChildren(object.getPK(),null,customMessageAttributeEntityType);
			if (pks.size()>0)
			{
				for(ESPK pk: pks)
				{
					Entity customMessageAttributeEntity = es.getEntity(pk);
					// Disabled child entries are skipped. Enabled ones are sorted by
					// addCustomMessageAttribute into plain names or wildcard selectors.
					boolean enabled = customMessageAttributeEntity.getBooleanValue("enabled");
					if (enabled)
					{
						String name = customMessageAttributeEntity.getStringValue("name");
						config.addCustomMessageAttribute(name);
					}
				}
			}
		}

		Service service = Service.getInstance();
		Header header = 
				new Header
				(
						service.getLocalHostName(),
						service.getDomainID(),
						service.getGroupID(),
						service.getGroupName(),
						service.getID(),
						service.getName(),
						"v7.6.2-Internal"
						);
		config.setHeader(header);

		EventLoggers.create(config);

		Trace.info("Transaction event logging " + (eventLoggingEnabled ? "enabled" : "disabled"));
		// The output directory is traced whether logging is enabled or not.
		Trace.info("Transaction event logging file: " + config.getOutputDir().getAbsolutePath());
		if(Trace.isDebugEnabled())
			Trace.debug(config.toString());
	}
}
