/*
 * Tests the database connection pool after the shipped gateway modules are loaded from a temporary
 * copy of their configuration. loadShippedModules copies five configuration files from the test
 * classpath and lists each one as a primary store in configs.xml. It then connects a federated
 * store and loads every module through an ESSolutionPack. After each test, the pack is unloaded,
 * so the next test starts from a fresh load. Each test takes "Default Database Connection" from
 * DbConnectionCache, so a reachable database server is needed. The tests check wildcard
 * substitution, line breaks kept in text columns, and SQL errors that report their statement.
 */
package com.fenlefen.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.circuit.Message;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.precipitate.ESSolutionPack;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database connection pool of the shipped gateway configuration, against the MariaDB server
 * (127.0.0.1:3306, database test): the modules load from the configuration, the pool hands out
 * connections, and wildcarded statements take their values from a message.
 */
public class DbConnectionCacheTest {

    @TempDir
    Path dir;

    /**
     * Set only once loadShippedModules has built it, and read by unload; stays null when a test
     * never loaded modules.
     */
    private ESSolutionPack pack;

    private void loadShippedModules() throws Exception {
        StringBuilder configs = new StringBuilder("<configs>");
        // The array order becomes the order of the store elements in configs.xml.
        for (String f : new String[] { "es.xml", "sec.xml", "circuit.xml", "host.xml", "core.xml" }) {
            // Each file must exist under /dist/conf/es/gateway on the test classpath for the copy
            // to succeed.
            try (InputStream in = getClass().getResourceAsStream("/dist/conf/es/gateway/" + f)) {
                Files.copy(in, dir.resolve(f));
            }
            // The id and the url are both the bare file name, so each url resolves beside
            // configs.xml in the temporary folder.
            configs.append("<store id='").append(f).append("' type='PrimaryStore' url='").append(f).append("'/>");
        }
        Files.writeString(dir.resolve("configs.xml"), configs.append("</configs>"));
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        // The connection pool and the other modules exist only after loadModules has run on this
        // pack.
        pack = new ESSolutionPack(es, new PasswordCipher(""), null);
        pack.loadModules(null, true);
    }

    @AfterEach
    public void unload() {
        // The null check covers a test that failed before loadShippedModules assigned the pack.
        if (pack != null)
            pack.unloadModules();
    }

    @Test
    public void poolRunsWildcardedQueryAgainstMariaDB() throws Exception {
        loadShippedModules();
        DbConnection db = DbConnectionCache.getConnection("Default Database Connection");
        // A second lookup by the same name must return the same instance, so the cache keys
        // connections by name.
        assertSame(db, DbConnectionCache.getConnection("Default Database Connection"));
        // Try-with-resources closes the statement first, then the connection.
        try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
            // Dropping the table first means every run starts from the same two rows, even if an
            // earlier run left data behind.
            st.execute("DROP TABLE IF EXISTS core_db_pool_test");
            st.execute("CREATE TABLE core_db_pool_test (name VARCHAR(32), colour VARCHAR(32))");
            st.execute("INSERT INTO core_db_pool_test VALUES ('a', 'red'), ('b', 'blue')");
        }
        Message m = new Message(null, this);
        m.put("item.name", "b");
        // The ${item.name} wildcard becomes a "?" parameter, and its value is taken from the
        // message field item.name when the query runs.
        WildcardedQueryPreparedStatement query = new WildcardedQueryPreparedStatement(
                "SELECT colour FROM core_db_pool_test WHERE name = ${item.name}");
        assertEquals("SELECT colour FROM core_db_pool_test WHERE name = ?", query.getSqlStatement());
        // Each row comes back as a Properties keyed by column name. With item.name set to "b",
        // only the row ('b', 'blue') matches.
        Vector<?> rows = query.execute(m, db, 2);
        assertEquals(1, rows.size());
        assertEquals("blue", ((Properties) rows.get(0)).getProperty("colour"));
    }

    @Test
    public void clobValueKeepsItsLineBreaks() throws Exception {
        loadShippedModules();
        DbConnection db = DbConnectionCache.getConnection("Default Database Connection");
        try (Connection c = db.getConnection(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS core_db_clob_test");
            st.execute("CREATE TABLE core_db_clob_test (body TEXT)");
            // The Java "\n" escapes put real newline characters into the SQL literal, so the
            // stored text holds two line breaks.
            st.execute("INSERT INTO core_db_clob_test VALUES ('line one\nline two\n')");
            try (ResultSet rs = st.executeQuery("SELECT body FROM core_db_clob_test")) {
                rs.next();
                // Reads column 1 as a CLOB even though it was declared TEXT; both newlines must
                // survive the conversion.
                assertEquals("line one\nline two\n", DbUtility.getColumnValue(rs, Types.CLOB, 1));
            }
        }
    }

    @Test
    public void badSqlIsReportedWithTheStatement() throws Exception {
        loadShippedModules();
        DbConnection db = DbConnectionCache.getConnection("Default Database Connection");
        WildcardedQueryPreparedStatement query = new WildcardedQueryPreparedStatement("SELECT * FROM no_such_table_here");
        // Running against a missing table must surface as a FenlefenException, not as a raw SQL
        // exception.
        FenlefenException e = assertThrows(FenlefenException.class, () -> query.execute(new Message(null, this), db, 2));
        // The message must quote the failing SQL inside square brackets.
        assertEquals(true, e.getMessage().contains("[SELECT * FROM no_such_table_here]"));
    }
}
