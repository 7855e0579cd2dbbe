/*
 * Store variant that maps objects straight onto one configured entity class instead of generic
 * property rows. init loads the class named by "entityClassNames", and each transaction receives
 * it. A ';'-separated list leaves the class null.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;

import java.util.Map;

public class JpaStoreSpecific extends JpaStoreGeneric {

    public static final String DESC = "Fenlefen specific JPA implementation.";

    private Class<?> classz;

    public JpaStoreSpecific() {
        super();
        config.put("description", DESC);
    }

    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context) {
        // Base setup runs first; the class is then read from the same config map passed in.
        super.init(identity, description, type, config, context);
        try {
            String classNames = (String) config.get("entityClassNames");
            // Only a single class name is loaded. A ';'-separated list leaves classz null, and a
            // missing name or load failure aborts init.
            if (!classNames.contains(";")) {
                classz = Class.forName((String) config.get("entityClassNames"));
            } else {
                classz = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load entity class from entityClassNames", e);
        }
    }

    @Override
    public Transaction beginTransaction() {
        // Passes the loaded class, null when a list was configured, to every transaction.
        return new JpaStoreSpecificTransaction(this, getNewEntityManager(), classz);
    }

    protected Class<?>[] getEntityClassNames() {
        return new Class[]{classz};
    }
}
