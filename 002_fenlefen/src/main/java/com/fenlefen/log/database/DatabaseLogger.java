/*
 * Persists log entries and alerts to a relational database through a connection taken from
 * DbConnectionCache. configure must run first: it resolves the referenced connection entity,
 * builds the alert DAO, looks up the process and group ids for the running service, and picks
 * insert statements that match the JDBC driver. writeLog attaches one DatabaseLogTransaction to
 * each message under the key "_databaseLogTransaction", so later writes for the same message reuse
 * that transaction and its connection. Both log writes and alerts first refresh the cached service
 * and group names.
 */
package com.fenlefen.log.database;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.circuit.Message;
import com.fenlefen.common.Constants;
import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogMessage;
import com.fenlefen.log.LoggingException;
import com.fenlefen.log.PersistentLogger;
import com.fenlefen.reporting.dao.AlertsDAO;
import com.fenlefen.reporting.dao.DAOFactory;
import com.fenlefen.reporting.dao.ProcessDAOUtility;
import com.fenlefen.reporting.rtm.GlobalMetricsMonitorWrapper;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseLogger extends PersistentLogger {

  private Entity dbEntity = null;
  /**
   * Stays null until configure obtains a connection; writeLog throws LoggingException while it is
   * null.
   */
  private DbConnection db = null;
  private AlertsDAO alertDao = null;

  /**
   * The verifier builds its Signature with this same algorithm, so the logger and the verifier
   * must agree on it.
   */
  static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

  /**
   * Used by the verifier to turn strings into bytes before they are fed to the signature.
   */
  static final Charset LOGGING_CHARSET = Constants.DEFAULT_ENCODING_CHARSET;

  private ProcessDAOUtility processDAOUtility;	 
  private String serviceName;
  private String groupName;
  /**
   * Both ids stay -1 until configure reads them from ProcessDAOUtility.
   */
  private int dbProcessId = -1;
  private int dbGroupId = -1;

  /**
   * Chosen in configure; the Oracle variant fills the ID column from a sequence, while the other
   * statements leave ID to the database.
   */
  String insertLogPointSQL;
  private static final String STR_INSERT_LOGPOINT_SQL = "INSERT INTO audit_log_points (MessageID, text, loglevel, logtimeStamp, LogTimeMillis, filtername, filtertype, ProcessID, FilterCategory) VALUES(?,?,?,?,?,?,?,?,?)";
  private static final String STR_INSERT_LOGPOINT_ORACLE = "INSERT INTO audit_log_points (ID, MessageID, text, loglevel, logtimeStamp, LogTimeMillis, filtername, filtertype, ProcessID, FilterCategory) VALUES(SEQ_AuditLogPointsID.NEXTVAL,?,?,?,?,?,?,?,?,?)";

  String insertPayloadSQL;
  private static final String STR_INSERT_PAYLOAD_MYSQL = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(LAST_INSERT_ID(),?, ?, ?, ?, ?)";
  private static final String STR_INSERT_PAYLOAD_ORACLE = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(SEQ_AuditLogPointsID.currval,?, ?, ?, ?, ?)";
  private static final String STR_INSERT_PAYLOAD_MSSQL = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(@@IDENTITY,?, ?, ?, ?, ?)";
  private static final String STR_INSERT_PAYLOAD_DB2 = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(IDENTITY_VAL_LOCAL(),?, ?, ?, ?, ?)";
  private static final String STR_INSERT_PAYLOAD_MARIADB = "INSERT INTO audit_message_payload (AuditLogPointsID, messageHeader, messageBody, httpRequestVerb, httpRequestURI, httpRequestVersion) VALUES(LAST_INSERT_ID(),?, ?, ?, ?, ?)";

  /**
   * Appended after every field fed to the signature, so that the field boundaries are part of the
   * signed bytes.
   */
  static final byte[] signatureSeparator;
  static final String STR_LOG_SIGN = "INSERT INTO audit_log_sign (ProcessID, MessageID, Signature) VALUES(?,?,?)"; 
  
  static {
	    try {
	    	signatureSeparator = ":::".getBytes(LOGGING_CHARSET);
	    }
	    catch (Exception ex) {
	    	// If the charset conversion fails, the class cannot load, because the separator is
	    	// final and has no other value.
	    	throw new Error("signing character set not supported");   
	    }
	  }
  
  public DatabaseLogger() {
	 
  }

  public void configure(EntityStore es, PasswordCipher cipher, Entity obj) throws EntityStoreException {
    super.configure(es, cipher, obj);
    
    // The signer is set up before the connection is looked at, so signing is configured even when
    // no connection is referenced.
    configureSigner(es, obj);
    
    ESPK dbConnPk = obj.getReferenceValue("connection");
    // With no connection reference, every database field keeps its default and db stays null.
    if (dbConnPk != EntityStore.ES_NULL_PK) {
      try {


        dbEntity = es.getEntity(dbConnPk);
        db = DbConnectionCache.getConnection(es, dbEntity.getPK(), cipher, true);

        //init Alert DAO
        DAOFactory daoFactory = DAOFactory.getDAOFactory(db);
        alertDao = daoFactory.getAlertsDAO();
        
     	ServiceHelper serviceHelper = (ServiceHelper)CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
     	ServiceInfo serviceInfo = serviceHelper.getServiceInfo();
     	
	    String serviceID = serviceInfo.getID(); 
	    String groupId = serviceInfo.getGroupID();
	    serviceName = serviceInfo.getName();
	    groupName = serviceInfo.getGroupName();
	    String hostname = serviceInfo.getHostName();

	    processDAOUtility = new ProcessDAOUtility(db);
	    // The returned array holds the process id at index 0 and the group id at index 1.
	    int dbIds[] = processDAOUtility.getProcessId(serviceID, groupId, hostname, serviceName, groupName);
        dbProcessId = dbIds[0];
        dbGroupId = dbIds[1];
        boolean loggingEnabled = true;
        
        String driver = db.getJdbcDriver();
        // The driver decides which identity mechanism links payload rows to log points; an unknown
        // driver leaves both SQL strings null and skips metrics registration.
        if(DbUtility.isDefaultDriver(driver)) {
        	insertLogPointSQL = STR_INSERT_LOGPOINT_SQL;
        	insertPayloadSQL = STR_INSERT_PAYLOAD_MYSQL;
        }
        else if(DbUtility.isOracleDriver(driver)) {
        	insertLogPointSQL = STR_INSERT_LOGPOINT_ORACLE;
        	insertPayloadSQL = STR_INSERT_PAYLOAD_ORACLE;
        }
        else if(DbUtility.isSQLServerDriver(driver)) {
        	insertLogPointSQL = STR_INSERT_LOGPOINT_SQL;
        	insertPayloadSQL = STR_INSERT_PAYLOAD_MSSQL;
        }
        else if(DbUtility.isDB2Driver(driver)) {
        	insertLogPointSQL = STR_INSERT_LOGPOINT_SQL;
        	insertPayloadSQL = STR_INSERT_PAYLOAD_DB2;
        }
        else if(DbUtility.isMariaDBDriver(driver)) {
        	insertLogPointSQL = STR_INSERT_LOGPOINT_SQL;
        	insertPayloadSQL = STR_INSERT_PAYLOAD_MARIADB;
        }
        else {
        	Trace.error("Unknown Db Connection Driver.");
        	loggingEnabled = false;
        }
        
        if(loggingEnabled) {
        	GlobalMetricsMonitorWrapper.getInstance().registerDatabaseLogger(this);
        	Trace.debug("Logging to database is enabled. Log will be stored for process signature '" + serviceID + "' - process id " + dbProcessId);
        }
      }
      catch (Exception e) {
        // The failure is only traced, not rethrown, so configure returns normally with whatever
        // fields were already set.
        Trace.error("Error connecting to database for Database Logger! ",e);
      }
    }
  }

  /**
   * Writes the log entry together with the message payload.
   */
  public void logMessagePayload(LogMessage msg, com.fenlefen.circuit.Message m, LogFormatter formatter) throws LoggingException {
	    // Same path as writeLog, but with the payload included.
	    writeLog(msg, m, true);
	  }

  /**
   * Stores the alert in the database.
   */
  public void logAlert(AlertEntry alert) {
        try {
        	updateServiceAndGroupNames();
		    String values [] = new String[7];
		    values[0] = alert.getId();
		    // Array positions are fixed: alert id, process id, timestamp in milliseconds, level,
		    // type, default message, message id.
		    values[1] = new Integer(dbProcessId).toString();
		    values[2] = Long.toString(alert.getTimestamp());
		    String level = "INFO";
		    // The numeric level maps as 1 to ERROR and 2 to WARN; any other value, for example 0
		    // or 3, gives INFO.
		    switch (alert.getAlertLevel()) {
		    case 1: level = "ERROR"; break;
		    case 2: level = "WARN"; break;
		     default: level = "INFO";
		    }

		    values[3] = level;
		    values[4] = alert.getAlertType();
		    values[5] = alert.getDefaultMessage();
		    values[6] = alert.getMessageID();
		    
		    alertDao.insert(values);

		  } catch (SQLException exp) {
		    Trace.error("Failed to store alert in database", exp);
		  }
  }
  
  public void writeLog(LogMessage msg, com.fenlefen.circuit.Message m) throws LoggingException {

    // Writes the entry without the message payload.
    writeLog(msg, m, false);
    
  }        

  public void writeLog(LogMessage msg, com.fenlefen.circuit.Message m, boolean includePayload) throws LoggingException {

	  if (db == null)  throw new LoggingException("No database connection configured");
	  try {
	      
	      updateServiceAndGroupNames();
	      
	      // One transaction per message; its presence means an earlier writeLog call for this
	      // message already opened the connection.
	      DatabaseLogTransaction txn = (DatabaseLogTransaction)m.get("_databaseLogTransaction");
	      if (txn == null) {
	        Connection c = db.getConnection();
	        // The connection is closed here only if setAutoCommit, the transaction constructor or
	        // initSign throws; once txnReady is true, the transaction owns the connection.
	        boolean txnReady = false;
	        try {
	          // With auto-commit off, all rows written for one message stay within the single
	          // transaction held by txn.
	          c.setAutoCommit(false);
	          txn = new DatabaseLogTransaction(this, c);
	          if (signing)  txn.initSign(msg.getMessageID(), getLogSignKey());
	          txnReady = true;
	        } finally {
	          if (!txnReady) {
	            try { c.close(); } catch (SQLException ignore) { }
	          }
	        }
	        // Registering txn as a listener lets it receive the message's events after the writes.
	        m.addMessageListener(txn);
	        m.put("_databaseLogTransaction", txn);
	      }
	      // The process id is set again on every call, so it follows the value configure resolved.
	      txn.setProcessId(dbProcessId);
	      txn.writeLog(msg, m, includePayload);
	  } catch (IOException e) {
	      Trace.error(e);
		  throw new Error("IO error generating audit trail", e);	    	  
	  } catch (java.sql.SQLException e) {
	      Trace.error(e);
		  throw new com.fenlefen.log.LoggingException("database exception generating audit trail: ", e);	    	  
	  } catch (GeneralSecurityException e) {
	      Trace.error(e);
		  throw new Error("general security exception generating audit trail", e);	    	  
	  } catch (EntityStoreException e) {
	      Trace.error(e);
		  throw new Error("entity store exception generating audit trail", e);	    	  
	  } catch (Exception e) {
	      Trace.error(e);
		  throw new Error("error generating audit trail", e);	    	  
	  }
  }

  public void flush() {

	  // No-op
  }
  
  public void close() {
	// Releases the metrics registration made in configure before the superclass closes.
	GlobalMetricsMonitorWrapper.getInstance().releaseDatabaseLogger();
	super.close();
  }

private void updateServiceAndGroupNames() {
	// Before configure sets processDAOUtility, this does nothing; afterwards the names are read
	// again from ServiceInfo only when the utility reports an update.
	if(processDAOUtility != null) {
	    if(processDAOUtility.updateServiceAndGroupNames(false, serviceName, groupName, dbProcessId, dbGroupId)) {
	    	// RE-Fetch updated values
	     	ServiceHelper serviceHelper = (ServiceHelper)CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
	     	ServiceInfo serviceInfo = serviceHelper.getServiceInfo();
	     	serviceName = serviceInfo.getName();
		    groupName = serviceInfo.getGroupName();
	    }
	}
}
}
