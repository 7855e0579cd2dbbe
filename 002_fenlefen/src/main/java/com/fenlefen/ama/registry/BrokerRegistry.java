package com.fenlefen.ama.registry;

import java.io.IOException;
import java.util.Set;

/**
 * Registry of the brokers defined in the cluster.
 */
public interface BrokerRegistry {

    /**
     * A listener to be notified about modifications to the registry.
     */
    public static interface Listener {
        /**
         * Called when a new broker registration record has been added to the registry,
         * either locally or as a result of the periodic refresh (from another process or
         * node in the cluster).
         * 
         * @param broker the newly-added broker
         */
        void onBrokerAdded(BrokerDefinition broker);
        
        /**
         * Called when a broker registration record has been removed from the registry,
         * either locally or as a result of the periodic refresh (from another process
         * or node in the cluster).
         * 
         * @param broker the newly-removed broker
         */
        void onBrokerRemoved(BrokerDefinition broker);
    }
    
    /**
     * Adds the broker that's on this node as a current node to the registry.
     * Current brokers (normally just one, but more than one is supported) are
     * left out of the brokers returned by the getBrokers method unless they are
     * explicitly requested.
     * @param currentBroker the current broker.
     */
    void addCurrentBroker(BrokerDefinition currentBroker);
    
    /**
     * Adds a listener to this registry; the listener's callback methods will be
     * invoked whenever brokers are added to or removed from the registry.
     * 
     * @param listener the listener to be notified when brokers are added and removed.
     */
    void addListener(Listener listener);
    
    /**
     * Removes the given listener from this registry.
     * The listener will from now on not be notified about broker log in or out operations.
     * 
     * @param listener the listener to be removed
     */
    void removeListener(Listener listener);
    
    /**
     * Tests whether this registry contains the given listener
     * @param listener the listener object to check
     * @return <code>true</code> if this registry already contains the given listener
     */
    boolean containsListener(Listener listener);

    /**
     * Registers a broker in this registry.
     * 
     * @param name The broker name
     * @param group The broker group name
     * @param state The broker cluster state
     * @param schema The schema component of the broker URI
     * @param host The host component of the broker URI
     * @param port The port component of the broker URI
     * 
     * @return the broker definition as per the supplied parameters.
     * @throws IOException in case of problems accessing the registry.
     */
    BrokerDefinition register(
            String name,
            String group,
            int state,
            String schema,
            String host,
            int port
    ) throws IOException;
    
    /**
     * Unregisters a broker from this registry.
     * 
     * @param name The broker name
     * @param group The broker group name
     * @param state The broker cluster state
     * @param schema The schema component of the broker URI
     * @param host The host component of the broker URI
     * @param port The port component of the broker URI
     * 
     * @throws IOException in case of problems accessing the registry.
     */
    void unregister(
            String name,
            String group,
            int state,
            String schema,
            String host,
            int port
    ) throws IOException;
    
    /**
     * Unregisters a broker from this registry.
     * 
     * @param brokerDef the broker to remove
     * @throws IOException in case of problems accessing the registry.
     */
    void unregister(BrokerDefinition brokerDef) throws IOException;

    /**
     * Returns all the brokers in the registry.
     *
     * @param includeCurrent whether to include the brokers registered as current brokers
     * @return broker definitions in the registry.
     * @throws IOException in case of problems accessing the registry.
     */
    Set<BrokerDefinition> getBrokers(boolean includeCurrent) throws IOException;
    
}
