/*
 * Holds one process-wide set of Cayenne objects: a data domain, a shared context and the root data
 * map. Until init runs, the getters return null. init first calls shutdown, then loads cayenne.xml
 * from the system config directory and binds the domain's DB node to the connection's data source.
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
		if (instance == null)
			instance = new CayenneRuntime();
		return instance;
	}

	private CayenneRuntime()
	{
	}

	public ObjectContext getSharedROnlyObjectContext() {
		return sharedROContext;
	}

	public DataMap getRootDataMap() {
		return rootDataMap;
	}
	public DataDomain getDataDomain() {
		return this.dataDomain;
	}
	

	/**
	 * Returns null when the class has no mapped entity; rootDataMap must already be set by init.
	 */
	public ObjAttribute getObjAttribute(Class<?> dataObjectClass, String propertyName) {

		ObjEntity oe = rootDataMap.getObjEntityForJavaClass(dataObjectClass.getName());
		if (oe == null)
			return null;
		return (ObjAttribute)oe.getAttribute(propertyName);
	}

	public void init(DbConnection dbConn) 
	{
		shutdown();
		try (Connection conn = dbConn.getConnection()) {
			databaseProductName = conn.getMetaData().getDatabaseProductName();
			// Any product name starting with DB2 is reduced to exactly DB2.
			if (databaseProductName.startsWith("DB2")) databaseProductName = "DB2";
		} catch (SQLException ex) {
			Trace.error(ex);
		}
		FileConfiguration conf = new FileConfiguration(new File(Config.getSystemConf().getAbsolutePath(), "cayenne.xml"));

		Configuration.initializeSharedConfiguration(conf);
		dataDomain = (DataDomain)conf.getDomain();
		dataDomain.getNode("DB").setDataSource(dbConn.getDataSource());

		sharedROContext = dataDomain.createDataContext();
		// The first data map in the domain's iteration order becomes the root.
		rootDataMap = (DataMap)dataDomain.getDataMaps().iterator().next();
	}


	public String getDatabaseProductName() {
		return databaseProductName;
	}

	/**
	 * Each part is nulled after release, so a second call does nothing.
	 */
	public void shutdown() 
	{
		if (sharedROContext != null)  {
			sharedROContext.rollbackChanges();
			sharedROContext = null;
		}
		if (rootDataMap != null)  {
			rootDataMap.clearQueries();
			rootDataMap.clearResultSets();
			rootDataMap = null;
		}
		if (dataDomain != null)  {
			dataDomain.shutdown();
			dataDomain = null;
		}
	}

}
