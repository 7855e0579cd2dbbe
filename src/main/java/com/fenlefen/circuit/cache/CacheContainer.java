package com.fenlefen.circuit.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * The caches of the process by name, held by one cache manager. A cache asked for by a name not
 * configured is created with the default settings.
 */
public class CacheContainer {

    private static CacheContainer instance;

    private final CacheManager manager;

    private CacheContainer(CacheManager manager) {
        this.manager = manager;
    }

    public static synchronized CacheContainer getInstance() {
        if (instance == null)
            instance = new CacheContainer(CacheManager.create());
        return instance;
    }

    public Cache getCache(String name) {
        manager.addCacheIfAbsent(name);
        return manager.getCache(name);
    }
}
