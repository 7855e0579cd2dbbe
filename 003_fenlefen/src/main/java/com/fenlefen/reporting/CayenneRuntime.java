/*
 * Holds one process-wide Cayenne setup used for reporting. init loads cayenne.xml from the system
 * configuration directory, points the domain's "DB" node at the given connection's data source,
 * and then builds a shared read-only context and picks a root data map. Because init starts by
 * calling shutdown, calling it again replaces the previous domain, context and map. The getters
 * return null before init and after shutdown. init also records the database product name,
 * reducing every DB2 variant to "DB2".
 */
package com.fenlefen.reporting;

import com.fenlefen.common.Config;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.sql.SQLException;

import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.DataDomain;
import org.apache.cayenne.conf.Configuration;
import org.apache.cayenne.conf.FileConfiguration;
import org.apache.cayenne.map.DataMap;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.map.ObjEntity;

public class CayenneRuntime  {
    private ObjectContext sharedROContext;
    private DataMap rootDataMap;
    private DataDomain dataDomain;
    private String databaseProductName;
    /**
     * Created lazily by getInstance on first use and then reused for the life of the class.
     */
    private static CayenneRuntime instance;
    
    public static CayenneRuntime getInstance() {
        if (instance == null) instance = new CayenneRuntime();
        return instance;
    }
    
    private CayenneRuntime() {}
    
    public ObjectContext getSharedROnlyObjectContext() {
        return sharedROContext;
    }
    
    public DataMap getRootDataMap() {
        return rootDataMap;
    }
    
    public DataDomain getDataDomain() {
        return dataDomain;
    }
    
    /**
     * Finds the ObjEntity by the class's fully qualified name and returns null for an unmapped
     * class; init must have run first, since rootDataMap is null before that.
     */
    public ObjAttribute getObjAttribute(Class<?> dataObjectClass, String propertyName) {
        ObjEntity oe = rootDataMap.getObjEntityForJavaClass(dataObjectClass.getName());
        if (oe == null) return null;
        return (ObjAttribute)oe.getAttribute(propertyName);
    }
    
    public void init(DbConnection dbConn) {
        shutdown();
        
        try {
            // Find the type of database.
            databaseProductName = dbConn.getConnection().getMetaData().getDatabaseProductName();
            if (databaseProductName.startsWith("DB2")) {
                // Normalise all DB2 product name variants to "DB2".
                databaseProductName = "DB2";
            }
        } catch (SQLException e) {
            // On failure the product name keeps whatever value an earlier init left, because
            // shutdown does not reset it, and init carries on building the domain.
            Trace.error(e);
        }
        
        FileConfiguration conf = new FileConfiguration(new File(Config.getSystemConf().getAbsolutePath(), "cayenne.xml"));
        Configuration.initializeSharedConfiguration(conf);

        dataDomain = conf.getDomain();
        dataDomain.getNode("DB").setDataSource(dbConn.getDataSource());

        sharedROContext = dataDomain.createDataContext();
        // Only the first map the domain's collection yields is kept, so models with several maps
        // expose just that one through getRootDataMap and getObjAttribute.
        rootDataMap = (DataMap) dataDomain.getDataMaps().iterator().next();
     }
    
    public String getDatabaseProductName() {
        return databaseProductName;
    }
    
    public void shutdown() {
        if (sharedROContext != null) {
         // Any uncommitted changes in the shared context are discarded before the reference is
         // dropped.
         sharedROContext.rollbackChanges();
         sharedROContext = null;
        }
        if (rootDataMap != null) {
            rootDataMap.clearQueries();
            rootDataMap.clearResultSets();
            rootDataMap = null;
        }
        if (dataDomain != null) {
            dataDomain.shutdown();
            dataDomain = null;
        }
    }
}
