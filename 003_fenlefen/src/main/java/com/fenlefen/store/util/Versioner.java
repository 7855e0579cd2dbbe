/*
 * Reads and writes the version, typerepoVersion and productKey string fields of the single
 * ESConfiguration entity under the store's root. Each getter and setter first finds that entity
 * through getESConfig; getters return null and setters return false when it can't be found, and
 * getters also return null when the field is absent.
 */
package com.fenlefen.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.trace.Trace;

import java.util.Collection;

public final class Versioner
{
    /**
     * Private, so no instance is ever made; every member is static.
     */
    private Versioner()
    {
    }

    public static String getVersion(EntityStore store)
        throws EntityStoreException
    {
        Entity entity = getESConfig(store);
        if(entity != null && entity.containsKey("version"))
        {
            return entity.getStringValue("version");
        } else
        {
            return null;
        }
    }

    /**
     * The base of the type repository version that the configuration was made for, or null.
     */
    public static String getTyperepoVersion(EntityStore store)
        throws EntityStoreException
    {
        Entity entity = getESConfig(store);
        if(entity != null && entity.containsKey("typerepoVersion"))
        {
            return getTyperepoVersionBase(entity.getStringValue("typerepoVersion"));
        } else
        {
            return null;
        }
    }

    /**
     * The numeric part of a type repository version: "1.40.12-b3" gives "1.40.12".
     */
    public static String getTyperepoVersionBase(String version)
    {
        // The pattern takes the longest leading run of digits and dots that ends in a digit:
        // "1.2." gives "1.2" and "7.x" gives "7". When the value does not start with a digit, as
        // in "beta", find fails and the input is returned unchanged.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^[0-9.]*[0-9]").matcher(version);
        return m.find() ? m.group() : version;
    }

    public static String getProductKey(EntityStore store)
        throws EntityStoreException
    {
        Entity entity = getESConfig(store);
        if(entity != null && entity.containsKey("productKey"))
        {
            return entity.getStringValue("productKey");
        } else
        {
            return null;
        }
    }

    private static Entity getESConfig(EntityStore store)
        throws EntityStoreException
    {
        try
        {
            EntityType entityType = store.getTypeForName("ESConfiguration");
            Entity entity = null;
            ESPK root = store.getRootPK();
            Collection<ESPK> keys = store.listChildren(root, entityType);
            // Zero and several configuration entities both count as failure: each is logged and
            // gives null rather than one being picked.
            if(keys.size() != 1)
            {
                Trace.error("Bad number of ESConfigurations found: " + keys.size());
                return null;
            }
            entity = store.getEntity(keys.iterator().next());
            return entity;
        }
        catch(UnknownTypeException ute)
        {
            Trace.info("Unknown type 'ESConfiguration' - version not available");
            return null;
        }
    }

    public static boolean setVersion(EntityStore store, String version)
        throws EntityStoreException
    {
        Entity conf = getESConfig(store);
        if(conf != null)
        {
            conf.setStringField("version", version);
            // updateEntity writes the changed entity back to the store, as setProductKey does for
            // its field.
            store.updateEntity(conf);
            Trace.info("Set the entity store version to be " + version);
            return true;
        } else
        {
            Trace.info("Version has not been set, as couldn't locate the ESConfiguration type");
            return false;
        }
    }

    public static boolean setProductKey(EntityStore store, String productKey)
        throws EntityStoreException
    {
        Entity conf = getESConfig(store);
        if(conf != null)
        {
            conf.setStringField("productKey", productKey);
            store.updateEntity(conf);
            Trace.info("Set the entity store productKey to be " + productKey);
            return true;
        } else
        {
            Trace.info("Product Key has not been set, as couldn't locate the ESConfiguration type");
            return false;
        }
    }
}
