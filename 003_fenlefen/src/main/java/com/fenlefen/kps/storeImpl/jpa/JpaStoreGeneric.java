/*
 * Builds one OpenJPA EntityManagerFactory on first use from the store's config and context, then
 * hands a fresh EntityManager to each transaction it starts. Connection settings come either from
 * a named database connection entity in the entity store or from plain config keys, and any config
 * key starting with "openjpa" is copied over them. Fixed settings for entity classes, schema
 * building and logging are put after that copy, so they win over same-named config keys. The
 * factory is created and closed under a lock on the class object, and disconnect nulls it so the
 * next request rebuilds it from the current config.
 */
package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;
import javax.persistence.Persistence;

public class JpaStoreGeneric extends AbstractStore {

    public static final String DESC = "Fenlefen generic JPA implementation.";

    /**
     * Null until the first getNewEntityManager call, and null again after disconnect.
     */
    private EntityManagerFactory emf;

    public JpaStoreGeneric() {
        super();
        config.put("description", DESC);
    }

    @Override
    public Transaction beginTransaction() {
        // Each transaction owns its own EntityManager, and the JpaTransactionImpl constructor
        // begins the JPA transaction at once.
        return new JpaTransactionImpl(this, getNewEntityManager());
    }

    @Override
    public void disconnect() {
        // Uses the same class-level lock as getNewEntityManager, so closing and lazy creation
        // cannot interleave; the lock is shared by every instance of this class and its
        // subclasses.
        synchronized (JpaStoreGeneric.class) {
            try {
                if (emf != null) {
                    emf.close();
                }
            } catch (Exception e) {
                Trace.error("Error closing db connection: " + e);
            }
            // Cleared even when close throws, so the next getNewEntityManager builds a new factory
            // instead of reusing a broken one.
            emf = null;
        }
    }

    /**
     * Fallback list of mapped classes when config has no "entityClassNames"; with Property alone
     * it yields "com.fenlefen.kps.storeImpl.jpa.Property".
     */
    protected String getClassNames() {
        Class<?>[] classes = { Property.class };
        StringBuffer result = new StringBuffer();
        for (Class<?> c : classes) {
            // A ';' goes before every name but the first, so classes A and B would give "A;B".
            if (result.length() > 0) {
                result.append(";");
            }
            result.append(c.getName());
        }
        return result.toString();
    }

    protected EntityManager getNewEntityManager() {
        EntityManager result;
        synchronized (JpaStoreGeneric.class) {
            // Only the first call reads config; later calls reuse the factory, so config changes
            // take effect only after disconnect.
            if (emf == null) {
                // get openjpa properties
                Map<String, String> properties = getDbConnectionProperties();
                // now override with settings from store's config
                properties.put("openjpa.RuntimeUnenhancedClasses", "supported");
                // Entity classes
                String entityClassNames = (String) config.get("entityClassNames");
                if (entityClassNames == null) {
                    entityClassNames = getClassNames();
                }
                // For example, "jpa(Types=com.fenlefen.kps.storeImpl.jpa.Property)".
                properties.put("openjpa.MetaDataFactory", "jpa(Types=" + entityClassNames + ")");
                // create table schemas
                String schemaOption = (String) config.get("schemaOption");
                // Only the exact value "create" turns on schema building; any other value leaves
                // mapping synchronisation unset.
                if (schemaOption != null && schemaOption.equals("create")) {
                    properties.put("openjpa.jdbc.SynchronizeMappings", "buildSchema(ForeignKeys=true)");
                }
                // logging
                if ((String) config.get("debug") != null) {
                    properties.put("openjpa.Log", "DefaultLevel=TRACE, Runtime=TRACE, Tool=TRACE, SQL=TRACE");
                    properties.put("openjpa.ConnectionFactoryProperties", "PrintParameters=true");
                } else {
                    properties.put("openjpa.Log", "DefaultLevel=ERROR, Runtime=ERROR, Tool=ERROR, SQL=ERROR");
                }
                // now create em
                String persistenceUnitName = (String) config.get("persistenceUnitName");
                if (persistenceUnitName == null) {
                    persistenceUnitName = "kps";
                }
                emf = Persistence.createEntityManagerFactory(persistenceUnitName, properties);
            }
            result = emf.createEntityManager();
            // With COMMIT mode pending changes are flushed at commit, so queries in the same
            // transaction need not see them.
            result.setFlushMode(FlushModeType.COMMIT);
        }
        return result;
    }

    /**
     * Connection settings come from exactly one source: the named connection entity when
     * "dbConnectionName" is set, else the "username", "password", "url" and "driver" config keys.
     */
    private Map<String, String> getDbConnectionProperties() {
        Map<String, String> result = new HashMap<String, String>();
        String dbConnectionName = (String) config.get("dbConnectionName");
        if (dbConnectionName != null) {
            try {
                Trace.debug("Getting db connection properties from db connection with name: " + dbConnectionName);
                // get db connection
                EntityStore es = (EntityStore) context.get("entityStore");
                PasswordCipher passwordCipher = (PasswordCipher) context.get("passwordCipher");
                ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
                Entity entity = shkf
                        .getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name=" + dbConnectionName);

                String userName = entity.getStringValue("username");

                // Stays empty when decryption yields null or no bytes; otherwise the bytes are
                // decoded with the platform default charset.
                String password = "";
                byte[] passwordBin = entity.getBinaryValue("password");
                passwordBin = passwordCipher.decrypt(passwordBin);
                if (passwordBin != null && passwordBin.length > 0) {
                    password = new String(passwordBin);
                }

                String url = entity.getStringValue("url");
                String productName = DbConnection.getProductName(url);
                // The driver class is chosen from the product name found in the URL.
                String driver = DbUtility.getJDBCDriver(productName);
                result.put("openjpa.ConnectionUserName", userName);
                result.put("openjpa.ConnectionPassword", password);
                result.put("openjpa.ConnectionURL", url);
                result.put("openjpa.ConnectionDriverName", driver);
            } catch (Exception e) {
                throw new RuntimeException("Cannot configure db connection with name: " + dbConnectionName, e);
            }
        } else {
            // Missing keys are stored as null values.
            result.put("openjpa.ConnectionUserName", (String) config.get("username"));
            result.put("openjpa.ConnectionPassword", (String) config.get("password"));
            result.put("openjpa.ConnectionURL", (String) config.get("url"));
            result.put("openjpa.ConnectionDriverName", (String) config.get("driver"));
        }

        // get all openjpa config properties
        for (Map.Entry<String, Object> entrySet : config.entrySet()) {
            String name = entrySet.getKey();
            // Every "openjpa" key replaces any entry of the same name set above, and its value
            // must be a String or the cast fails.
            if (name.startsWith("openjpa")) {
                result.put(name, (String) entrySet.getValue());
            }
        }
        return result;
    }
}
