package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;

/**
 * Runs SQL taken from store config: "objectGet" for a single value, "objectQuery" otherwise. The
 * query values bind as positional parameters in getValues order.
 */
class JDBCTransaction extends TransactionImpl {
    
    public JDBCTransaction(AbstractStore store, Connection connection) {            
        super(store);
    
        this.connection = connection;
    }
    
    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {

        if (query instanceof SimpleAndQuery) {
            SimpleAndQuery saq = (SimpleAndQuery) query;
            
            String sql = null;
            
            if (saq.isSingleValue()) {
                sql = "objectGet";
            } else {
                sql = "objectQuery";
            }
            
            try {                
                // start and end are not used. The result holds at most the one mapped row.
                return Collections.singletonList(query((String) store.getConfig().get(sql), saq.getValues().toArray()));
            } catch (ObjectNotFound e) {
                // A conversion failure becomes an empty result instead of an error.
                return Collections.emptyList();
            }            
        }
        else {
            throw new IllegalArgumentException("Store: " + store.getIdentity() + ". Unsupported query: " + query.getCacheKey());            
        }        
    }
    
    private Map<String, Object> query(String query, Object[] parms) throws ObjectNotFound {

        MapHandler h = new MapHandler();        

        QueryRunner run = new QueryRunner();
        try {
            // MapHandler maps only the first row, column name to value. Further rows are ignored.
            Map<String, Object> result = (Map<String, Object>) run.query(connection, query, h, parms);

            json.refine(result, store.getType());
            
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("Store: " + store.getIdentity() + ". Query failed: " + query, e);
        } catch (Exception e) {
            // Any other failure, such as a conversion failure, is reported as ObjectNotFound.
            throw new ObjectNotFound("Could not retrieve or convert object with parms: " + parms, e);
        } 
    }
    
    /**
     * One Json instance is shared by all transactions.
     */
    static Json json = new Json();
    
    private Connection connection;    
}
