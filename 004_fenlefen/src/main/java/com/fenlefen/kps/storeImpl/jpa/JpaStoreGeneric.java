package com.fenlefen.kps.storeImpl.jpa;

import com.fenlefen.common.db.JPAConfig;
import com.fenlefen.kps.CreateObjectFailure;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.storeImpl.AbstractStore;
import com.fenlefen.kps.storeImpl.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.FlushModeType;

/**
 * JPA implementation. Any config parameter that starts with "openjpa"
 * is passed to the EntityManagerFactory.
 */
public class JpaStoreGeneric extends AbstractStore {

    public static final String DESC = "Fenlefen generic JPA implementation.";
    private EntityManagerFactory emf;

    public JpaStoreGeneric() {
        config.put("description", DESC);
    }

    @Override
    public Transaction beginTransaction() {
        // Each transaction gets its own EntityManager from the shared factory, so closing one
        // transaction never affects another.
        return new JpaTransactionImpl(this, getNewEntityManager());
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            try {
                if (emf != null) {
                    emf.close();
                }
            } catch (Exception e) {
                Utils.error(this, "Error closing db connection: " + e);
            }
            // The factory reference is cleared even when close fails, so the next
            // getNewEntityManager builds a fresh factory instead of reusing a closed one.
            emf = null;
        }
    }

    public Store createSchemaStore(Type type, Map<String, Object> config) throws CreateObjectFailure {
        // This writes into the caller's map, replacing any dbConnectionName already there; the
        // value is null when this store has none.
        String dbConnectionName = (String) this.config.get("dbConnectionName");

        // Add the dbConnectionName so the schema store shares the same connection
        config.put("dbConnectionName", dbConnectionName);

        return Factory.createStore(getImplId(), "KPS Schema", "Schema store for cassandra storeage.", type, config, getContext());
    }

    /*
     * Retrieve an EntityManager. The factory is created on first use, either for the
     * named existing db connection or for a new connection.
     */
    protected synchronized EntityManager getNewEntityManager() {
        // The factory is built once per store and then reused; the method is synchronized so two
        // concurrent first calls cannot build two factories.
        if (emf == null) {
            // check for any "openjpa" properties and pass them to the emf
            Map<String, String> extraProps = new HashMap<String, String>();
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                String name = entry.getKey();
                if (name.startsWith("openjpa")) {
                    // Values of "openjpa" parameters must be Strings; any other type fails here
                    // with a ClassCastException.
                    extraProps.put(name, (String)entry.getValue());
                }
            }

            String dbConnectionName = (String) config.get("dbConnectionName");
            if (dbConnectionName != null) {
                emf = JPAConfig.getEMFForExistingConnection(dbConnectionName, extraProps);
            } else {
                emf = JPAConfig.getEMFForNewConnection(extraProps);
            }

        }

        EntityManager result = emf.createEntityManager();
        // With COMMIT, pending changes are written to the database at commit rather than before
        // each query.
        result.setFlushMode(FlushModeType.COMMIT);

        return result;
    }
}
