package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * TransactionData is holding custom attributes for each given message
 *
 */
public class TransactionDataDAO extends GenericSQLTableDAO {

    public static final String TABLE_NAME = "transaction_data";
    public static final int DATA_COLUMN_COUNT = 5;
    public static final String COL_PROCESS_ID = "ProcessID";
    public static final String COL_MESSAGE_ID = "MessageID";
    public static final String COL_TIMESTAMP = "TransactionTimestamp";
    public static final String COL_ATTRIBUTE_NAME = "AttributeName";
    public static final String COL_ATTRIBUTE_VALUE = "AttributeValue";

    /**
     * Constructor
     * @param dbConn database connection resources
     */
    public TransactionDataDAO(DbConnection dbConn) {
        super(dbConn, TABLE_NAME);
        // These positions match the parameter indexes 1 to 5 bound in insert and insertMultiple.
        this.cols = new String[ DATA_COLUMN_COUNT ];
        this.cols[ 0 ] = COL_PROCESS_ID;
        this.cols[ 1 ] = COL_MESSAGE_ID;
        this.cols[ 2 ] = COL_TIMESTAMP;
        this.cols[ 3 ] = COL_ATTRIBUTE_NAME;
        this.cols[ 4 ] = COL_ATTRIBUTE_VALUE;
    }

    /**
     * Inserts a given row into the table and closes the statement
     *
     * @param values values to be inserted into the table
     *
     * @return the result of executing the statement, false if the row has the wrong number of values
     */
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        // A row with any other number of values is skipped and reported as false, not as an error.
        if (values.length != this.cols.length) {
            return false;
        }
        // ProcessID must be a decimal integer and values[2] must parse as a long, otherwise a
        // NumberFormatException is thrown.
        insert.setInt(1, Integer.parseInt(values[ 0 ])); // ProcessID field
        insert.setString(2, values[ 1 ]); // MessageID field
        // values[2] is milliseconds since the epoch, e.g. "1500" is 1.5 seconds after it.
        Timestamp ts = new Timestamp(Long.parseLong(values[ 2 ])); // Timestamp from given value
        insert.setTimestamp(3, ts); // Timestamp field
        insert.setString(4, values[ 3 ]); // AttributeName field
        insert.setString(5, values[ 4 ]); // AttributeValue field

        boolean status = insert.execute();
        // The statement is closed here, so it cannot be reused for another row.
        insert.close();
        return status;
    }

    /**
     * Adds a given row into the batch for later insert while committing the
     * preparedStatement
     *
     * @param values values to be inserted into the table
     */
    public void insertMultiple(String[] values, PreparedStatement insert) throws SQLException {
        // A wrongly sized row is dropped without notice.
        if (values.length != this.cols.length) {
            return;
        }
        insert.setInt(1, Integer.parseInt(values[ 0 ])); // ProcessID field
        insert.setString(2, values[ 1 ]); // MessageID field
        Timestamp ts = new Timestamp(Long.parseLong(values[ 2 ])); // Timestamp from given value
        insert.setTimestamp(3, ts); // Timestamp field
        insert.setString(4, values[ 3 ]); // AttributeName field
        insert.setString(5, values[ 4 ]); // AttributeValue field
        // This only queues the row. Nothing reaches the database until the caller executes the
        // batch, and the statement stays open.
        insert.addBatch();
    }

    public Vector<ArrayList<String>> select(String[] where, PreparedStatement select) {
        return null;
    }

    /**
     * Returns every stored name/value pair for the message. An unknown messageId gives no rows,
     * and SQL errors reach the caller.
     */
    public Vector<Properties> getCustomMessageAttributes(String messageId) throws SQLException {
        String sql = "SELECT AttributeName, AttributeValue FROM " + TABLE_NAME + " WHERE " + COL_MESSAGE_ID + "=?";
        ResultSet rs = null;
        Vector<Properties> res = null;
        
        try (Connection con = dbConn.getConnection();
             PreparedStatement selectStmt = con.prepareStatement(sql);
             ) {
            selectStmt.setString(1, messageId);
            rs = selectStmt.executeQuery();
            res = DbUtility.handleResultSet(rs);
        }
        finally {
            DbUtility.closeResultSet(rs);
        }
        return res;
    }
}
