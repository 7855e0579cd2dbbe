/*
 * Runs the store utilities against federated stores: Versioner on the shipped gateway
 * configuration, passphrase change with ChangeEncryptedFields, environment expansion through
 * EnvExpandEntityStore and a round trip through StagingStore. Most tests build a one-store
 * configuration with store, whose Conn type has a key name, a mandatory url and an optional
 * encrypted password. encrypt produces values for that field in the XML. The passphrase tests
 * reconnect, or decrypt with PasswordCipher, to check what was written.
 */
package com.fenlefen.store.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.store.util.env.EnvExpand;
import com.fenlefen.store.util.env.EnvExpandEntityStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entity store utilities the jobs use: version, environment expansion, re-encryption of
 * encrypted fields, the staging store.
 */
public class StoreUtilTest {
    /**
     * Fresh per test, so the configs.xml and one.xml written by store never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes a configs.xml naming one.xml as the only primary store, writes one.xml with the Conn
     * type and the given entity XML, and returns the connected federated store.
     */
    private EntityStore store(String entities) throws Exception {
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='one' type='PrimaryStore' url='one.xml'/></configs>");
        Files.writeString(dir.resolve("one.xml"), "<entityStoreData>"
                + "<entityType name='Conn' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
                + "<field name='url' type='string' cardinality='1'/><field name='password' type='encrypted' cardinality='?'/></entityType>"
                + entities + "</entityStoreData>");
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    /**
     * Encrypts the UTF-8 bytes of plain under passphrase and Base64-encodes them, the form in
     * which the tests place encrypted field values in the store XML.
     */
    private static String encrypt(String passphrase, String plain) throws Exception {
        return Base64.getEncoder().encodeToString(new PasswordCipher(passphrase).encrypt(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void shippedGatewayConfigurationCarriesItsVersions() throws Exception {
        File fed = new File(StoreUtilTest.class.getResource("/dist/conf/es/gateway/configs.xml").toURI());
        String url = "federated:file:///" + fed.getAbsolutePath();
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        assertEquals("7.7.20240530", Versioner.getVersion(es));
        // The typerepo version is compared with what getTyperepoVersionBase derives from a release
        // string, not with a literal.
        assertEquals(Versioner.getTyperepoVersionBase("1.40.12"), Versioner.getTyperepoVersion(es));
    }

    @Test
    public void shippedGatewayConfigurationChangesPassphrase() throws Exception {
        File shipped = new File(StoreUtilTest.class.getResource("/dist/conf/es/gateway").toURI());
        // Only regular files are copied into the temporary directory, so the passphrase change
        // rewrites the copies and not the test resources.
        for (File f : shipped.listFiles(File::isFile))
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        // A wrong passphrase is refused before the change.
        assertFalse(PassphraseTest.validPassphrase(es, "wrong"));
        // Takes the new passphrase first and the current one second, the same order as in the
        // re-encryption test.
        new ChangeEncryptedFields(es).execute("new", "");
        // Reopened from the same URL, so the checks read what the change stored rather than the
        // earlier connection.
        es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        assertTrue(PassphraseTest.validPassphrase(es, "new"));
        assertFalse(PassphraseTest.validPassphrase(es, ""));
        Entity pin = new ShorthandKeyFinder(es).getEntity("/[NetService]name=Service/[EngineConfig]name=Token engine/[EngineConversation]name=Login/[RegexChallengeResponse]challenge=PIN");
        // There is no assertion here: decrypt throws if the PIN response was not re-encrypted
        // under the new passphrase, and that fails the test.
        new PasswordCipher("new").decrypt(pin.getBinaryValue("response"));
    }

    @Test
    public void environmentSettingsExpandPlainAndEncryptedFieldsOnlyWhenTurnedOn() throws Exception {
        Files.createDirectories(dir.resolve("conf"));
        // The host key carries the env. prefix and the password key does not, yet both
        // placeholders below use ${env.…} and both expand.
        Files.writeString(dir.resolve("conf/envSettings.props"), "env.DB.HOST=db.example\nDB.PASS=s3cret\n");
        // The install and distribution directories both point at the temporary directory, and
        // EnvExpand.reload runs after they are set, so expansion uses the props file just written.
        System.setProperty("VINSTDIR", dir.toString());
        System.setProperty("VDISTDIR", dir.toString());
        EnvExpand.reload();
        EntityStore raw = store("<entity type='Conn'><fval name='name' value='c'/><fval name='url' value='jdbc://${env.DB.HOST}/x'/>"
                + "<fval name='password' value='${env.DB.PASS}'/></entity>");
        PasswordCipher cipher = new PasswordCipher("pp");
        ESPK pk = raw.decodePK("/[Conn]name=c");

        // With true, expansion is on: url gets the host from the props file, and the password
        // placeholder is expanded and encrypted with cipher, as decrypting it shows.
        Entity e = new EnvExpandEntityStore(raw, cipher, true).getEntity(pk);
        assertEquals("jdbc://db.example/x", e.getStringValue("url"));
        assertEquals("s3cret", new String(cipher.decrypt(e.getEncryptedValue("password")), StandardCharsets.UTF_8));
        // With false, the url comes back with its placeholder untouched.
        assertEquals("jdbc://${env.DB.HOST}/x", new EnvExpandEntityStore(raw, cipher, false).getEntity(pk).getStringValue("url"));
    }

    @Test
    public void passphraseChangeReencryptsEveryEncryptedField() throws Exception {
        // a has a password encrypted under "old"; b has none, since the field is optional, and the
        // run must not fail on it.
        EntityStore es = store("<entity type='Conn'><fval name='name' value='a'/><fval name='url' value='u'/>"
                + "<fval name='password' value='" + encrypt("old", "one") + "'/></entity>"
                + "<entity type='Conn'><fval name='name' value='b'/><fval name='url' value='u'/></entity>");
        new ChangeEncryptedFields(es).execute("new", "old");
        Entity a = new ShorthandKeyFinder(es).getEntity("/[Conn]name=a");
        assertEquals("one", new String(new PasswordCipher("new").decrypt(a.getEncryptedValue("password")), StandardCharsets.UTF_8));
        // The old passphrase no longer decrypts the field, so the value was replaced, not copied.
        assertThrows(java.security.GeneralSecurityException.class, () -> new PasswordCipher("old").decrypt(a.getEncryptedValue("password")));
        // A null new passphrase is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ChangeEncryptedFields(es).execute(null, "new"));
    }

    @Test
    public void stagingStoreCopiesAndMergesBack() throws Exception {
        EntityStore es = store("<entity type='Conn'><fval name='name' value='a'/><fval name='url' value='u1'/></entity>");
        Entity orig = new ShorthandKeyFinder(es).getEntity("/[Conn]name=a");
        StagingStore staging = new StagingStore(es);
        // The staging peer of orig is a copy in the staging store, and its url starts as u1.
        Entity peer = staging.getStagingPeers(es, orig).get(0);
        assertEquals("u1", peer.getStringValue("url"));
        peer.setStringField("url", "u2");
        // The edit goes into the staging store through its es field; merge then carries it to es
        // for the given keys.
        staging.es.updateEntity(peer);
        staging.merge(es, Collections.singleton(peer.getPK()));
        // getMergedPeerPK maps the staging key to the entity's key in es, where the url is now u2.
        assertEquals("u2", es.getEntity(staging.getMergedPeerPK(es, peer.getPK())).getStringValue("url"));
        // Closes the staging store once the checks are done.
        staging.disconnect();
    }
}
