package com.fenlefen.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;

/**
 * Reads java.util.Properties in selectors through getProperty, so that default properties are
 * seen too.
 */
public class PropertiesResolver extends ELResolver {

    private static final PropertiesResolver instance = new PropertiesResolver();
    private static boolean registered;

    /**
     * Adds the resolver to every selector, once.
     */
    public static synchronized void register() {
        if (!registered) {
            Selector.addResolver(instance);
            registered = true;
        }
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        if (base instanceof Properties && property != null) {
            context.setPropertyResolved(true);
            return ((Properties) base).getProperty(property.toString());
        }
        return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        if (base instanceof Properties) {
            context.setPropertyResolved(true);
            return String.class;
        }
        return null;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        if (base instanceof Properties)
            throw new PropertyNotWritableException("selectors do not write properties");
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        if (base instanceof Properties) {
            context.setPropertyResolved(true);
            return true;
        }
        return false;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return (base instanceof Properties) ? String.class : null;
    }
}
