/*
 * Runs read-only SQL lookups for a JDBC store on one connection held for the transaction's life. A
 * single get reads its SQL from the store config key "objectGet", and iteration reads it from
 * "getQuery"; in both, the query's values are bound as positional parameters. The first result row
 * is read as a column-to-value map through commons-dbutils and refined by the shared Json helper
 * for the store's type. An empty result or a failing query raises ObjectNotFound naming the SQL
 * and parameters; iteration turns the empty case into an empty iterator and the failing case into
 * IllegalStateException.
 */
package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.json.Json;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.trace.Trace;

import java.sql.Connection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapHandler;

class JDBCTransaction extends AbstractTransaction {

    public JDBCTransaction(AbstractStore store, Connection connection) {
        super(store);
        this.connection = connection;
    }

    /**
     * Closes the connection handed over by the store; a failure is logged, not rethrown.
     */
    public void close() {
        try {
            connection.close();
        } catch (Exception e) {
            Utils.error(store, "Error closing connection: " + e);
        }
    }

    /**
     * Yields at most one map, because query returns only the first row.
     */
    @Override
    protected Iterator<Map<String,Object>> queryItertorInternal(KeyQuery query) {
        String sql = (String) store.getConfig().get("getQuery");
        try {
            return Collections.singletonList(query(sql, query.getValues().toArray())).iterator();
        } catch (ObjectNotFound onf) {
            // Only the failing-query path sets a cause; a query that returned no rows has none and
            // becomes an empty iterator.
            if (onf.getCause() != null) {
                throw new IllegalStateException(onf.getMessage(), onf);
            }
            return Collections.<Map<String,Object>>emptyList().iterator();
        }
    }

    @Override
    public Map<String,Object> getInternal(KeyQuery query) throws ObjectNotFound {
        
        String sql = (String) store.getConfig().get("objectGet");
        return query(sql, query.getValues().toArray());
    }

    @SuppressWarnings("unchecked")
    private Map<String,Object> query(String query, Object[] parms) throws ObjectNotFound {
        // MapHandler maps just the first row of the result set and gives null when there are none.
        MapHandler h = new MapHandler();
        QueryRunner run = new QueryRunner();
        try {
            // Parameters are bound in order to the SQL's "?" placeholders.
            Map<String,Object> result = run.query(connection, query, h, parms);
            if (result != null) {
                json.refine(result, store.getType());
                return result;
            } else {
                throwObjectNotFound("No data returned: ", null, query, parms);
            }
        } catch (ObjectNotFound onf) {
            throw onf;
        } catch (Exception e) {
            throwObjectNotFound("Error executing query: ", e, query, parms);
        }
        // Both branches above throw, so this return only satisfies Java's definite-return rule.
        return null; 
    }

    /**
     * A null e means the query returned no rows; the trace message omits the store prefix that the
     * exception message carries.
     */
    private void throwObjectNotFound(String msg, Exception e, String query, Object[] parms) throws ObjectNotFound {
        msg += getQueryDescription(query, parms);
        if (e != null) {
            Trace.error(msg, e);
            throw new ObjectNotFound(Utils.getMsgPrefix(store) + msg, e);
        } else {
            Trace.error(msg);
            throw new ObjectNotFound(Utils.getMsgPrefix(store) + msg);
        }
    }

    /**
     * For "select * from t where id=?" with parameters {42} this gives "Query: 'select * from t
     * where id=?'. Parameters: '42' ", and a null parameter prints as 'null'.
     */
    private String getQueryDescription(String query, Object[] parms) {
        String result = "Query: '" + query + "'. Parameters: ";
        for (Object parm : parms) {
            result += String.format("'%s' ", String.valueOf(parm));
        }
        return result;
    }

    /**
     * Static, so one Json instance is shared by every transaction.
     */
    static Json json = new Json();
    private Connection connection;
}
