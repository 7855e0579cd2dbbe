/*
 * Keeps a process-wide cache of database connection objects keyed by entity store key, and creates
 * each one through the factory on its first request. configure stores the entity store and cipher,
 * closes any cached connections and registers this instance for lookups by name. unload closes
 * them again. Lookups and purges are synchronized on the class, so concurrent first requests for
 * one key do not build two connections.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.trace.Trace;

import java.util.HashMap;
import java.util.Map;

public class DbConnectionCache implements LoadableModule {
    /**
     * A connection is stored under the entity's own key and under the portable form of the
     * requested key, so a later lookup with either form finds it.
     */
    private static Map<ESPK, DbConnection> databases = new HashMap<>();
    private EntityStore es;
    private PasswordCipher cipher;
    
    private static DbConnectionCache instance;

    @Override
    public void configure(ConfigContext pack, Entity object)
            throws EntityStoreException {
        this.es=pack.getStore();
        this.cipher=pack.getCipher();
        
        purgeDbConnections();
        instance = this;
    }

    @Override
    public void load(LoadableModule parent, String  entityType) {}

    @Override
    public void unload() {
        purgeDbConnections();
    }
    
 
    public static DbConnection getConnection(String connectionName) throws EntityStoreException {
    	// This depends on configure having run, since instance is set only there.
    	ShorthandKeyFinder shkf = new ShorthandKeyFinder(instance.es);    	
    	Entity entity= shkf.getEntity("/[DbConnectionGroup]name=Database Connections/[DbConnection]name="+connectionName);    	
    	return getConnection(instance.es, entity.getPK(),instance.cipher);
    }

 


    public static DbConnection getConnection(EntityStore store, 
            ESPK entityPK
            , PasswordCipher cipher) throws EntityStoreException {
        // Passing false lets the factory choose a per-user pool when the entity has wildcard
        // credentials.
        return getConnection(store, entityPK, cipher , false);
    }
    
    public static synchronized DbConnection getConnection(EntityStore store, 
            ESPK entityPK
            , PasswordCipher cipher
            , boolean globalConn) throws EntityStoreException {

        try {

            if (databases.containsKey(entityPK)) {
                return databases.get(entityPK);
            }

            final Entity entity = store.getEntity(entityPK);
            DbConnection db = DbConnectionFactory.createDbConnection(entity, cipher, globalConn);
            
            databases.put(entity.getPK(), db);

            if (entityPK instanceof PortableESPK) {
                databases.put(entityPK, db);
            }
            else {
                entityPK = PortableESPK.toPortableKey(store, entityPK);
                databases.put(entityPK, db);
            }
         

            return db;

        } catch (Exception e) {
            // Any failure, including SQL or decryption errors from building the connection,
            // reaches callers as an EntityStoreException.
            throw new EntityStoreException("cannot configure database connection", e);
        }
    }
    

    private static synchronized void purgeDbConnections() {
        for (Map.Entry<ESPK , DbConnection> entry : databases
                .entrySet()) {
            // Close errors are only logged, so one failing pool does not stop the rest from
            // closing. A connection cached under two keys is closed once for each key.
            try {
            	entry.getValue().close();
            } catch (Throwable e) {
                Trace.error("Error closing database", e);
            }
        }
        
        databases.clear();
    }    
}
