/*
 * Checks two things against the configuration passphrase. In the first test, a minimal federated
 * entity store is built in a temporary folder. Its single ESConfiguration entity has no
 * passphraseTest value. Once connected, PassphraseTest.validPassphrase must accept the first
 * passphrase and the same one again, and must refuse any variant. In the second test,
 * PasswordCipher must round-trip bytes whether it is built from a String or a char array, and must
 * refuse altered ciphertext or bytes that were never encrypted by throwing
 * GeneralSecurityException.
 */
package com.fenlefen.common.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.store.util.PassphraseTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Encryption keyed by the configuration passphrase: the passphrase check of a configuration
 * accepts the passphrase it was seeded with and refuses any other.
 */
public class PasswordCipherTest {

    @TempDir
    Path dir;

    @Test
    public void configurationPassphraseCheckRefusesOtherPassphrases() throws Exception {
        // The store's url is relative, so es.xml is resolved next to configs.xml in the same
        // temporary folder.
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='es' type='PrimaryStore' url='es.xml'/></configs>");
        Files.writeString(dir.resolve("es.xml"), "<entityStoreData><entityType name='ESConfiguration' extends='Entity'>"
                + "<field name='name' type='string' cardinality='1' key='true'/>"
                + "<field name='passphraseTest' type='string' cardinality='?'/></entityType>"
                + "<entity type='ESConfiguration'><fval name='name' value='Entity Store Configuration'/></entity>"
                + "</entityStoreData>");
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());

        assertTrue(PassphraseTest.validPassphrase(es, "first secret"));
        // Repeating the same passphrase must still pass, so the check stays stable after the first
        // call.
        assertTrue(PassphraseTest.validPassphrase(es, "first secret"));
        // Only the case of the last letter differs, so the comparison must be case-sensitive.
        assertFalse(PassphraseTest.validPassphrase(es, "first secreT"));
        assertFalse(PassphraseTest.validPassphrase(es, ""));
    }

    @Test
    public void changedOrForeignDataIsRefused() throws Exception {
        byte[] clear = "pa55".getBytes(StandardCharsets.UTF_8);
        byte[] data = new PasswordCipher("k").encrypt(clear);
        assertArrayEquals(clear, new PasswordCipher("k".toCharArray()).decrypt(data));
        // Flips the lowest bit of the final byte, so decryption has to detect a one-bit change in
        // the ciphertext.
        data[data.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> new PasswordCipher("k").decrypt(data));
        // The four plain bytes of "pa55" are not ciphertext at all and must also throw.
        assertThrows(GeneralSecurityException.class, () -> new PasswordCipher("k").decrypt(clear));
    }
}
