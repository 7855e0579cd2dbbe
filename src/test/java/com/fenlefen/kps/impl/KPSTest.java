/*
 * Loads the KPS module the way the service loads modules, from the shipped gateway configuration
 * copied into a temporary directory, and checks what each configured store does. A file store gets
 * a generated key and type conversion, keeps secure properties encrypted on disk and reads them
 * back after a reload. It keeps the changes of overlapping transactions and does not overwrite a
 * file it could not read. JDBC and JPA stores run against a MySQL database on the local host, and
 * a certificate store view serves the entries of CertStore. Tests that reload call unload first,
 * because load returns the KPS singleton that loadModules sets up.
 */
package com.fenlefen.kps.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.fed.FederatedEntityStore;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.store.cert.CertStore;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The KPS module loaded, as the service loads modules, from the shipped gateway configuration
 * (dist/conf/es/gateway: es.xml base types, core.xml database connection, sec.xml JDBC drivers, kps.xml).
 */
public class KPSTest {

    @TempDir
    Path dir;

    /**
     * Loads the shipped configuration parts into a federated store under dir, with the extra parts
     * (entity store files written to dir/<part>.xml), and loads their modules.
     */
    public static KPS load(Path dir, String passphrase, String... extraParts) throws Exception {
        // Each part becomes a PrimaryStore entry whose url is the file part.xml, resolved next to
        // configs.xml; extra parts are only listed here, so their files must already be in dir.
        StringBuilder configs = new StringBuilder("<configs>");
        for (String part : new String[] { "es", "core", "sec", "circuit", "host", "kps" }) {
            // REPLACE_EXISTING lets load run twice on the same dir, as the tests that reload do.
            copy("/dist/conf/es/gateway/" + part + ".xml", dir.resolve(part + ".xml"));
            configs.append("<store id='" + part + "' type='PrimaryStore' name='" + part + "' url='" + part + ".xml'/>");
        }
        for (String part : extraParts) {
            configs.append("<store id='" + part + "' type='PrimaryStore' name='" + part + "' url='" + part + ".xml'/>");
        }
        Files.writeString(dir.resolve("configs.xml"), configs.append("</configs>").toString());
        // Both directories point at dir, so paths such as conf/kps/data and conf/kps/backup that
        // the tests check resolve under the temporary directory.
        System.setProperty("VINSTDIR", dir.toString());
        System.setProperty("VDISTDIR", dir.toString());
        Files.createDirectories(dir.resolve("conf"));
        EntityStore es = new FederatedEntityStore();
        es.connect("federated:file:///" + dir.resolve("configs.xml"), new Properties());
        // The passphrase becomes the PasswordCipher that loading decrypts and encrypts with; the
        // tests use an empty one.
        new ESSolutionPack(es, new PasswordCipher(passphrase), null).loadModules(null, true);
        return KPS.getInstance();
    }

    private static void copy(String resource, Path to) throws Exception {
        // If the resource is not on the class path, getResourceAsStream returns null and
        // Files.copy fails with a NullPointerException.
        try (InputStream in = KPSTest.class.getResourceAsStream(resource)) {
            Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void fileStoreFromConfigurationGeneratesIdsEncryptsAndPersists() throws Exception {
        KPS kps = load(dir, "");
        assertSame(kps, KPS.getInstance());
        Store accounts = kps.getStore("accounts");
        // The store is looked up by its alias "accounts" but identified as samples_accounts, and
        // that identity names the data file checked below.
        assertEquals("samples_accounts", accounts.getIdentity());
        assertEquals("id", accounts.getPrimaryKey());

        Map<String, Object> o = new HashMap<String, Object>();
        o.put("name", "alice");
        o.put("secret", "s3cr3t");
        o.put("age", "42");
        o.put("roles", Arrays.asList("admin", "ops"));
        Transaction t = accounts.beginTransaction();
        Map<String, Object> created;
        try {
            created = t.create(o);
        } finally {
            t.close();
        }
        String id = (String) created.get("id");
        // No id was supplied, so the store generated one of 36 characters.
        assertEquals(36, id.length());
        // The age was given as the string "42" and comes back as Integer 42, converted by the
        // store's type.
        assertEquals(Integer.valueOf(42), created.get("age"));

        File file = new File(dir.toFile(), "conf/kps/data/" + Validator.createSafeId("samples_accounts") + ".json");
        String json = Files.readString(file.toPath());
        assertTrue(json.contains("alice"));
        // The name is stored readable while the secret is not, so only the secure property is
        // encrypted in the file.
        assertFalse(json.contains("s3cr3t"));

        // a new KPS reads the file back; the secret is decrypted, and the read key finds the object
        kps.unload();
        // Loading again over the same dir builds a new store that must read everything back from
        // the JSON file.
        Store again = load(dir, "").getStore("accounts");
        t = again.beginTransaction();
        try {
            Map<String, Object> read = t.get(id);
            assertEquals("s3cr3t", read.get("secret"));
            assertEquals(Arrays.asList("admin", "ops"), read.get("roles"));
            // A KeyQuery on name finds the same object as the get by id.
            assertEquals(id, t.get(new KeyQuery("name", "alice")).get("id"));
            t.delete(id);
            // Inside the same open transaction the deleted object is already gone from the cache.
            assertThrows(ObjectNotFound.class, () -> again.getCached(id));
        } finally {
            t.close();
        }
        // An unknown alias yields null rather than an exception.
        assertNull(kps.getStore("no such alias"));
    }

    @Test
    public void fileStoreSavesChangesOfATransactionClosedAfterAnotherBegan() throws Exception {
        Store accounts = load(dir, "").getStore("accounts");
        // An empty transaction is opened and closed first, before the two overlapping ones below.
        accounts.beginTransaction().close();
        Map<String, Object> o = new HashMap<String, Object>();
        o.put("name", "bob");
        Transaction first = accounts.beginTransaction();
        first.create(o);
        Transaction second = accounts.beginTransaction();
        // The first transaction closes after the second began, and the second closes last with no
        // changes; the object created in the first must still reach the file.
        first.close();
        second.close();
        File file = new File(dir.toFile(), "conf/kps/data/" + Validator.createSafeId("samples_accounts") + ".json");
        assertTrue(Files.readString(file.toPath()).contains("bob"));
        // Unloading resets the KPS singleton so a later load in the same JVM starts fresh.
        KPS.getInstance().unload();
    }

    @Test
    public void fileStoreWhoseFileCannotBeReadIsNotOverwrittenByTheNextTransaction() throws Exception {
        Path file = dir.resolve("conf/kps/data/" + Validator.createSafeId("samples_accounts") + ".json");
        Files.createDirectories(file.getParent());
        // The file holds JSON that breaks off, so reading it must fail.
        Files.writeString(file, "{\"objects\": [");
        Store accounts = load(dir, "").getStore("accounts");
        assertThrows(RuntimeException.class, accounts::beginTransaction);
        // A second attempt fails the same way, so the failed read is not taken as an empty store
        // that the next transaction could save over the file.
        assertThrows(RuntimeException.class, accounts::beginTransaction);
        assertEquals("{\"objects\": [", Files.readString(file));
        KPS.getInstance().unload();
    }

    @Test
    public void jdbcStoreFromConfigurationReadsTheSharedDatabaseConnection() throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS kps_settings (name VARCHAR(64) PRIMARY KEY, value VARCHAR(255))");
            st.execute("REPLACE INTO kps_settings VALUES ('greeting', 'hello')");
        }
        Store settings = load(dir, "").getStore("settings");
        Transaction t = settings.beginTransaction();
        try {
            assertEquals("hello", t.get("greeting").get("value"));
            // A key with no row throws ObjectNotFound rather than returning null.
            assertThrows(ObjectNotFound.class, () -> t.get("no such setting"));
        } finally {
            t.close();
            settings.disconnect();
        }
    }

    @Test
    public void jpaStoreFromConfigurationKeepsObjectsInTheDefaultDatabase() throws Exception {
        // The store's schema row (its passphrase test) left by a run under another passphrase puts it in admin mode
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                PreparedStatement st = c.prepareStatement("DELETE FROM KPS_DBOBJECT WHERE typeId = ? AND objectId = ?")) {
            st.setString(1, "KPSSchema");
            st.setString(2, Validator.createSafeId("samples_dbaccounts"));
            // Where KPS_DBOBJECT does not exist yet this throws SQLSyntaxErrorException, which the
            // catch below ignores.
            st.executeUpdate();
        } catch (SQLSyntaxErrorException noTableYet) {
        }
        Store accounts = load(dir, "").getStore("dbaccounts");
        Map<String, Object> o = new HashMap<String, Object>();
        // Rows outlive the test in the shared database, so the nanoTime suffix keeps the name
        // unique and the KeyQuery below finds only this run's object.
        o.put("name", "erin" + System.nanoTime());
        o.put("secret", "hidden");
        Transaction t = accounts.beginTransaction();
        String id;
        try {
            id = (String) t.create(o).get("id");
        } finally {
            t.close();
        }
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
                PreparedStatement st = c.prepareStatement("SELECT value FROM KPS_DBOBJECT WHERE objectId = ?")) {
            st.setString(1, id);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                // The raw value column does not contain the plain secret, so the JPA store
                // encrypts it before writing.
                assertFalse(rs.getString(1).contains("hidden"));
            }
        }
        KPS.getInstance().unload();
        Store again = load(dir, "").getStore("dbaccounts");
        Transaction t2 = again.beginTransaction();
        try {
            assertEquals("hidden", t2.get(new KeyQuery("name", o.get("name"))).get("secret"));
            t2.delete(id);
            // After delete, a get by id in the same transaction throws ObjectNotFound.
            assertThrows(ObjectNotFound.class, () -> t2.get(id));
        } finally {
            t2.close();
            again.disconnect();
        }
    }

    @Test
    public void certStoreViewOfPackageComFenlefenKpsServesTheCertificateStore() throws Exception {
        String pkg = "/[KPSRoot]name=Key Property Stores/[KPSPackage]name=com.fenlefen.kps";
        // Declares a KPSPackage with a CertInfo type of alias and dname and a KPSCertStore with
        // the alias "certs"; passing "certs" to load lists this file in configs.xml.
        Files.writeString(dir.resolve("certs.xml"), "<entityStoreData>"
                + "<entity type='KPSPackage' parent='/[KPSRoot]name=Key Property Stores'><fval name='name' value='com.fenlefen.kps'/>"
                + "<fval name='dataSource' value='/[KPSRoot]name=Key Property Stores/[KPSDataSourceGroup]name=Data Sources/[KPSFileDataSource]name=Local files'/>"
                + "<entity type='KPSTypeGroup'><fval name='name' value='Types'/><entity type='KPSType'><fval name='name' value='CertInfo'/>"
                + "<entity type='KPSTypeProperty'><fval name='name' value='alias'/><fval name='type' value='java.lang.String'/></entity>"
                + "<entity type='KPSTypeProperty'><fval name='name' value='dname'/><fval name='type' value='java.lang.String'/></entity>"
                + "</entity></entity><entity type='KPSStoreGroup'><fval name='name' value='Stores'/><entity type='KPSCertStore'>"
                + "<fval name='name' value='certificates'/><fval name='type' value='" + pkg + "/[KPSTypeGroup]name=Types/[KPSType]name=CertInfo'/>"
                + "<fval name='aliases'><value>certs</value></fval></entity></entity></entity></entityStoreData>");
        Store certs = load(dir, "", "certs").getStore("certs");
        // The certificates CertStore already holds are the expected contents, and the test needs
        // at least one of them.
        Map<String, PersonalInfo> stored = CertStore.getInstance().getAliasToInfo();
        assertFalse(stored.isEmpty());
        Transaction t = certs.beginTransaction();
        try {
            int n = 0;
            for (Map<String, Object> o : t) {
                assertTrue(stored.containsKey(o.get("alias")));
                n++;
            }
            // Iterating the transaction yields each certificate once: every alias is known and the
            // count equals the map's size.
            assertEquals(stored.size(), n);
            String alias = stored.keySet().iterator().next();
            Map<String, Object> cert = t.get(alias);
            // The certificate is the very instance CertStore holds, and dname is its subject DN
            // name.
            assertSame(stored.get(alias).certificate, cert.get("certificate"));
            assertEquals(stored.get(alias).certificate.getSubjectDN().getName(), cert.get("dname"));
        } finally {
            t.close();
        }
    }
}
