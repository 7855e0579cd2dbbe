package com.fenlefen.common.apiserver.service;

import com.fenlefen.trace.Trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the core services of the running program, each under the type its users look it up by.
 */
public class CoreServiceRegistry {
    private static final CoreServiceRegistry instance = new CoreServiceRegistry();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    private CoreServiceRegistry() {}

    public static CoreServiceRegistry getInstance() {
        return instance;
    }

    public void registerService(Object service, Class<?> type) {
        registerService(service, type, true);
    }

    /**
     * Registers the service under the type, replacing any other; with warnIfRegistered, such a
     * replacement is traced.
     */
    public void registerService(Object service, Class<?> type, boolean warnIfRegistered) {
        Object previous = services.put(type, service);
        if (warnIfRegistered && previous != null && previous != service)
            Trace.info("Replaced the core service registered for " + type.getName());
    }

    /** @return the service registered under the type, or null */
    public Object getService(Class<?> type) {
        return services.get(type);
    }

    public void unregisterService(Class<?> type) {
        services.remove(type);
    }
}
