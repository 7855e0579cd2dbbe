/*
 * Reads entity store connection settings and the database logger configuration from an entity
 * store. `getEntityStore` resolves a configuration file, fills in a default URL, username and
 * password when they are absent, and hands them to `connect`. `getDefaultDbConnection` walks from
 * the root through a single LogManager and a single DatabaseLogger to their connection reference.
 * It then asks `DbConnectionCache` for that connection. `getDatabaseConnections` gathers every
 * DbConnection under every DbConnectionGroup into a name-sorted map, and
 * `allProcessesDefaultDBConnection` checks a host-to-process map of database names.
 */
package com.fenlefen.log.database;

import com.fenlefen.common.Config;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.common.util.VSConfigUtil;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class DBConfigUtil extends VSConfigUtil {

    /**
     * Return the entity store connector, if available, as configured in
     * the given file of the system configuration directory.
     */
    public static EntityStore getEntityStore(String fileName) {
        // The file name is resolved relative to the system configuration directory, so a name like
        // "es.properties" points inside that directory.
        File file = new File(Config.getSystemConf(), fileName);
        return getEntityStore(file);
    }

    /**
     * Return the entity store connector, if available, as configured in
     * the given file.
     */
    public static EntityStore getEntityStore(File file) {
        Properties credentials = new Properties();
        // The credentials object starts empty and is read back below, so any username or password
        // must be placed in it by this call.
        String url = getConnectionDetails(file, credentials);
        // A null or empty URL falls back to a built-in local address, so a file without a URL
        // still yields a connection attempt.
        if (url == null || url.length() <= 0)
            url = "http://127.0.0.1:8090/configuration/policies";

        String username = credentials.getProperty("javax.xml.rpc.security.auth.username");
        // A missing or empty username is replaced by a built-in default and written back into the
        // credentials, because `connect` reads it from there, not from the local variable.
        if (username == null || username.length() <= 0) {
            // default admin
            username = "admin";
            credentials.setProperty("javax.xml.rpc.security.auth.username", username);
        }

        String passwd = credentials.getProperty("javax.xml.rpc.security.auth.password");
        // The password follows the same rule as the username: a default is stored into the
        // credentials when none is given.
        if (passwd == null || passwd.length() <= 0) {
            // default password
            passwd = "changeme";
            credentials.setProperty("javax.xml.rpc.security.auth.password", passwd);
        }
        return connect(url, credentials);
    }

    /**
     * Connect the entity store based on the url and credentials passed.
     * 
     * @param url
     * @param credentials
     * @return the connected entity store, or null on failure
     */
    public static EntityStore connect(String url, Properties credentials) {
        try {
            // The factory picks the store implementation from the URL. Any `EntityStoreException`
            // from the lookup, the connect or the root lookup is logged and turned into a null
            // return, so callers must check for null.
            EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
            Trace.debug("EntityStore is: " + es.getClass().getName());
            es.connect(url, credentials);
            ESPK root = es.getRootPK();
            Trace.debug("Got the root pk " + root);
            return (es);
        } catch (EntityStoreException exp) {
            Trace.error("Problem connecting to the entity store: " + exp.getMessage());
            Trace.debug(exp);
            return null;
        }
    }




    /**
     * Helper to get the database connection used by the database logger
     *
     * @return the database connection referenced by the DatabaseLogger node
     */
    public static DbConnection getDefaultDbConnection(EntityStore es, PasswordCipher cipher)
            throws EntityStoreException, SQLException, GeneralSecurityException {

        DbConnection dbConn = null;

        // Exactly one LogManager child of the root is required; zero or several both throw.
        Collection<ESPK> lmpks = es.listChildren(es.getRootPK(), es.getTypeForName("LogManager"));

        if (lmpks.size() != 1) {
            throw new EntityStoreException("Cannot locate single LoggingConfiguration Node (LogManager)");
        }

        // The same exactly-one rule applies to the DatabaseLogger child of that LogManager.
        lmpks = es.listChildren(lmpks.iterator().next(), es.getTypeForName("DatabaseLogger"));
        if (lmpks.size() != 1) {
            throw new EntityStoreException("Cannot locate single DatabaseLogger Node");
        }

        ESPK dbRef = es.getEntity(lmpks.iterator().next()).getReferenceValue("connection");

        // `ES_NULL_PK` marks an unset "connection" reference, which is reported as an error rather
        // than looked up.
        if (EntityStore.ES_NULL_PK.equals(dbRef)) {
            throw new EntityStoreException("DbConnection not available from ES");
        }

        Entity dbConnection = es.getEntity(dbRef);

        // The connection comes from the shared cache keyed by the store and the entity's key, with
        // the cipher passed through.
        dbConn = DbConnectionCache.getConnection(es, dbConnection.getPK(), cipher);
        return (dbConn);
    }



    public static Entity getJDBCDriverSetEntity(EntityStore es) {
        try {
            Collection<ESPK> lmpks = es.listChildren(es.getRootPK(), es.getTypeForName("JDBCDriverSet"));
            if (lmpks.size() != 1) {
                // This `Error` is not an `Exception`, so the catch below does not take it. A wrong
                // node count reaches the caller as an `Error`, while store failures give null.
                throw new Error("Cannot locate single JDBCDriverSet Node (JDBCDriverSet)");
            }
            return es.getEntity(lmpks.iterator().next());

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    //gets the database connection entities available from the entity store
    public static TreeMap<String, Entity> getDatabaseConnections(EntityStore es) throws Error

    {
        // Entries are gathered by their "name" value, so two connections with the same name leave
        // only the later one.
        HashMap<String, Entity> hashDbConnectionMap = new HashMap<>();

        TreeMap<String, Entity> dBConnectionMap = new TreeMap<>();

        ESPK rootESPK = null;

        try {

            // The root key is fetched first; failure here becomes an unchecked `Error`.
            rootESPK = es.getRootPK();
        } catch (IllegalStateException illStateExp) {

            Trace.error(illStateExp.getCause());

            throw new Error("Unable to get ES Root PK.");

        }

        try {
            // Both type names are resolved up front so an unknown type fails with its own message
            // before any listing starts.
            es.getTypeForName("DbConnectionGroup");
            es.getTypeForName("DbConnection");
        } catch (EntityStoreException ese) {
            Trace.error(ese.getCause());

            throw new Error("Entity Store not aware of type.");
        }


        Collection<ESPK> dbConnectionGroupPks = null;
        Collection<ESPK> dbConnectionPks = null;

        try {
            dbConnectionGroupPks = es.listChildren(rootESPK, es.getTypeForName("DbConnectionGroup"));

            hashDbConnectionMap.clear();
            dBConnectionMap.clear();

            for (ESPK pk : dbConnectionGroupPks) {
                dbConnectionPks = es.listChildren(pk, es.getTypeForName("DbConnection"));

                for (ESPK dbcpk : dbConnectionPks) {
                    Entity dbConnectionEntity = es.getEntity(dbcpk);
                    String dbConnectionEntityName = dbConnectionEntity.getStringValue("name");
                    Trace.info("dbConnectionEntityName is: " + dbConnectionEntityName);

                    hashDbConnectionMap.put(dbConnectionEntityName, dbConnectionEntity);

                }

            }

            // The copy sorts entries by name in natural string order. A null name accepted by the
            // hash map would make this copy throw, and that is rewrapped as an `Error` below.
            dBConnectionMap = new TreeMap<>(hashDbConnectionMap);


        } catch (EntityStoreException ese) {
            Trace.error(ese.getCause());
            // Every failure in the listing is converted to an `Error`, so callers get no checked
            // exception.
            throw new Error("Entity Store unavailable");
        } catch (Exception ex) {
            Trace.error(ex);
            throw new Error(ex);
        }

        return dBConnectionMap;
    }

    /**
     * Each value must be a `TreeMap` from process name to database name. The method returns false
     * at the first process whose name is not the default connection name, ignoring case. For
     * example, {h1: {p1: "default database connection"}} gives true and an empty map gives true. A
     * null database name throws.
     */
    public static boolean allProcessesDefaultDBConnection(HashMap<?, ?> hostHashMap) {
        Set<?> hostSet = hostHashMap.keySet();
        Iterator<?> hostIter = hostSet.iterator();
        while (hostIter.hasNext()) {
            String hostName = (String) hostIter.next();

            @SuppressWarnings("unchecked")
            TreeMap<String, String> sortedProcessMap = (TreeMap<String, String>) hostHashMap.get(hostName);

            Set<?> processSet = sortedProcessMap.keySet();
            Iterator<?> processIter = processSet.iterator();

            while (processIter.hasNext()) {
                String processName = (String) processIter.next();

                String databaseName = sortedProcessMap.get(processName);

                if (!databaseName.equalsIgnoreCase("Default Database Connection"))
                    return false;
            }

        }

        return true;
    }

}
