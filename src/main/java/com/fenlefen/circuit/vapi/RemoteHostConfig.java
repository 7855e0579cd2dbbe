package com.fenlefen.circuit.vapi;

import com.fenlefen.es.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote hosts added at run time (not held in the configuration), by id.
 */
public class RemoteHostConfig {

    private static final Map<String, VApiRemoteHost> dynamicHosts = new ConcurrentHashMap<String, VApiRemoteHost>();

    private RemoteHostConfig() {
    }

    /**
     * Adds the host for the configuration of the store; a host with the same id is replaced.
     */
    public static void addRemoteHost(EntityStore store, VApiRemoteHost host) {
        dynamicHosts.put(host.id, host);
    }

    public static void deleteRemoteHost(String id) {
        dynamicHosts.remove(id);
    }
}
