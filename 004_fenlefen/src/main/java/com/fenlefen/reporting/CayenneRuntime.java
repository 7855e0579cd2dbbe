/*
 * Holds a single process-wide Cayenne setup for reporting. Init binds the configuration in
 * cayenne.xml, from the system configuration directory, to a DbConnection's data source. It then
 * keeps the resulting domain, a shared context and the domain's first data map. The getters return
 * null before init has run and after shutdown. Init calls shutdown first, so calling init again
 * replaces the previous setup.
 */
package com.fenlefen.reporting;

import com.fenlefen.common.Config;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.cayenne.ObjectContext;
import org.apache.cayenne.access.DataDomain;
import org.apache.cayenne.conf.Configuration;
import org.apache.cayenne.conf.FileConfiguration;
import org.apache.cayenne.map.DataMap;
import org.apache.cayenne.map.ObjAttribute;
import org.apache.cayenne.map.ObjEntity;

public class CayenneRuntime
{
    private ObjectContext sharedROContext;
    private DataMap rootDataMap;
    private DataDomain dataDomain;
    private String databaseProductName;
    
    private static CayenneRuntime instance;
    
    public static CayenneRuntime getInstance()
    {
        if(instance == null)
        {
            instance = new CayenneRuntime();
        }
        return instance;
    }
    
    private CayenneRuntime()
    {
        
    }
    
    public ObjectContext getSharedROnlyObjectContext()
    {
        return sharedROContext;
    }

    public DataMap getRootDataMap()
    {
        return rootDataMap;
    }

    public DataDomain getDataDomain()
    {
        return dataDomain;
    }

    /**
     * This needs init to have run, since rootDataMap is null before that. It returns null when no
     * ObjEntity is mapped for the class.
     */
    public ObjAttribute getObjAttribute( Class<?> dataObjectClass, String propertyName )
    {
        ObjEntity oe = rootDataMap.getObjEntityForJavaClass(dataObjectClass.getName());

        if(oe == null)
        {
            return null;
        }
        return (ObjAttribute) oe.getAttribute(propertyName);
    }
    
    public void init(DbConnection dbConn)
    {
        shutdown();
        
        try(Connection conn = dbConn.getConnection())
        {
            databaseProductName = conn.getMetaData().getDatabaseProductName();
            // Any product name that starts with DB2 is reduced to just "DB2".
            if(databaseProductName.startsWith("DB2")) databaseProductName = "DB2";
        }
        catch(SQLException e)
        {
            // On failure the error is only traced. The product name keeps its earlier value, which
            // is null if it was never read.
            Trace.error(e);
        } 
        
        FileConfiguration conf = new FileConfiguration(new File(Config.getSystemConf().getAbsolutePath(), "cayenne.xml"));
        Configuration.initializeSharedConfiguration(conf);
        
        dataDomain = conf.getDomain();
        // The configuration must define a node named "DB".
        dataDomain.getNode("DB").setDataSource(dbConn.getDataSource());
        
        sharedROContext = dataDomain.createDataContext();
        // Only the first data map is used, and the domain must contain at least one.
        rootDataMap = dataDomain.getDataMaps().iterator().next();
    }

    public String getDatabaseProductName()
    {
        return databaseProductName;
    }
    
    public void shutdown()
    {        
        if(sharedROContext != null)
        {
            // Unsaved changes in the shared context are discarded before it is dropped. Each field
            // is set to null, so repeated calls do nothing more, and the product name is left as
            // it is.
            sharedROContext.rollbackChanges();
            sharedROContext = null;
        }

        if(rootDataMap != null)
        {
            rootDataMap.clearQueries();
            rootDataMap.clearResultSets();
            rootDataMap = null;
        }
              
        if(dataDomain != null)
        {
            dataDomain.shutdown();
            dataDomain = null;
        }
    }
}
