/*
 * Hands out DAOs that all share the one DbConnection given at construction. Getters for alerts,
 * metrics data, transaction, process ID, persistent stat target and metric group map DAOs create
 * their object on first call and cache it in a field, so later calls on the same factory return
 * that instance. Getters for metric types, stat target types, process groups and time window types
 * build a new DAO on every call.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;

import java.sql.SQLException;

/**
 * Factory for Data Access Objects.
 */
public class DAOFactory {

	protected DbConnection dbConn;

	protected MetricsDataDAO metricsDAO;
	protected ProcessIDDAO processIdDAO;
	protected PersistentStatTargetDAO persistentStatTargetDAO;
	protected AlertsDAO alertsDAO;
	protected StatTargetTypesDAO statTargetTypeDataDAO;
	protected TransactionDataDAO transactionDAO;
	protected MetricGroupTypesMapDAO metricGroupTypesMapDAO;

	public DAOFactory(DbConnection dbConnection) {
		this.dbConn = dbConnection;
	}

	public AlertsDAO getAlertsDAO() {
		// The null check makes creation happen once per factory. After that the same AlertsDAO is
		// returned.
		if (alertsDAO == null) {
			alertsDAO = new AlertsDAO(dbConn);
		}
		return alertsDAO;
	}

	public MetricsDataDAO getMetricsDataDAO() {
		if (metricsDAO == null) {
			this.metricsDAO = new MetricsDataDAO(dbConn);
		}
		return metricsDAO;
	}

	public TransactionDataDAO getTransactionDataDAO() {
		if (transactionDAO == null) {
			this.transactionDAO = new TransactionDataDAO(dbConn);
		}
		return transactionDAO;
	}

	public ProcessIDDAO getProcessIdDAO() {
		if (processIdDAO == null) {
			this.processIdDAO = new ProcessIDDAO(dbConn);
		}
		return processIdDAO;
	}

	public PersistentStatTargetDAO getPersistentStatTargetDAO() {
		if (persistentStatTargetDAO == null) {
			this.persistentStatTargetDAO = new PersistentStatTargetDAO(dbConn);
		}
		return persistentStatTargetDAO;
	}

	public MetricGroupTypesMapDAO getMetricGroupTypesMapDAO() {
		if (this.metricGroupTypesMapDAO == null) {
			this.metricGroupTypesMapDAO = new MetricGroupTypesMapDAO(dbConn);
		}
		return this.metricGroupTypesMapDAO;
	}

	/**
	 * Each call returns a separate factory, so cached DAOs are shared only through the same
	 * factory object.
	 */
	public static DAOFactory getDAOFactory(DbConnection dbConn) throws SQLException {
		return new DAOFactory(dbConn);
	}

	/**
	 * No field caches this DAO or the three below, so each call builds a new instance on the same
	 * connection.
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
	
    public TimeWindowTypesDAO getTimeWindowTypesDAO() {    	
    	return new TimeWindowTypesDAO(dbConn);
    }
}
