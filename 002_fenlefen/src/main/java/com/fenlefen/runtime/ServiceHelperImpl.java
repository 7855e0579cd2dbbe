/*
 * Implements the ServiceHelper, loopback connection and message-metrics completion interfaces by
 * forwarding each call to the runtime's static facilities. Most calls go to the Service singleton,
 * and the rest go to the monitoring, topology, circuit path, engine config and logging helpers.
 * Every Service-backed method calls Service.getInstance() afresh, so nothing is cached across
 * calls. The only state is one MessageMetricsCompletionHandler, created with the instance, which
 * receives metrics completion callbacks.
 */
package com.fenlefen.runtime;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.log.AccessLogger2;
import com.fenlefen.client.policy.generator.WSFilterGenerator;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.CachedConnection;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.EngineConfig;
import com.fenlefen.dwe.Protocol;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TrafficMonitorMessageListener;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.dwe.http.ServerTransaction;
import com.fenlefen.emt.ExternallyManagedTopology;
import com.fenlefen.emt.NotifyNodeManagerAction;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.reporting.rtm.RealtimeMonitoring;
import com.fenlefen.runtime.interfaces.AccessLogService;
import com.fenlefen.runtime.interfaces.LoopbackConnectionService;
import com.fenlefen.runtime.interfaces.MessageMetricsCompletionListener;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.runtime.interfaces.TrafficMonitorListener;
import com.fenlefen.security.openssl.UI;
import com.fenlefen.statistics.IMessageMetrics;
import com.fenlefen.system.ZeroDowntime;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * this class provides access to base oracle classes
 * @see com.fenlefen.runtime.interfaces.ServiceHelper
 *
 */
public class ServiceHelperImpl implements ServiceHelper, LoopbackConnectionService, MessageMetricsCompletionListener {
	
	/**
	 * The handler as shown has no fields, so one instance serves every completion callback made
	 * through this helper.
	 */
	private MessageMetricsCompletionHandler messageMetricsCompletionHandler = new MessageMetricsCompletionHandler();
	
	/**
	 * No setup is needed; the field initialiser above is the only construction work.
	 */
	public ServiceHelperImpl() {
	}

	@Override
	public void active() {
		// Delegates the state change to the Service singleton; inactive() is its counterpart.
		Service.getInstance().active();
	}

	@Override
	public boolean isGlobalMetricsMonitoringEnabled() {
		// This reports the global metrics wrapper's flag, which is separate from the realtime flag
		// returned by isRuntimeMonitoringEnabled.
		return GlobalMetricsMonitorWrapper.isMonitoringEnabled();
	}

	@Override
	public boolean isRuntimeMonitoringEnabled() {
		// This is the same flag that makes the completion handler skip realtime counter updates.
		return RealtimeMonitoring.isMonitoringEnabled();
	}

	@Override
	public String maintenanceOngoing() {
		return ZeroDowntime.maintenanceOngoing();
	}

	@Override
	public void inactive() {
		Service.getInstance().inactive();
	}

	@Override
	public void createRemoteHostsFromStrings(ShorthandKeyFinder shkf, Collection<String> urls) {
		WSFilterGenerator.createRemoteHostsFromStrings(shkf, urls);
	}

	@Override
	public EntityStore getStore() {
		return Service.getInstance().getStore();
	}

	@Override
	public Lock getReadLock() {
		return Service.getInstance().getReadLock();
	}

	@Override
	public void addWorkItem(WorkItem item) {
		Service.getInstance().addWorkItem(item);
	}

	@Override
	public ServiceInfo getServiceInfo() {
		// Returns the Service singleton itself, which must therefore implement ServiceInfo.
		return Service.getInstance();
	}

	@Override
	public ClassLoader getClassLoader(EntityStore store, ESPK pk) throws EntityStoreException {
		return Service.getInstance().getClassLoader(store, pk);
	}

	@Override
	public ClassLoader getClassLoader(EntityStore store, ESPK pk, ClassLoader defaultLoader)
			throws EntityStoreException {
		// Same lookup as the two-argument form, with defaultLoader passed to Service unchanged.
		return Service.getInstance().getClassLoader(store, pk, defaultLoader);
	}

	@Override
	public CircuitTracker getCircuitTracker(Message m) {
		return Service.getInstance().getCircuitTracker(m);
	}

	@Override
	public PasswordCipher getPasswordCipher() {
		return Service.getInstance().getPasswordCipher();
	}

	@Override
	public boolean checkEmtEnabled() {
		return ExternallyManagedTopology.checkEmtEnabled();
	}

	@Override
	public void notifyEmtTransactionComplete(URL requestUrl) {
		// This gate uses isEmtEnabled, while checkEmtEnabled() above forwards to a separate
		// checkEmtEnabled method. When EMT is off, the call does nothing.
		if (ExternallyManagedTopology.isEmtEnabled())
			NotifyNodeManagerAction.transactionComplete(requestUrl);
	}

	@Override
	public String fileExtensionToMimeType(String extension) {
		return Service.getInstance().fileExtensionToMimeType(extension);
	}

	@Override
	public UI getUI(String engineName, String conversationName) {
		return EngineConfig.getUI(engineName, conversationName);
	}

	@Override
	public void removeRemoteHost(String id) {
		Service.getInstance().removeRemoteHost(id);
	}

	@Override
	public void updateRemoteHost(Map<String, String[]> rhostConfig, Map<String, String[]> loadBalancerConfig,
			List<Map<String, String[]>> addressRankConfig, Map<String, String[]> watchdogConfig,
			List<Map<String, String[]>> responseCodeIntervals) {
		// All five configuration structures are passed to Service unchanged and in the same order.
		Service.getInstance().updateRemoteHost(rhostConfig, loadBalancerConfig, addressRankConfig, watchdogConfig, responseCodeIntervals);
	}
	
	@Override
	public AccessLogService getAccessLogger() {
		// Returns the AccessLogger2 singleton, so that class must implement AccessLogService.
		return AccessLogger2.getInstance();
	}

	@Override
	public TrafficMonitorListener getTrafficMonitorMessageListener() {
		return TrafficMonitorMessageListener.instance();
	}

	@Override
	public Circuit getLocalPackCircuit(ESPK espk) throws EntityStoreException {
		// Looks the circuit up in the Service's local pack; an EntityStoreException from the
		// lookup propagates to the caller.
		return Service.getInstance().getLocalPack().getCircuit(espk);
	}

	@Override
	public String dumpCircuitPathPaths(Message message, boolean insideArray) throws IOException {
		return CircuitPath.dumpPaths(message, insideArray);
	}

	@Override
	public void logCircuitPathPaths(Message message) throws IOException {
		CircuitPath.logPaths(message);
	}

	@Override
	public CachedConnection getLoopbackConnection(Protocol protocol, ServerTransaction txn,
			Map<String, Object> syncMap) {
		// This method satisfies LoopbackConnectionService; protocol, transaction and syncMap are
		// handed to Service as they are.
		return Service.getInstance().getLoopbackConnection(protocol, txn, syncMap);
	}

	@Override
	public void notifyMessageMetricsComplete(Message message, IMessageMetrics messageMetrics) {
		// The handler returns early unless monitoring.enabled is true on the message. Otherwise it
		// updates realtime counters, then the metrics event log, then the open traffic log, and
		// each step traces exceptions raised inside its own try block instead of propagating them.
		messageMetricsCompletionHandler.notifyMessageMetricsComplete(message, messageMetrics);
	}
}
