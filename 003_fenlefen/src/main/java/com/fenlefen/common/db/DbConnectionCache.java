/*
 * Keeps one shared DbConnection per configured database entity, built on first request and reused
 * afterwards. Configuring or unloading the module closes every cached pool and empties the map.
 * The map is static and shared by all instances. Lookups and purges synchronize on the class, so
 * they never overlap. Each new connection is stored under both its entity key and its portable
 * key, so a later request with either form finds the same pool.
 */
package com.fenlefen.common.db;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DbConnectionCache implements LoadableModule {

	private static Map<ESPK, DbConnection> databases = new HashMap<ESPK, DbConnection>();
	
	public void configure(SolutionPack sp, Entity object)
			throws EntityStoreException {
		purgeDbConnections();
	}

	public void load(LoadableModule parent, String dweName) {
	}
	
	public void unload() {
		purgeDbConnections();
	}
	
	public static synchronized DbConnection getConnection(EntityStore store, ESPK entityPK, PasswordCipher c) throws EntityStoreException {
		try {
			Entity entity = store.getEntity(entityPK);
			
			// A hit returns the existing pool without building a new one. The caller's key must
			// equal one of the two stored forms.
			if (databases.containsKey(entityPK))
				return databases.get(entityPK);
			
			DbConnection db = createDbConnection(entity, c);
			databases.put(entity.getPK(), db);
			
			// save portable key as well 
			entityPK = (entityPK instanceof PortableESPK) ? entityPK : PortableESPK.toPortableKey(store, entityPK);
			databases.put(entityPK, db);
			return db;
		
		} catch (Exception ge) {
			// Any failure is rethrown as an EntityStoreException with the original cause attached.
			// This includes a connection test failing while the pool is built.
			throw new EntityStoreException("cannot configure database connection", ge);
		}
	}
	
	private static DbConnection createDbConnection(Entity e, PasswordCipher cipher) throws GeneralSecurityException, SQLException, EntityStoreException {
		DbConnectionFactory.PasswordType passwordType = DbConnectionFactory.PasswordType.valueOf(e.getStringValue("passwordType"));
		WildcardedString usernameWild = new WildcardedString(e.getStringValue("username"));
		// A single shared pool is used only for an entered password with a literal username. A
		// wildcard password type or a wildcarded username gives a per-user connection instead.
		if (passwordType != DbConnectionFactory.PasswordType.wildcard && !usernameWild.containsWildcards()) return new DbConnection(e, cipher);
		return new DbConnectionPerUser(e, cipher);	
	}
	
	private static synchronized void purgeDbConnections() {
	
		// A failure to close one pool is logged and skipped, so the remaining pools still close
		// and the map is still cleared.
		for (Map.Entry<ESPK, DbConnection> entry: databases.entrySet()) {
			try {
				entry.getValue().close();
			} catch (Throwable e) {
				Trace.error("Error closing database", e);
			}
		}
		databases.clear();
	}

}
