/*
 * Hands out reporting DAOs that all share the one DbConnection given at construction. Six getters
 * create their DAO on the first call and keep it in a field, so later calls on the same factory
 * return that instance. getMetricTypesDAO, getStatTargetTypesDAO and getProcessGroupsDAO build a
 * new DAO on every call. getDAOFactory always returns a new factory, so caching holds per factory
 * object and not across the program.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

import java.sql.SQLException;

public class DAOFactory {
    
    protected DbConnection dbConn;
    
    protected MetricsDataDAO            metricsDAO;       
    protected ProcessIDDAO              processIdDAO; 
    protected PersistentStatTargetDAO   persistentStatTargetDAO;
    protected AlertsDAO                 alertsDAO;
    protected StatTargetTypesDAO        statTargetTypeDataDAO;
    protected TransactionDataDAO        transactionDAO;
    protected MetricGroupTypesMapDAO        metricGroupTypesMapDAO;
    
    
    public DAOFactory(DbConnection _dbConn) {
        dbConn = _dbConn;
    }
    
    public AlertsDAO getAlertsDAO() {
        if (null == alertsDAO) {
            alertsDAO = new AlertsDAO(dbConn);
        }
        return alertsDAO;
    }
   
    public MetricsDataDAO getMetricsDataDAO() {
        if (null == metricsDAO) {
            metricsDAO = new MetricsDataDAO(dbConn);
        }
        return metricsDAO;
    }
    
    
    public TransactionDataDAO getTransactionDataDAO() {
        if (null == transactionDAO) {
            transactionDAO = new TransactionDataDAO(dbConn);
        }
        return transactionDAO;
    }
    
    public ProcessIDDAO getProcessIdDAO() {
        if (null == processIdDAO) {
            processIdDAO = new ProcessIDDAO(dbConn);
        }
        return processIdDAO;
    }  
      
    public PersistentStatTargetDAO getPersistentStatTargetDAO() {
        if (null == persistentStatTargetDAO) {
        	persistentStatTargetDAO = new PersistentStatTargetDAO(dbConn);
        }
        return persistentStatTargetDAO;
    }

    public MetricGroupTypesMapDAO getMetricGroupTypesMapDAO() {
        if (null == metricGroupTypesMapDAO) {
        	metricGroupTypesMapDAO = new MetricGroupTypesMapDAO(dbConn);
        }
        return metricGroupTypesMapDAO;
    }

    
     /**
      * Each call yields a separate factory with its own empty cache, so DAOs are not shared
      * between two factories even when they use the same connection.
      */
     public static DAOFactory getDAOFactory(DbConnection dbConn) throws SQLException {        
        return new DAOFactory(dbConn);
    }
     
     /**
      * Not cached: every call constructs a new instance, so callers never share one of these DAOs
      * through the factory.
      */
     public MetricTypesDAO getMetricTypesDAO() {
         return new MetricTypesDAO(dbConn);
     }
     
     public StatTargetTypesDAO getStatTargetTypesDAO() {
         return new StatTargetTypesDAO(dbConn);
     }
     
     public ProcessGroupsDAO getProcessGroupsDAO() {
         return new ProcessGroupsDAO(dbConn);
     }
}
