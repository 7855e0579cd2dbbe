/*
 * Keeps one process-wide map from name to config event handler, filled by setHandler and read by
 * the management endpoints; a later setHandler under the same name replaces the earlier handler.
 */
package com.fenlefen.api.management;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigEventHandlerRegistry {
    private final Map<String, ConfigEventHandler> handlers = new ConcurrentHashMap<>();
    
    private static final ConfigEventHandlerRegistry inst = new ConfigEventHandlerRegistry();
    
    public static void setHandler(String name, ConfigEventHandler handler) {
        inst.handlers.put(name, handler);
    }
    public static ConfigEventHandler getHandler(String handlerName) {
        return inst.handlers.get(handlerName);
    }
    
    public static Set<String> getHandlerNames() {
        // Returns the map's live key view, not a copy.
        return inst.handlers.keySet();
    }
}
