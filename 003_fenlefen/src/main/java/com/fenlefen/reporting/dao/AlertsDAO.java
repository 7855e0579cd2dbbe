/*
 * Writes alert rows to the metrics_alerts table. The constructor fills the inherited cols array
 * with seven column names in a fixed order. insert binds a positional values array to statement
 * parameters 1 to 7 in that same order, with the timestamp given as epoch milliseconds. The caller
 * supplies the PreparedStatement and owns it.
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

public class AlertsDAO extends GenericSQLTableDAO {
    
    public static final String TABLE_NAME = "metrics_alerts";
    
    /**
     * The process that generated the Alert.
     */
    public static final String FLD_CREATOR_ID               = "ProcessID";
    /**
     * The unique key for the Alert.
     */
    public static final String FLD_ID                       = "ID";
    /**
     * The time when the Alert was created.
     */
    public static final String FLD_CREATION_TIME            = "AlertTimestamp";
    /**
     * The Alert level.
     */
    public static final String FLD_ALERT_LEVEL              = "AlertLevel";
    /**
     * The Alert type.
     */
    public static final String FLD_ALERT_TYPE               = "AlertType";
    /**
     * The textual message associated with the Alert.
     */
    public static final String FLD_MESSAGE                  = "Message";  

    /**
     * The message ID associated with the Alert.
     */
    public static final String FLD_MESSAGE_ID               = "MessageID";
    
    
    public static final int DATA_COLUMN_COUNT = 7;
    
    public AlertsDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        
        // The order here fixes what each values index means in insert: 0 ID, 1 ProcessID, 2
        // AlertTimestamp, 3 AlertLevel, 4 AlertType, 5 Message, 6 MessageID. Adding a column means
        // changing DATA_COLUMN_COUNT, this list and insert together.
        cols = new String[DATA_COLUMN_COUNT];
        int i=0;
        cols[i++] = FLD_ID;
        cols[i++] = FLD_CREATOR_ID;
        cols[i++] = FLD_CREATION_TIME;
        cols[i++] = FLD_ALERT_LEVEL;
        cols[i++] = FLD_ALERT_TYPE;
        cols[i++] = FLD_MESSAGE;
        cols[i++] = FLD_MESSAGE_ID;
    }

    @Override
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        // A wrong-sized array returns false without binding or executing anything.
        if (values.length != cols.length) return false;
        
        insert.setString(1, values[0]);
        insert.setString(2, values[1]);
        // values[2] must be a decimal millisecond count, for example "0" for the epoch start. A
        // non-numeric or null string throws a NumberFormatException, which passes out of the
        // method.
        Timestamp dt = new Timestamp(Long.parseLong(values[2]));
        insert.setTimestamp(3, dt);
        insert.setString(4, values[3]);
        insert.setString(5, values[4]);
        // Only Message and MessageID get an explicit SQL NULL of type VARCHAR; the first four
        // string fields go to setString even when they are null.
        if (values[5] == null) {
            insert.setNull(6, Types.VARCHAR);
        }
        else {
            insert.setString(6, values[5]);
        }
        if (values[6] == null) {
            insert.setNull(7, Types.VARCHAR);
        }
        else {
            insert.setString(7, values[6]);
        }
        // The row is written right away. The statement is left open, so the caller can rebind it
        // and call insert again.
        insert.execute();
        return true;
    }
    
    @Override
    public void insertMultiple(String[] values, PreparedStatement insert) {
    }
    
    @Override
    public Vector<ArrayList<String>> select(String[] values, PreparedStatement select) {
        return null;
    }
}
