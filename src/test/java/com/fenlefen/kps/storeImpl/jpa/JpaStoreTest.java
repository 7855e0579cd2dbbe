/*
 * Tests the JPA store that Factory builds for ImplIds.DB_STORE on the MySQL test database, with
 * the OpenJPA connection and mapping settings passed in through the store config. One test
 * creates, reads, queries, updates and deletes an object, and checks each change from a fresh
 * transaction. The other test declares five indexed fields and queries the fifth. Each type name
 * ends in System.nanoTime(), so each run uses a new type name.
 */
package com.fenlefen.kps.storeImpl.jpa;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The generic JPA store (OpenJPA) over the MariaDB server (127.0.0.1:3306, database test).
 */
public class JpaStoreTest {

    /** A store keyed by id with the given indexes, on the MariaDB test database. */
    static Map<String, Object> config(String... indexes) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("key", "id");
        // The fields listed under indexes are the ones the tests query with KeyQuery.
        config.put("indexes", Arrays.asList(indexes));
        config.put("openjpa.ConnectionURL", "jdbc:mysql://127.0.0.1:3306/test");
        config.put("openjpa.ConnectionDriverName", "com.mysql.cj.jdbc.Driver");
        config.put("openjpa.ConnectionUserName", "root");
        config.put("openjpa.ConnectionPassword", "");
        // With buildSchema, OpenJPA creates the tables and columns that the mapped classes need
        // when it starts.
        config.put("openjpa.jdbc.SynchronizeMappings", "buildSchema");
        // This setting lets OpenJPA work with entity classes that were not enhanced at build time.
        config.put("openjpa.RuntimeUnenhancedClasses", "supported");
        return config;
    }

    @Test
    public void storesObjectsAsRowsAndQueriesIndexedFields() throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "java.lang.String");
        props.put("city", "java.lang.String");
        props.put("zip", "java.lang.Integer");
        Type type = Factory.createType("Address" + System.nanoTime(), "", props);
        Store store = Factory.createStore(ImplIds.DB_STORE, "addresses", "", type, config("city"), new Context("pp"));
        try {
            Transaction t = store.beginTransaction();
            Map<String, Object> o = new HashMap<String, Object>();
            o.put("id", "1");
            o.put("city", "Oslo");
            // zip is given as the String "150". Reading it back must give Integer 150, the type
            // declared for zip.
            o.put("zip", "150");
            t.create(o);
            // The first transaction is closed before a second one reads the object back.
            t.close();

            t = store.beginTransaction();
            assertEquals(Integer.valueOf(150), t.get("1").get("zip"));
            assertEquals("1", t.get(new KeyQuery("city", "Oslo")).get("id"));
            Map<String, Object> u = new HashMap<String, Object>();
            u.put("id", "1");
            u.put("city", "Bergen");
            // The update gives only the key and the new city, and zip is left out of the map.
            t.update(u);
            assertEquals("1", t.get(new KeyQuery("city", "Bergen")).get("id"));
            // A fresh transaction no longer finds the old city, so the update is visible before t
            // is closed.
            assertThrows(ObjectNotFound.class, () -> store.beginTransaction().get(new KeyQuery("city", "Oslo")));
            t.delete("1");
            // In the same way, a fresh transaction sees the delete while t is still open.
            assertThrows(ObjectNotFound.class, () -> store.beginTransaction().get("1"));
            t.close();
        } finally {
            // The store is disconnected in finally, even when an assertion has failed.
            store.disconnect();
        }
    }

    @Test
    public void storeWithFiveIndexesQueriesTheFifth() throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "java.lang.String");
        for (String field : Arrays.asList("a", "b", "c", "d", "e")) {
            props.put(field, "java.lang.String");
        }
        Type type = Factory.createType("Five" + System.nanoTime(), "", props);
        Store store = Factory.createStore(ImplIds.DB_STORE, "five", "", type, config("a", "b", "c", "d", "e"), new Context("pp"));
        try {
            Transaction t = store.beginTransaction();
            Map<String, Object> o = new HashMap<String, Object>();
            o.put("id", "1");
            // Only the fifth indexed field is set, and a to d are left out. The query on e must
            // still find the object.
            o.put("e", "last");
            t.create(o);
            assertEquals("1", t.get(new KeyQuery("e", "last")).get("id"));
            t.delete("1");
            t.close();
        } finally {
            store.disconnect();
        }
    }
}
