/*
 * Binds one alert row's seven values from a String array onto a caller-supplied prepared statement
 * and runs it against the metrics_alerts table. The constructor fixes the column order in cols,
 * and insert checks its input length against that array before binding each value by position. The
 * caller owns the statement and its SQL.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.GenericSQLTableDAO;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Data Access Object class for the Alerts table.
 */
public class AlertsDAO extends GenericSQLTableDAO {
    public static final String TABLE_NAME = "metrics_alerts";
    public static final String FLD_CREATOR_ID = "ProcessID";
    public static final String FLD_ID = "ID";
    public static final String FLD_CREATION_TIME = "AlertTimestamp";
    public static final String FLD_ALERT_LEVEL = "AlertLevel";
    public static final String FLD_ALERT_TYPE = "AlertType";
    public static final String FLD_MESSAGE = "Message";
    public static final String FLD_MESSAGE_ID = "MessageID";
    public static final int DATA_COLUMN_COUNT = 7;
    
    public AlertsDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        // The cols order is the position order insert expects in its values array. Its length of
        // seven is the only size insert accepts.
        cols = new String[DATA_COLUMN_COUNT];
        cols[0] = FLD_ID;
        cols[1] = FLD_CREATOR_ID;
        cols[2] = FLD_CREATION_TIME;
        cols[3] = FLD_ALERT_LEVEL;
        cols[4] = FLD_ALERT_TYPE;
        cols[5] = FLD_MESSAGE;
        cols[6] = FLD_MESSAGE_ID;
    }

    /**
     * Insert the following array of Strings into the Alerts table. The values
     * array must follow the correct sequence for insertion into the
     * alerts table.
     */
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        // An array of any other length returns false without binding or executing anything.
        if(values.length != cols.length) {
            return false;
        }
        
        insert.setString(1,  values[0] );
        insert.setString(2,  values[1] );
        
        // values[2] must be epoch milliseconds as a decimal string, e.g. "1000" gives one second
        // after the epoch. A non-numeric or null string throws NumberFormatException out of insert
        // before execution.
        final Timestamp dt = new Timestamp(Long.parseLong(values[2]));
        insert.setTimestamp(3,  dt );
        insert.setString(4,  values[3] );
        insert.setString(5,  values[4] );
		// Message and MessageID may be null and are then bound as typed VARCHAR NULL.
		if (values[5] == null)
            insert.setNull(6, Types.VARCHAR);
         else
            insert.setString(6,  values[5] );
		if (values[6] == null)
            insert.setNull(7, Types.VARCHAR);
         else
            insert.setString(7,  values[6] );
        // The statement is executed but not closed here, so it can be reused by the caller. An
        // SQLException propagates, otherwise the result is true.
        insert.execute();
        return true;
    }
    
    public void insertMultiple(String[] values, PreparedStatement insert) {
    }
    
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }
}
