/*
 * Turns the event logging configuration entity into a Config and installs a new global event
 * logger built from it. The output directory, write and poll intervals, directory size limit,
 * enabled custom message attribute names and a Header from the running service all go into that
 * one Config, which EventLoggers.create receives last. Disabling logging also empties the
 * EventLoggingStore caches, so transactions still in flight are never written. Each call builds a
 * fresh Config, so nothing from the previous configuration carries over except the global logger
 * when creation fails.
 */
package com.fenlefen.metrics.eventlog.logger;

import com.fenlefen.common.Dictionary;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.util.Collection;

/**
 * Initializes the eventingest {@link EventLogger}
 */
public class EventLogConfig implements LoadableModule {

    /**
     * Called when an instance of this class is loaded into the JVM.
     */
    @Override
    public void load(LoadableModule module, String registration) throws LoadableModule.FatalException {
    }

    /**
     * Called when this instance is removed from the JVM. 
     */
    @Override
    public void unload() {
    }

    /**
     * Called when the Gateway is bootstrapped, and on update to configuration.
     */
    @Override
    public void configure(ConfigContext context, Entity entity) throws EntityStoreException, LoadableModule.FatalException {
        final Config config = new Config();
        
        final boolean eventLoggingEnabled = entity.getBooleanValue("enabled");
        config.setEnabled(eventLoggingEnabled);
        if (!eventLoggingEnabled) {
            EventLoggingStore.getInstance().clearCache();
        }

        // The directory string is passed through a Selector and substituted against an empty
        // Dictionary before it becomes a File; a relative result is resolved against the working
        // directory when getAbsolutePath is called below.
        final Selector<String> sel = new Selector<String>(entity.getStringValue("eventLogDir"), String.class);
        final String eventLogStr = sel.substitute(Dictionary.empty);
        config.setOutputDir(new File(eventLogStr));
        // These integers are passed through unchecked; a dirSizeMb of zero or less is later
        // ignored by Log4j2EventLogger, which then falls back to the default maximum disk size.
        config.setWriteSystemEventFreqSecs(entity.getIntegerValue("writeSystemEventFreqSecs"));
        config.setDirSizeMb(entity.getIntegerValue("dirSizeMb"));
        config.setDirSizePollFrequencySecs(entity.getIntegerValue("dirSizePollFrequencySecs"));
        
        final EntityStore es = context.getStore();
        // When the store has no CustomMessageAttribute type, no custom attributes are added and
        // logging still goes ahead.
        final EntityType customMessageAttributeEntityType = es.getTypeForName("CustomMessageAttribute");
        if (customMessageAttributeEntityType != null) {
            final Collection<ESPK> pks = es.findChildren(entity.getPK(), null, customMessageAttributeEntityType);
            if (pks.size() > 0) {
                for (final ESPK pk : pks) {
                    final Entity customMessageAttributeEntity = es.getEntity(pk);
                    final boolean enabled = customMessageAttributeEntity.getBooleanValue("enabled");
                    // Only enabled child entities contribute their name; disabled ones are skipped
                    // silently.
                    if (enabled) {
                        final String name = customMessageAttributeEntity.getStringValue("name");
                        config.addCustomMessageAttribute(name);
                    }
                }
            }
        }
        
        // The header takes its identity from the service helper in the core registry, while the
        // version string is a fixed literal.
        final ServiceInfo serviceInfo = ((ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class)).getServiceInfo();
        final Header header = new Header(serviceInfo.getHostName(), serviceInfo.getDomainID(), serviceInfo.getGroupID(), serviceInfo.getGroupName(),
                serviceInfo.getID(), serviceInfo.getName(), "v7.7.0-Internal");
        config.setHeader(header);
        
        // The logger constructor throws RuntimeException when the config file is missing or has no
        // usable event log appender; the previous global logger then stays, and the exception
        // leaves configure before the trace lines below.
        EventLoggers.create(config);

        // Log some information
        Trace.info("Transaction event logging " + (eventLoggingEnabled ? "enabled" : "disabled"));
        // The path is traced even when logging is disabled, because the output directory is always
        // set.
        Trace.info("Transaction event logging file: " + config.getOutputDir().getAbsolutePath());
        if (Trace.isDebugEnabled()) {
            Trace.debug(config.toString());
        }
    }

}
