package com.fenlefen.circuit.declarative;

import com.fenlefen.circuit.Filter;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;

/**
 * Makes filters from their entities: the entity type's field "class" names the filter class.
 * The filter gets its name and paths here; its own settings come with Filter.configure.
 */
public class FilterFactory {

    private FilterFactory() {
    }

    public static Filter createFilter(EntityStore store, Entity entity)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        String className = entity.getStringValue("class");
        if (className == null)
            throw new ClassNotFoundException("no filter class for entity type " + entity.getType().getName());
        Class<?> cls = Class.forName(className, true, FilterFactory.class.getClassLoader());
        Filter f;
        try {
            f = (Filter) cls.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | java.lang.reflect.InvocationTargetException e) {
            InstantiationException ie = new InstantiationException("cannot create " + className);
            ie.initCause(e);
            throw ie;
        }
        f.setEntity(entity);
        return f;
    }
}
