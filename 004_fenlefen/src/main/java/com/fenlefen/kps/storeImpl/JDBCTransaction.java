/*
 * Runs the store's configured SQL against one JDBC connection supplied by the store, returning a
 * row as a map of column to value refined against the store's type. query wraps a DbUtils
 * QueryRunner with a MapHandler and turns both a missing row and a failing statement into
 * ObjectNotFound, logging the SQL with each parameter. Only a failing statement sets a cause,
 * which queryIteratorInternal uses to tell the two cases apart.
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

/**
 * A read only transaction that runs the store's configured SQL queries over a
 * JDBC connection.
 */
class JDBCTransaction extends AbstractTransaction {

    public JDBCTransaction(AbstractStore store, Connection connection) {
        super(store);
        // The transaction owns this connection until close is called.
        this.connection = connection;
    }
    
    public void close() {
    	try {
    		connection.close();
    	} catch (Exception e) {
    		Utils.error(store, "Error closing connection: " + e);    		
    	}
    }
    
    
    /**
     * Runs "getQuery" and yields at most one row. No row gives an empty iterator
     * rather than an error.
     */
    protected Iterator<Map<String,Object>> queryIteratorInternal(KeyQuery query) {
        String sql = (String)store.getConfig().get("getQuery");
        try {
            // The key values become the positional parameters in order, so values [42] bind 42 to
            // the first '?' in getQuery.
            return Collections.singletonList(query(sql, query.getValues().toArray())).iterator();
        } catch (ObjectNotFound e) {
        	// A failed query is an error; only no row gives an empty iterator.
        	if (e.getCause() != null) {
        		throw new IllegalStateException(e.getMessage(), e);
        	}
        	return Collections.<Map<String,Object>>emptyList().iterator();
        }
    }

    public Map<String,Object> getInternal(KeyQuery query) throws ObjectNotFound {
        // Uses the objectGet query instead, and lets ObjectNotFound reach the caller whether no
        // row matched or the statement failed.
        String sql = (String)store.getConfig().get("objectGet");
        return query(sql, query.getValues().toArray());
    }


    private Map<String,Object> query(String query, Object parms[]) throws ObjectNotFound {
        // MapHandler maps only the first row and yields null when there are none, so extra rows
        // are ignored.
        MapHandler h = new MapHandler();
        QueryRunner run = new QueryRunner();
        try {
            // With an explicit connection, QueryRunner leaves it open for later queries in this
            // transaction.
            Map<String,Object> result = run.query(connection, query, h, parms);
            if (result != null) {
                // The same map instance is returned after refine.
                json.refine(result, store.getType());
                return result;
            }

            // if it is null then throw
            throwObjectNotFound("No data returned: ", null, query, parms);
        } catch (ObjectNotFound e) {
        	// Rethrown unchanged so the generic catch below does not wrap a no-row result with a
        	// cause, which would make queryIteratorInternal throw IllegalStateException instead of
        	// returning an empty iterator.
        	throw e;
        } catch (Exception e) {
        	throwObjectNotFound("Error executing query: ", e, query, parms);
        }
    	// should never hit here
    	return null;
    }


    /**
     * Always throws; the message is traced, and the thrown one is also prefixed with the store
     * identity, with e as the cause when given.
     */
    private void throwObjectNotFound(String msg, Exception e, String query, Object parms[]) throws ObjectNotFound {
    	msg = msg + getQueryDescription(query, parms);
    	if (e != null) {
    		Trace.error(msg, e);
    		throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + msg, e);
    	} else {
    		Trace.error(msg);
    		throw new ObjectNotFound(Utils.getMsgPrefix(store.getIdentity()) + msg);    		
    	}
    	
    }
    
    private String getQueryDescription(String query, Object parms[]) {
    	String result = "Query: '" + query + "'. Parameters: ";
    	for (Object parm : parms) {
    		// For parameters {42, "a"} this appends "'42' 'a' "; a null parameter prints as
    		// 'null'.
    		String p = String.format("'%s' ", parm);
    		result += p;
    		
    	}
    	return result;    	
    }
    

    /**
     * One Json instance is shared by every transaction of every store.
     */
    static Json json = new Json();
    private Connection connection;
}
