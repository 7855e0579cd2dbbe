/*
 * Checks the read-only database store that Factory builds for ImplIds.DB_READ_STORE, over a table
 * reached through the MySQL JDBC driver. The test drops, creates and fills the table through plain
 * JDBC, describes its three columns as a Type, and gives the store its connection settings and two
 * SELECTs that each take one parameter. One transaction then reads rows by key and by KeyQuery,
 * expects ObjectNotFound for absent rows, and expects UnsupportedOperationException on create.
 */
package com.fenlefen.kps.storeImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.ImplIds;
import com.fenlefen.kps.query.KeyQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The read-only JDBC store over a table of the MariaDB server (127.0.0.1:3306, database test).
 */
public class JDBCStoreTest {

    /**
     * The setup connection and the store config both use this URL, so the store reads the table
     * the test has just filled.
     */
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";

    @Test
    public void readsRowsByKeyAndByQueryAndRefusesWrites() throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
            // Dropping the table first lets the test run again on a database that still holds the
            // table, and leaves exactly the two rows inserted below.
            st.execute("DROP TABLE IF EXISTS kps_jdbc_store_test");
            st.execute("CREATE TABLE kps_jdbc_store_test (name VARCHAR(64) PRIMARY KEY, value VARCHAR(64), size INT)");
            st.execute("INSERT INTO kps_jdbc_store_test VALUES ('colour', 'blue', 4), ('shape', 'round', 5)");
        }
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("name", "java.lang.String");
        props.put("value", "java.lang.String");
        // The column is INT, but the type declares Long, and the assertion on size below expects
        // Long.valueOf(4) rather than an Integer.
        props.put("size", "java.lang.Long");
        Type type = Factory.createType("Setting", "", props);
        Map<String, Object> config = new HashMap<String, Object>();
        // name is the key, so t.get("colour") is expected to return the row that objectGet selects
        // where name = 'colour': value blue, size 4.
        config.put("key", "name");
        config.put("url", URL);
        config.put("driver", "com.mysql.cj.jdbc.Driver");
        config.put("username", "root");
        config.put("password", "");
        config.put("objectGet", "SELECT name, value, size FROM kps_jdbc_store_test WHERE name = ?");
        // A KeyQuery on value is expected to be answered by this SELECT: value 'round' selects the
        // row whose name is shape.
        config.put("getQuery", "SELECT name, value, size FROM kps_jdbc_store_test WHERE value = ?");
        Store store = Factory.createStore(ImplIds.DB_READ_STORE, "settings", "", type, config, new Context("pp"));

        Transaction t = store.beginTransaction();
        try {
            Map<String, Object> colour = t.get("colour");
            assertEquals("blue", colour.get("value"));
            assertEquals(Long.valueOf(4), colour.get("size"));
            assertEquals("shape", t.get(new KeyQuery("value", "round")).get("name"));
            assertThrows(ObjectNotFound.class, () -> t.get("missing"));
            assertThrows(ObjectNotFound.class, () -> t.get(new KeyQuery("value", "none")));
            Map<String, Object> o = new HashMap<String, Object>();
            o.put("name", "size");
            // The object names only the key field, and the store must still refuse the create.
            assertThrows(UnsupportedOperationException.class, () -> t.create(o));
        } finally {
            // The finally block closes the transaction before it disconnects the store, even when
            // an assertion has failed.
            t.close();
            store.disconnect();
        }
    }
}
