package com.fenlefen.dwe;

import com.fenlefen.es.ESPK;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the native host holds after the start: the module that the module loader made for an
 * entity under the service's own entity, by the entity's shorthand key.
 */
public final class LoadedModules {
    private LoadedModules() {
    }

    public static <T> T find(Class<T> type, String shorthand) throws Exception {
        Service service = Service.getInstance();
        Object found = find(service, service.getStore().decodePK(shorthand));
        if (found == null)
            throw new AssertionError("no module loaded for " + shorthand);
        return type.cast(found);
    }

    @SuppressWarnings("unchecked")
    private static Object find(NativeModule parent, ESPK pk) throws Exception {
        Field f = NativeModule.class.getDeclaredField("children");
        f.setAccessible(true);
        Map<ESPK, LoadableModule> children = (Map<ESPK, LoadableModule>) f.get(parent);
        if (children.containsKey(pk))
            return children.get(pk);
        for (LoadableModule child : children.values()) {
            Object found = child instanceof NativeModule ? find((NativeModule) child, pk) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
