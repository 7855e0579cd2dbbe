/*
 * Builds a file-backed Account store whose "secret" property goes through the secure processor,
 * then drives the AdminAsync background tasks one after another on it. Each start call answers 202
 * at once, and await polls isDone until that task ends. The order carries the test: a backup of
 * the filled store, a clear, a restore into the now empty store, and a second restore that fails
 * because data exists. It then reopens the same file under another passphrase, which leaves the
 * store in admin mode until a passphrase change runs.
 */
package com.fenlefen.kps.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.kps.Context;
import com.fenlefen.kps.Factory;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.ImplIds;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /kpsadmin tasks (backup, clear, restore, passphrase change) on a file store.
 */
public class AdminAsyncTest {

    @TempDir
    Path dir;

    /**
     * Each call builds a new Store over the same dir/data/accounts.json, so calls with different
     * passphrases see the same data; the passphrase reaches the secure processor through the
     * Context, and "id" is made the key.
     */
    private Store store(String passphrase) throws Exception {
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("id", "java.lang.String");
        props.put("secret", "java.lang.String");
        Type type = Factory.createType("Account", "", props);
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("key", "id");
        config.put("path", dir.resolve("data/accounts.json").toString());
        Map<String, Object> secure = new HashMap<String, Object>();
        secure.put("className", ImplIds.SECURE_PROCESSOR);
        secure.put("secureProperties", Arrays.asList("secret"));
        config.put("processor0", secure);
        return Factory.createStore(ImplIds.FILE_STORE, "accounts", "", type, config, new Context(passphrase));
    }

    /**
     * Polls every 20 ms and returns the first result that is not IS_DONE_PENDING, such as
     * TASK_COMPLETE or a result with status 500; isDone takes no task argument, so each call must
     * follow the start call it waits for.
     */
    private static TaskResult await() throws InterruptedException {
        TaskResult r;
        while ((r = AdminAsync.isDone()).equals(AdminAsync.IS_DONE_PENDING)) {
            Thread.sleep(20);
        }
        return r;
    }

    /**
     * The transaction is closed in finally, so a get that throws still releases it.
     */
    private static Map<String, Object> read(Store s, String id) throws Exception {
        Transaction t = s.beginTransaction();
        try {
            return t.get(id);
        } finally {
            t.close();
        }
    }

    @Test
    public void backupClearRestoreAndPassphraseChange() throws Exception {
        Store s = store("old");
        Transaction t = s.beginTransaction();
        for (String id : new String[] { "a", "b" }) {
            Map<String, Object> o = new HashMap<String, Object>();
            o.put("id", id);
            o.put("secret", "secret-" + id);
            t.create(o);
        }
        t.close();
        // The Schema is opened only after the objects are written, and its passphrase test is
        // handed to the backup below.
        Schema schema = new Schema(s);

        File backup = dir.resolve("backup1.json").toFile();
        assertEquals(202, AdminAsync.startBackup(s, backup, schema.getPassphraseTest()).getStatus());
        assertEquals(AdminAsync.TASK_COMPLETE, await());
        String backupText = Files.readString(backup.toPath());
        assertTrue(backupText.contains("\"a\""));
        // The id appears in the backup but the plain secret does not, so secure properties stay
        // encrypted in the backup file.
        assertFalse(backupText.contains("secret-a"));
        schema.close();

        assertEquals(202, AdminAsync.startClear(s).getStatus());
        assertEquals(AdminAsync.TASK_COMPLETE, await());
        assertTrue(s.isEmpty());

        assertEquals(202, AdminAsync.startRestore(backup, s, "", Boolean.FALSE).getStatus());
        assertEquals(AdminAsync.TASK_COMPLETE, await());
        // The restored secret reads back in plain text because the store still runs under the
        // passphrase it was written with.
        assertEquals("secret-b", read(s, "b").get("secret"));

        // restoring into a store that holds data fails, and isDone reports the failure
        AdminAsync.startRestore(backup, s, "", Boolean.FALSE);
        // The objects restored above are still there, so this restore ends with status 500 rather
        // than TASK_COMPLETE.
        assertEquals(500, await().getStatus());

        // the same data opened under a new passphrase: the schema check puts it in admin mode
        Store renewed = store("new");
        // The data was written under "old" but this Store was built with "new"; the check over the
        // list of stores is what switches it to admin mode.
        Schema.checkForChanges(Collections.singletonList(renewed));
        assertTrue(renewed.inAdminMode());
        Schema check = new Schema(renewed);
        assertFalse(check.validatePassphraseTest("wrong"));
        assertTrue(check.validatePassphraseTest("old"));
        check.close();

        File backup2 = dir.resolve("backup2.json").toFile();
        // Given the old passphrase and a second backup file, the task leaves admin mode, the
        // secret decrypts under the new passphrase, and the schema no longer reports a passphrase
        // change.
        assertEquals(202, AdminAsync.startPassphraseChange(backup2, "old", renewed).getStatus());
        assertEquals(AdminAsync.TASK_COMPLETE, await());
        assertFalse(renewed.inAdminMode());
        assertEquals("secret-a", read(renewed, "a").get("secret"));
        Schema after = new Schema(renewed);
        assertFalse(after.hasPassphraseChanged());
        after.close();
    }
}
