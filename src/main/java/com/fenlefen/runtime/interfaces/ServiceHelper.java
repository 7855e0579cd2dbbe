/*
 * Declares what the running process offers to loaded code: lifecycle notifications, monitoring and
 * maintenance flags, the entity store with a read lock, work queueing, class loaders for store
 * entities, remote host management and circuit path tracing. Some members return other runtime
 * interfaces, such as the service identity, the access logger and the traffic monitor listener.
 */
package com.fenlefen.runtime.interfaces;

import com.fenlefen.circuit.CircuitTracker;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.WorkItem;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.openssl.UI;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * What the running process offers the code loaded into it, registered as a core service.
 */
public interface ServiceHelper {
    void active();

    void inactive();

    boolean isGlobalMetricsMonitoringEnabled();

    boolean isRuntimeMonitoringEnabled();

    String maintenanceOngoing();

    void createRemoteHostsFromStrings(ShorthandKeyFinder shkf, Collection<String> urls);

    EntityStore getStore();

    /**
     * A java.util.concurrent Lock, so each lock() needs a matching unlock(), usually in a finally
     * block.
     */
    Lock getReadLock();

    void addWorkItem(WorkItem item);

    ServiceInfo getServiceInfo();

    ClassLoader getClassLoader(EntityStore store, ESPK pk) throws EntityStoreException;

    /**
     * Both overloads take the store and key explicitly and may throw EntityStoreException; this
     * one also takes a default loader.
     */
    ClassLoader getClassLoader(EntityStore store, ESPK pk, ClassLoader defaultLoader) throws EntityStoreException;

    CircuitTracker getCircuitTracker(Message m);

    PasswordCipher getPasswordCipher();

    boolean checkEmtEnabled();

    void notifyEmtTransactionComplete(URL requestUrl);

    String fileExtensionToMimeType(String extension);

    UI getUI(String engineName, String conversationName);

    void removeRemoteHost(String id);

    /**
     * Each config map holds string arrays per key, so a setting can carry several values; address
     * ranks and response code intervals arrive as lists of such maps.
     */
    void updateRemoteHost(Map<String, String[]> rhostConfig, Map<String, String[]> loadBalancerConfig,
            List<Map<String, String[]>> addressRankConfig, Map<String, String[]> watchdogConfig,
            List<Map<String, String[]>> responseCodeIntervals);

    AccessLogService getAccessLogger();

    TrafficMonitorListener getTrafficMonitorMessageListener();

    Circuit getLocalPackCircuit(ESPK espk) throws EntityStoreException;

    String dumpCircuitPathPaths(Message message, boolean insideArray) throws IOException;

    void logCircuitPathPaths(Message message) throws IOException;
}
