/*
 * Loads event log settings from the configured Entity, builds a Config with host and service
 * identity from Service, and installs it via EventLoggers.create. When logging is enabled and both
 * a size limit and poll interval are set, it also schedules a DirSizeMonitorAction on a single
 * daemon thread, which unload cancels and shuts down. Disabling logging clears EventLoggingCache.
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
import com.fenlefen.message.generator.DirSizeMonitorAction;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventLogConfig implements LoadableModule {
	
	private static final long INITIAL_DELAY_SECS = 60L;
	
	/**
	 * Static, so the scheduler and its future belong to the class rather than an instance; unload
	 * acts on whatever configure last stored.
	 */
	private static ScheduledExecutorService scheduler;
	
	private static ScheduledFuture<?> dirMonActionHandler;

	@Override
	public void load(LoadableModule parent, String entityType) throws FatalException {
		
	}

	@Override
	public void unload() {
		if (dirMonActionHandler != null){
			// false lets a monitor run already in progress finish instead of interrupting it.
			dirMonActionHandler.cancel(false);
		}
		if (scheduler != null){
			scheduler.shutdown();
		}
	}

	@Override
	public void configure(ConfigContext pack, Entity object) throws EntityStoreException, FatalException {
		Config config = new Config();
		boolean eventLoggingEnabled = object.getBooleanValue("enabled");
		config.setEnabled(eventLoggingEnabled);
		if (!eventLoggingEnabled) {
			// Drops any log entries and legs still held for unfinished transactions.
			EventLoggingCache.getInstance().clearCache();
		}
		
		Selector<String> eventLogSelector = new Selector<String>(object.getStringValue("eventLogDir"), String.class);
		String eventLogStr = eventLogSelector.substitute(Dictionary.empty);
		config.setOutputDir(new File(eventLogStr));
		
		config.setWriteSystemEventFreqSecs(object.getIntegerValue("writeSystemEventFreqSecs"));
		
		config.setDirSizeMb(object.getIntegerValue("dirSizeMb"));
		config.setDirSizePollFrequencySecs(object.getIntegerValue("dirSizePollFrequencySecs"));
		
		EntityStore es = pack.getStore();
		EntityType customMessageAttributeEntityType = es.getTypeForName("CustomMessageAttribute");
		// The CustomMessageAttribute type may be absent from the store, and then no custom
		// attributes are added; only enabled children contribute names, and duplicates collapse in
		// the set.
		if (customMessageAttributeEntityType != null) {
			Collection<ESPK> pks = es.findChildren(object.getPK(), null, customMessageAttributeEntityType);
			if (pks.size() > 0) {
				for (ESPK pk : pks) {
					Entity customMessageAttributeEntity = es.getEntity(pk);
					boolean enabled = customMessageAttributeEntity.getBooleanValue("enabled");
					if (enabled) {
						String name = customMessageAttributeEntity.getStringValue("name");
						config.addCustomMessageAttribute(name);
					}
				}
			}
		}
		
		Service service = Service.getInstance();
		Header header = new Header(service.getLocalHostName(), service.getDomainID(), service.getGroupID(), service.getGroupName(), service.getID(), service.getName(), "v7.4.0-Internal");
		config.setHeader(header);
		
		// Points at conf/log4j2.xml under the directory that Config.getVDir("VINSTDIR") returns.
		config.setConfigFile(Paths.get(com.fenlefen.common.Config.getVDir("VINSTDIR").getAbsolutePath(), "conf", "log4j2.xml").toFile());

		// Replaces the process-wide logger even when logging is disabled; the Config carries the
		// enabled flag.
		EventLoggers.create(config);
		
		Trace.info("Transaction event logging " + (eventLoggingEnabled ? "enabled" : "disabled"));
		if (Trace.isDebugEnabled()) {
			Trace.debug(config.toString());
		}
		
		//Set up the directory size monitoring and clearing
		if (eventLoggingEnabled){
			long dirSizeMb = config.getDirSizeMb();
			int dirSizePollFrequencySecs = config.getDirSizePollFrequencySecs();
		
			//Don't bother starting the monitor if either of the attributes are not set
			if ((dirSizeMb != 0) && (dirSizePollFrequencySecs != 0)) {
				
				// dirSizeMb is a long here, so the product is computed in long arithmetic; e.g.
				// 100 MB gives 104857600 bytes.
				long dirSizeBytes = dirSizeMb * 1024 * 1024; 
				
				// With group id G and service id S this matches names such as "G_S_events.log.1":
				// the prefix G_S_, at least one more character, then ".log".
				String filenamePattern = "^" + com.fenlefen.dwe.Service.getInstance().getGroupID() + "_" + Service.getInstance().getID() +"_.+\\.log.*";
	
				DirSizeMonitorAction dirSizeMon = new DirSizeMonitorAction(config.getOutputDir(), dirSizeBytes, filenamePattern);
				if (Trace.isDebugEnabled()) {
					Trace.debug("EventLogConfig: scheduling job every: "+dirSizePollFrequencySecs +" seconds");
				}
				scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
				// The first check runs after INITIAL_DELAY_SECS (60 s); each later one starts
				// dirSizePollFrequencySecs after the previous one finishes.
				dirMonActionHandler = scheduler.scheduleWithFixedDelay(dirSizeMon, INITIAL_DELAY_SECS, dirSizePollFrequencySecs, TimeUnit.SECONDS);
		
			}
		}
		
	}

}
