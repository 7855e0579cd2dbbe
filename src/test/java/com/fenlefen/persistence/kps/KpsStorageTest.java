/*
 * Maps Account objects to the shipped "accounts" KPS store, which KPSTest.load sets up in a temp
 * folder. It then runs one create, read, update, list and delete cycle through KpsStorage. The
 * class-level KpsObject names the store. Every field carries both StorageField and KpsField.
 */
package com.fenlefen.persistence.kps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.common.Pair;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.impl.KPSTest;
import com.fenlefen.persistence.annotations.StorageField;
import com.fenlefen.persistence.annotations.StorageObject;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Annotated objects stored in and found from the shipped "accounts" KPS store.
 */
public class KpsStorageTest {

    @StorageObject
    @KpsObject(defstore = "accounts")
    public static class Account {
        @StorageField @KpsField public String id;
        @StorageField @KpsField public String name;
        @StorageField @KpsField public String secret;
        @StorageField @KpsField public Integer age;
        @StorageField @KpsField public List<String> roles;
    }

    @TempDir
    Path dir;

    @Test
    public void storesFindsUpdatesAndDeletesAnnotatedObjects() throws Exception {
        KPSTest.load(dir, "");
        KpsStorage<Account> storage = new KpsStorage<Account>(Account.class);

        Account a = new Account();
        a.name = "bob";
        a.secret = "hidden";
        a.age = 30;
        a.roles = Arrays.asList("user");
        // create fills in a.id, a 36-character string, which the later reads use as the key.
        storage.create(a);
        assertEquals(36, a.id.length());

        Account read = new Account();
        storage.read(a.id, read);
        assertEquals("hidden", read.secret);
        assertEquals(Integer.valueOf(30), read.age);
        assertEquals(Arrays.asList("user"), read.roles);

        Account byName = new Account();
        // Finds the object by matching a field value rather than by its id.
        storage.read(byName, new Pair<String, Object>("name", "bob"));
        assertEquals(a.id, byName.id);

        read.age = 31;
        // Storing an empty secret makes the next read return null for it, not "".
        read.secret = "";
        storage.update(read);
        Account updated = new Account();
        storage.read(a.id, updated);
        assertEquals(Integer.valueOf(31), updated.age);
        assertNull(updated.secret);

        assertTrue(storage.exists("name", "bob"));
        int n = 0;
        // all yields exactly the one stored object, so the loaded store starts without accounts.
        for (Account x : storage.all()) {
            assertEquals("bob", x.name);
            n++;
        }
        assertEquals(1, n);

        storage.delete(a.id);
        assertFalse(storage.exists("name", "bob"));
        // Once deleted, a read by id throws ObjectNotFound instead of leaving the target empty.
        assertThrows(ObjectNotFound.class, () -> storage.read(a.id, new Account()));
    }
}
