package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbUtility;
import com.fenlefen.common.db.GenericSQLTableDAO;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Data Access Object class for StatTargets.  Class gives access to persistent StatTarget data (id, class id, parent id etc) in 
 * the metric groups table (<code>metric_groups</code>).  Use this table to read/write persistent StatTarget data.
 */
public class PersistentStatTargetDAO extends GenericSQLTableDAO {
    public static final String TABLE_NAME = "metric_groups";
    public static final String FLD_PROCESS_ID = "ProcessId";
    public static final String FLD_STAT_TGT_CLS_ID = "MetricGroupTypeID";
    public static final String FLD_STAT_TGT_ID = "ID";
    public static final String FLD_STAT_TGT_NAME = "Name";
    public static final String FLD_DISPLAY_NAME = "DisplayName";
    public static final String FLD_PARENT_ID = "ParentID";
    /* The number of data columns in each StatTarget record */
    public static final int DATA_COLUMN_COUNT = 6;    
    
    /**
     * Constant string giving the <code>StatTarget</code> type name.
     */
    public static final String FLD_STAT_TARGET_TYPE_NAME = "StatTargetTypeName";

    /**
     * WHERE clause filtering metric group rows by the <code>ProcessId</code> and
     * <code>MetricGroupTypeID</code> fields
     */
    private String DATA_SELECT_STMT = "";
    
    public PersistentStatTargetDAO(DbConnection dbcon) {
        super(dbcon, TABLE_NAME);
        // ID is assigned by the database, so only five columns are written. Through values[i] they
        // are: process id, group type id, name, parent id, display name.
        cols = new String[5];
        cols[0] = FLD_PROCESS_ID;
        cols[1] = FLD_STAT_TGT_CLS_ID;
        cols[2] = FLD_STAT_TGT_NAME;
        cols[3] = FLD_PARENT_ID;        
        cols[4] = FLD_DISPLAY_NAME;
                
        /* Create the Data_Select_Stmt */
        DATA_SELECT_STMT += " WHERE " + cols[0] + " = ? AND " + cols[1] + " = ?";        
    }
    
    public void insertMultiple(String[] values, PreparedStatement insert) {
        // No need to support in this DAO
    }
    
    @Override
    public boolean insert(String[] values) {
        // Preferred API is to use insertAndGenerateId since statTargets need ids for creating parent relationships
        return false;
    }
    
    public boolean insert(String[] values, PreparedStatement insert) throws SQLException {
        // PreparedStatement api not supported by this DAO
        return false;
    }
    
    /**
     * Select all the StatTarget records pertaining to the given process.
     * Returns a lookup table that can be used
     * to determine id values for StatTarget names. StatTarget names have the form
     * StatTargetType:StatTargetTypeInstance/StatTargetTypeParentSubType:StatTargetTypeParentInstance ...
     */
    public Map<String, List<Object>> selectAll(int processID, Map<Integer, String> statTargetTypes) throws SQLException {
        // Row is Key - ID, Value Pair of Parent ID
        final Map<Integer, Integer> parents = new HashMap<Integer, Integer>();

        // Row is Key - StatTarget ID, Value Pair of StatTarget Name
        final Map<Integer, String> names = new HashMap<Integer, String>();

        // Row is Key - StatTarget ID, Value Pair of StatTarget Type ID
        final Map<Integer, Integer> types = new HashMap<Integer, Integer>();
        
        // StatTarget name is key, list of Objects is value.
        // The list of objects contains the StatTargetId (numeric id) followed by the displayName
        final Map<String, List<Object>> idLookup = new HashMap<String, List<Object>>();

        // Row is Key - StatTarget ID, Value Pair of StatTarget Display Name
        final Map<Integer, String> displayNames = new HashMap<Integer, String>();
       
        // processID is an int, so concatenating it can only add digits and a sign to the SQL.
        final String selectAll = "SELECT * FROM " + tableName + " WHERE " + FLD_PROCESS_ID + "=" + processID + " ORDER BY " + FLD_STAT_TGT_ID;
        
        final Vector<Map<String, String>> queryResults = select(selectAll);
        for (final Map<String, String> row : queryResults) {
            final Integer id = new Integer(row.get("ID"));
            // A ParentID of 0 marks a root. Only nonzero parents are recorded, which is what stops
            // the walk below. A null ParentID throws NumberFormatException.
            final int parentId = Integer.parseInt(row.get("ParentID"));
            final String name = row.get("Name");
            final String  displayName = row.get("DisplayName");
            final Integer type= new Integer(row.get("MetricGroupTypeID"));

            if (parentId != 0) {
                parents.put(id, parentId);
            }
            names.put(id, name);
            types.put(id, type);            
            displayNames.put(id, displayName);
        }

        // With the data retrieved, construct the
        // fully qualified names and populate the lookup table
        
        for (Integer id : names.keySet()) {
            // The key is type:name followed by /type:name for each ancestor up to the root. For
            // example, a child "a" of type "S" under "g" of type "G" gives "S:a/G:g". Parent links
            // must form a tree, because a cycle would keep this loop running. A type id missing
            // from statTargetTypes appears as "null" in the key.
            String key = statTargetTypes.get(types.get(id)) + ":" + names.get(id);
            Integer current = id;
            while (parents.get(current) != null) {
                Integer parentId = parents.get(current);
                // A parent outside this process's rows has no loaded name, so it appears as
                // "null". The walk then stops, because that parent has no entry in parents.
                key += "/" + statTargetTypes.get(types.get(parentId)) + ":" + names.get(parentId);
                current = parentId;
            }
            // Index 0 holds the Integer id and index 1 the display name, which may be null.
            List<Object> objs = new ArrayList<Object>();
            objs.add(id);
            objs.add(displayNames.get(id));            
            // When two rows yield the same key, only one survives, and which one depends on
            // HashMap iteration order.
            idLookup.put(key, objs);
        }
 
        
        return idLookup;
    }

    /**
     * Loads from the persistent database all of the different stat target class ids for the given process.
     * @param processId The processId of the running process whose stat target class ids we are trying to retrieve.
     * @return A vector of stat target class ids, or an empty vector if none were found.
     * @throws SQLException If unable to load any of the records.
     */
    public Vector<Integer> loadStatTargetClassIds(int processId) throws SQLException {
    	final Vector<Integer> statTargetClassIds = new Vector<Integer>();
    	
    	// DISTINCT makes each group type id appear once, however many groups share it.
    	String selectClassIdsStmt = "SELECT DISTINCT " + FLD_STAT_TGT_CLS_ID + " FROM ";
    	selectClassIdsStmt += tableName;
        selectClassIdsStmt += " WHERE " + FLD_PROCESS_ID + " = ?";

        try (final Connection con = this.dbConn.getConnection();
                final PreparedStatement selectStmt = con.prepareStatement(selectClassIdsStmt)) { 
        	selectStmt.setInt(1, processId);

            try (final ResultSet rs = selectStmt.executeQuery()) { 
            	final Vector<Map<String, String>> results = DbUtility.handleResultSet(rs);                 
                // No rows give an empty vector rather than null.
                if(results.isEmpty()) {
                	Trace.trace("DB: Loading StatTarget classes for processId " + Integer.toString(processId) + " - no classes loaded.", 6);
                } else {
                	for(final Map<String, String> row : results) {
                		final int classId = Integer.parseInt(row.get(FLD_STAT_TGT_CLS_ID));
                		statTargetClassIds.add(classId);
                		Trace.trace("DB: Loaded StatTarget class for processId " + Integer.toString(processId) + " - class id: " + classId, 6);
                	}
                }
            }
        } 
        return statTargetClassIds;
    }

    /**
     * Inserts the <code>values</code> into the metric groups table.  The caller can provide an array
     * of column names with <code>generatedColumns</code> for columns whose values they wish to have retrieved after
     * the insertion has been made.  Returns the generated ID for the inserted row, or -1 if no ID was generated.
     * 
     * @param values String array of values to insert into database.  Should match number of columns in
     *              cols
     * @param generatedColumns The column names whose values are to be returned after the insertion is done.  Pass in <code>null</code>
     *                         or empty array if no values are to be retrieved                                
     * 
     * @return the <code>int</code> ID generated for the inserted row, or -1 if no ID was generated
     * @throws SQLException
     */
    public int insertAndGenerateId (String[] values, String[] generatedColumns) throws SQLException {

	    final String sql = "INSERT INTO " + tableName + getColumnNamesString() + buildValuesString(cols.length);
	    int id = -1; 
		   
	    try (final Connection con = this.dbConn.getConnection();
                final PreparedStatement insert = createPreparedStatement(con, sql, dbConn.getJdbcDriver(), generatedColumns)) {             
               ResultSet rs = null;
               try {
               	  // values[0], values[1] and values[3] must be decimal integers. A parse failure
               	  // throws before anything is executed.
               	  insert.setInt(1, Integer.parseInt(values[0]));
               	  insert.setInt(2, Integer.parseInt(values[1]));
               	  insert.setString(3,  values[2] );
               	  insert.setInt(4, Integer.parseInt(values[3]));                 	  
               	  insert.setString(5, values[4]);
               	  Trace.trace("DB: Inserting persistent StatTarget - processId " + values[0] + ", classId " + values[1] + "', StatTarget name='" + values[2] + "', parentId " + values[3], 6);
               	  insert.execute();
               	  // Only the first column of the first generated-key row is read. id stays -1 when
               	  // the driver returns no key.
               	  rs = insert.getGeneratedKeys();
               	  if(rs.next()) {
               	  	id = rs.getInt(1);
                    Trace.trace("DB: Inserted persistent StatTarget '" + values[2] + "' got persistent StatTarget id " + Integer.toString(id), 6);
                  }
               	  
               } finally {
	        	   // The key result set is not a try-with-resources resource, so it is closed here
	        	   // before the statement and connection are closed.
	        	   if (rs != null) {
                       rs.close();  //closing ResultSet
	        	   }
               }
	     return id;
	     }
    }
	
	/**
	 * Retrieves the details of a specific metric group
	 * 
	 * @param values - an array of exactly 4 String with the ProcessId, metricGroupTypeId, Name, ParentId of the metric group to be retrieved
	 * 
	 * @return a Vector of Map with <column_name, column_value> pairs representing the database values stored for this metric group.  Returns null when no metric group
	 * with the values specified could be found 
	 * 
	 * @throws SQLException when there is a problem accessing the database
	 */
	public Vector<Map<String, String>> getMetricGroupDetails(String[] values) throws SQLException {
		// All four fields must match, including ParentID. The same name under a different parent
		// is a different group.
		final String sql = "SELECT ID, DisplayName FROM " + tableName + " WHERE " + FLD_PROCESS_ID + "=?" +
				   															 " AND " + FLD_STAT_TGT_CLS_ID + "=?" + 
				   															 " AND " + FLD_STAT_TGT_NAME + "=?" + 
				   															 " AND " + FLD_PARENT_ID + "=?";
		
		try (final Connection con = this.dbConn.getConnection();
            final PreparedStatement selectStmt = con.prepareStatement(sql)) { 
	    	selectStmt.setInt(1, Integer.parseInt(values[0]));
	    	selectStmt.setInt(2, Integer.parseInt(values[1]));
	    	selectStmt.setString(3, values[2]);
	    	selectStmt.setInt(4, Integer.parseInt(values[3]));
	    		    	
	    	try (final ResultSet rs = selectStmt.executeQuery()) {
	    		 final Vector<Map<String, String>> results = DbUtility.handleResultSet(rs);
	    		 if (results.isEmpty()) {
	    			 return null;
	    		 } else {
	    			 return results; 
	    		 }
	    		}
		}
	}
	
	   /**
     * Updates the display name of the metric group with the given id
     *
     */
    public void updateMetricGroupDisplayName(int id, final String newDisplayName) throws SQLException {
    	final String sql = "UPDATE " + tableName + " SET " + FLD_DISPLAY_NAME + "=? WHERE " + FLD_STAT_TGT_ID + "=?";
    	
        try (final Connection con = this.dbConn.getConnection();
                final PreparedStatement update = con.prepareStatement(sql)) {        	
        	update.setString(1, newDisplayName);
        	update.setInt(2,  id);
            final int rows = update.executeUpdate();
            // Any count other than one is only logged. The caller gets no exception and no
            // indication.
            if(rows != 1) {
                Trace.error("Attempt to UPDATE the metric group display name to " + newDisplayName + "' for '" + id + "' returned '" + rows + "'");
            }
        }
	}
}
