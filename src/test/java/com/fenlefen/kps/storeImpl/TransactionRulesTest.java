/*
 * Tests transaction and processor rules on a memory store with a User type keyed by id and with
 * email as a read key. The config lists three processors under processor0 to processor2: a UUID
 * generator for id, a timestamp generator for created and a secure processor for password. The
 * tests check generated and converted values on create, the ObjectExists and
 * IllegalArgumentException cases for create and update, secure-mode reads that return the stored
 * password as cipher text, and an admin-mode store that refuses a plain transaction.
 */
package com.fenlefen.kps.storeImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.ObjectExists;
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
 * Rules of AbstractTransaction and the object processors, on the memory store.
 */
public class TransactionRulesTest {

    /**
     * Each call builds a new store from the same type and config. Only the passphrase, placed in
     * the Context, comes from the caller.
     */
    private static Store store(String passphrase) throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "java.lang.String");
        props.put("email", "java.lang.String");
        props.put("password", "java.lang.String");
        props.put("created", "java.lang.Long");
        props.put("logins", "java.lang.Integer");
        Type type = Factory.createType("User", "a user", props);
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("key", "id");
        // Because email is a read key, the tests below expect a second user with the same email to
        // be rejected with ObjectExists, and expect a KeyQuery on email to find its user.
        config.put("readKey", Arrays.asList("email"));
        config.put("processor0", processor(ImplIds.UUID_GENERATOR, "keyField", "id"));
        config.put("processor1", processor("com.fenlefen.kps.processorImpl.TimestampGenerator", "timestampField", "created"));
        config.put("processor2", processor(ImplIds.SECURE_PROCESSOR, "secureProperties", Arrays.asList("password")));
        return Factory.createStore("com.fenlefen.kps.storeImpl.MemoryStore", "users", "users", type, config, new Context(passphrase));
    }

    /**
     * Each processor entry is a map with the className and one setting, whose value is a field
     * name or a list of field names.
     */
    private static Map<String, Object> processor(String className, String key, Object value) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("className", className);
        p.put(key, value);
        return p;
    }

    private static Map<String, Object> user(String email, String password) {
        Map<String, Object> o = new HashMap<String, Object>();
        o.put("email", email);
        o.put("password", password);
        // logins is given as the String "3" although the type declares Integer. The create test
        // expects Integer 3 back.
        o.put("logins", "3");
        return o;
    }

    @Test
    public void createGeneratesKeysConvertsTypesAndKeepsKeysUnique() throws Exception {
        Store s = store("pp");
        Transaction t = s.beginTransaction();
        Map<String, Object> a = t.create(user("a@x", "pa"));
        // 36 is the length of a UUID string in canonical form: 32 hex digits plus 4 hyphens.
        assertEquals(36, ((String) a.get("id")).length());
        assertTrue(a.get("created") instanceof Long);
        assertEquals(Integer.valueOf(3), a.get("logins"));
        // Even with the password marked secure, create returns the plain text that was passed in.
        assertEquals("pa", a.get("password"));

        Map<String, Object> again = user("b@x", "pb");
        // The generated id of a is reused, so this create must clash on the key.
        again.put("id", a.get("id"));
        assertThrows(ObjectExists.class, () -> t.create(again));
        // The id is freshly generated, but the email a@x is already taken, so this create must
        // clash on the read key.
        assertThrows(ObjectExists.class, () -> t.create(user("a@x", "pc")));
        // An empty email is rejected with IllegalArgumentException rather than stored.
        assertThrows(IllegalArgumentException.class, () -> t.create(user("", "pc")));

        Map<String, Object> b = t.create(user("b@x", "pb"));
        // The update carries only b's id and a new email. Moving b to a's email must clash on the
        // read key.
        Map<String, Object> clash = new HashMap<String, Object>();
        clash.put("id", b.get("id"));
        clash.put("email", "a@x");
        assertThrows(ObjectExists.class, () -> t.update(clash));

        Map<String, Object> unknown = user("c@x", "pc");
        // nickname is not a property of the type, so the create is rejected.
        unknown.put("nickname", "c");
        assertThrows(IllegalArgumentException.class, () -> t.create(unknown));
        // b is still found under b@x, so the refused update left its email unchanged.
        assertEquals(b.get("id"), t.get(new KeyQuery("email", "b@x")).get("id"));
    }

    @Test
    public void secureModeReadsCipherTextAndKeepsItOnUnchangedUpdate() throws Exception {
        Store s = store("pp");
        Transaction t = s.beginTransaction();
        Object id = t.create(user("a@x", "pa")).get("id");

        // A second transaction on the same store reads the object that t created, and t was never
        // closed.
        Transaction secure = s.beginTransaction();
        secure.setSecureMode();
        Map<String, Object> read = secure.get(id);
        String cipherText = (String) read.get("password");
        // In secure mode the secure property is returned as stored cipher text, not as "pa".
        assertNotEquals("pa", cipherText);
        read.put("logins", 4);
        // Only logins changes here, while password still holds the cipher text that was read. A
        // later plain read must still give "pa", so this update must keep the stored password as
        // it is and must not encrypt the cipher text again as a new password.
        secure.update(read);

        Map<String, Object> plain = s.beginTransaction().get(id);
        assertEquals("pa", plain.get("password"));
        assertEquals(Integer.valueOf(4), plain.get("logins"));
    }

    @Test
    public void adminModeStoreServesOnlyAdminTransactions() throws Exception {
        Store s = store("pp");
        Object id = s.beginTransaction().create(user("a@x", "pa")).get("id");
        // After admin mode is switched on for the store, the plain transaction below is expected
        // to throw IllegalStateException, either when it begins or when it creates.
        s.setAdminMode(true);
        assertThrows(IllegalStateException.class, () -> s.beginTransaction().create(user("b@x", "pb")));
        Transaction admin = s.beginTransaction();
        // A transaction marked as admin still works on the admin-mode store, and it reads the
        // password as plain text.
        admin.setAdminMode();
        assertEquals("pa", admin.get(id).get("password"));
    }
}
