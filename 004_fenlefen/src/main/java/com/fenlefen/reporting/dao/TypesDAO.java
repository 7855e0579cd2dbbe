package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/** 
 * An abstract class to provide some defaults for types tables       
 *
 */
public abstract class TypesDAO  extends GenericSQLTableDAO {
    public static final int DATA_COLUMN_COUNT = 2;
    public static final String COL_NODE_ID= "ID";
    public static final String COL_NODE_NAME= "Name";
    
    /**
     * Constructor
     * @param dbConn database connection resources
     * @param tableName Types table to store results for
     */
    public TypesDAO(DbConnection dbConn, String tableName) {
        super(dbConn, tableName);
        // Only Name is inserted. ID comes from the database and is read back in insertNewType.
        this.cols = new String[ 1 ];
        this.cols[ 0 ] = COL_NODE_NAME;
    }
    
    /**
     * returns a mapping between type name and id
     * @return a mapping between type name and id
     */
    public Map<String,Integer> selectAll() throws SQLException {
        Map<String,Integer> results = new HashMap<String,Integer>();
        String selectAll = "SELECT * FROM " + this.tableName;
        Vector<Properties> queryResults = select(selectAll);
        for (Properties row: queryResults) {
            // A row without a numeric ID makes parseInt throw. If two rows share a name, the later
            // one replaces the earlier in the map.
            int id = Integer.parseInt(row.getProperty(COL_NODE_ID ));
            String name = row.getProperty(COL_NODE_NAME );
            results.put(name,id);
        }
        return results;
    }

    private PreparedStatement createPreparedStatement(Connection con, String query, 
                                                      String driver) throws SQLException {
        // The Oracle driver needs the key column named in order to return it; other drivers take
        // RETURN_GENERATED_KEYS.
        return (DbUtility.isOracleDriver(driver)) ? 
                con.prepareStatement(query, new String[] {COL_NODE_ID})
            :   con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
    }
    
    /**
     * Does nothing and returns false; may be overridden by sub classes
     */
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        return false;
    }

    /**
     * Does nothing; may be overridden by sub classes
     * 
     * @param values values to be inserted into the table  
     */
    public void insertMultiple(String[] values, PreparedStatement insert) {
    }
    
    public Vector<ArrayList<String>> select(String []values, PreparedStatement select) {
        return null;
    }
    
    /**
     * Defines the values associated with a row to be inserted into 
     * the types table
     * @param values values associated with a row to be inserted into the types table
     * @return the generated ID of the inserted values
     */
    public int insertNewType(String []values) throws SQLException {
        // Stays 0 when the driver returns no generated key.
        int id = 0;
        // The statement has one placeholder per entry in cols, and addInsertNewTypeParams must
        // bind each of them.
        String insertValues = "INSERT INTO " + this.tableName + getColumnNamesString() + buildValuesString( this.cols.length );

        try (Connection con = dbConn.getConnection();
             PreparedStatement insert = createPreparedStatement(con, insertValues, dbConn.getJdbcDriver());
             ) {
            addInsertNewTypeParams(insert,values);
            // values[0] is also used in the trace messages, so it must be present.
            Trace.trace("DB: Inserting Type " + values[0], 6);
            insert.execute();
            // Keys are read from the same statement before it and the connection are closed.
            ResultSet rs = insert.getGeneratedKeys();
            try {
                if (rs.next()) {
                    id = rs.getInt(1);
                    Trace.trace("DB: Inserted Type " + values[0] + " and got assigned ID "+id, 
                                6);
                }
            }
            finally {
                if (rs != null) { rs.close(); } 
            }
        }
        return id;
    }
    
    /**
     * Needs to be overriden in sub classes
     * @param insert prepared statement sql 
     * @param values values associated with a row to insert into a type table
     */
    protected void addInsertNewTypeParams(PreparedStatement insert, String[] values) throws SQLException {
        // The default binds only Name. A subclass that adds columns must bind each one at its
        // position in cols, starting at 1.
        insert.setString(1, values[0]);
    }
}
