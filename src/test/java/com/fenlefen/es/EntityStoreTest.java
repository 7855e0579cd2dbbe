/*
 * Each test writes a two-file federated store: configs.xml names two PrimaryStore files. one.xml
 * holds the types and the entities g, a and b, and two.xml holds item c under g. open connects
 * through the federated URL. Called again with null contents, it reopens the same files, which is
 * how tests check what was saved. The tests cover type defaults, references, keys and clashes,
 * where changes are written, rollback, and export and import.
 */
package com.fenlefen.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.es.xes.PortableESPK;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The federated file store: keys, references, component files, transactions.
 */
public class EntityStoreTest {
    /**
     * Item has a key name, a size defaulting to 7, many-valued tags and an optional reference to
     * another Item; a refers to b.
     */
    static final String TYPES = "<entityStoreData>"
            + "<entityType name='Group' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/></entityType>"
            + "<entityType name='Item' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
            + "<field name='size' type='integer' cardinality='1' default='7'/>"
            + "<field name='tags' type='string' cardinality='*'/>"
            + "<field name='other' type='@Item' cardinality='?'/></entityType>"
            + "<entity type='Group'><fval name='name' value='g'/>"
            + "<entity type='Item'><fval name='name' value='a'/><fval name='other' value='/[Group]name=g/[Item]name=b'/></entity>"
            + "<entity type='Item'><fval name='name' value='b'/><fval name='tags'><value>x</value><value>y</value></fval></entity>"
            + "</entity></entityStoreData>";
    /**
     * Item c is defined in the second file but names its parent g, which the first file defines.
     */
    static final String AREA = "<entityStoreData>"
            + "<entity type='Item' parent='/[Group]name=g'><fval name='name' value='c'/></entity></entityStoreData>";

    @TempDir
    Path dir;

    static EntityStore open(Path dir, String first, String second) throws Exception {
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='one' type='PrimaryStore' url='one.xml'/>"
                + "<store id='two' type='PrimaryStore' url='two.xml'/></configs>");
        // With null contents the files are left as they are, so a reopen reads back what an
        // earlier store saved.
        if (first != null) {
            Files.writeString(dir.resolve("one.xml"), first);
            Files.writeString(dir.resolve("two.xml"), second);
        }
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    @Test
    public void loadsEntitiesAcrossFilesWithTypeDefaultsAndReferences() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        ShorthandKeyFinder f = new ShorthandKeyFinder(es);
        Entity a = f.getEntity("/[Group]name=g/[Item]name=a");
        // a sets no size, so 7 comes from the type's default.
        assertEquals(7, a.getIntegerValue("size"));
        Entity b = es.getEntity(a.getReferenceValue("other"));
        assertEquals(Arrays.asList("x", "y"), b.getStringValues("tags"));
        // ** matches below g at any depth, finding a, b and c, with c coming from the other file.
        assertEquals(3, f.getEntities("/[Group]**/[Item]").size());
        // Only a refers to b, so it is the single referrer.
        assertEquals(Arrays.asList(a.getPK()), es.findReferringEntities(b.getPK()));
        // b leaves its optional reference unset, which gives the null key; a field that does not
        // exist gives null instead.
        assertEquals(EntityStore.ES_NULL_PK, b.getReferenceValue("other"));
        assertNull(b.getReferenceValue("nosuchfield"));
    }

    @Test
    public void keysDecodeFromTextAndShorthandAndClashesAreRefused() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        ESPK c = es.decodePK("<key type='Group'><id field='name' value='g'/><key type='Item'><id field='name' value='c'/></key></key>");
        // The XML key and the shorthand path name the same entity and decode to equal keys.
        assertEquals(c, es.decodePK("/[Group]name=g/[Item]name=c"));
        assertEquals("c", es.getEntity(c).getStringValue("name"));
        // The text -1 decodes to the null key.
        assertEquals(EntityStore.ES_NULL_PK, es.decodePK("-1"));

        Entity dup = new Entity(es.getTypeForName("Item"));
        dup.setStringField("name", "c");
        // A second Item named c under the same parent clashes with the key of the existing c.
        assertThrows(DuplicateKeysException.class, () -> es.addEntity(es.getEntity(c).getParentPK(), dup));
        assertThrows(EntityStoreException.class, () -> dup.setStringField("nosuchfield", "v"));
        assertThrows(UnknownTypeException.class, () -> es.getTypeForName("Nothing"));
    }

    @Test
    public void changesAreWrittenToTheFileTheyCameFromAndRenamesMoveChildren() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        ShorthandKeyFinder f = new ShorthandKeyFinder(es);
        Entity c = f.getEntity("/[Group]name=g/[Item]name=c");
        c.setIntegerField("size", 3);
        es.updateEntity(c);
        Entity g = f.getEntity("/[Group]name=g");
        // Renaming g changes the key path of every child of g, including c from two.xml.
        g.setStringField("name", "h");
        es.updateEntity(g);
        Entity d = new Entity(es.getTypeForName("Group"));
        d.setStringField("name", "d");
        es.addEntity(es.getRootPK(), d);

        // The size change is written to two.xml, the file c came from.
        assertTrue(Files.readString(dir.resolve("two.xml")).contains("size"));
        EntityStore again = open(dir, null, null);
        ShorthandKeyFinder f2 = new ShorthandKeyFinder(again);
        // After the reopen, c and all three items are found under the new name h.
        assertEquals(3, f2.getEntity("/[Group]name=h/[Item]name=c").getIntegerValue("size"));
        assertEquals(3, f2.getEntities("/[Group]name=h/[Item]").size());
        assertEquals("d", f2.getEntity("/[Group]name=d").getStringValue("name"));
        // The new root group d is saved to one.xml, with its name in double quotes.
        assertTrue(Files.readString(dir.resolve("one.xml")).contains("\"d\""));
    }

    @Test
    public void aConstantATypeRedefinesIsWrittenBack() throws Exception {
        EntityStore es = open(dir, TYPES.replace("</entityStoreData>", "<entityType name='Base' extends='Entity'><constant name='class' value='a'/></entityType>"
                + "<entityType name='Sub' extends='Base'><constant name='class' value='b'/></entityType></entityStoreData>"), AREA);
        // The update of g causes the files to be written. After the reopen, Sub must still report
        // its own b rather than the a it would get from Base.
        es.updateEntity(es.getEntity(es.decodePK("/[Group]name=g")));
        assertEquals("b", open(dir, null, null).getTypeForName("Sub").getConstantValues("class")[0].getData());
    }

    @Test
    public void rollbackRestoresTheTreeAndDeleteRemovesTheBranch() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        ESPK g = es.decodePK("/[Group]name=g");
        es.startTransaction();
        // Inside the transaction the delete hides g at once, and rollback brings back g with its
        // three children.
        es.deleteEntity(g);
        assertThrows(EntityStoreException.class, () -> es.getEntity(g));
        es.rollback();
        assertEquals(3, es.listChildren(g, null).size());
        // Outside a transaction the delete is saved; g was the root's only child, so the reopened
        // root is empty.
        es.deleteEntity(g);
        assertEquals(0, open(dir, null, null).listChildren(es.getRootPK(), null).size());
    }

    @Test
    public void anEntityUnderAnEntityOfAnotherFileIsWrittenBack() throws Exception {
        EntityStore es = open(dir, TYPES.replace("</entityStoreData>", "<entity type='Item' parent='/[Group]name=g/[Item]name=c'>"
                + "<fval name='name' value='e'/></entity></entityStoreData>"), AREA);
        // e is defined in one.xml under c, which comes from two.xml. After a save and a reopen it
        // must still be found at its full path.
        es.updateEntity(es.getEntity(es.decodePK("/[Group]name=g")));
        assertEquals("e", open(dir, null, null).getEntity(es.decodePK("/[Group]name=g/[Item]name=c/[Item]name=e")).getStringValue("name"));
    }

    @Test
    public void rollbackOfARenameRestoresTheKeysOfTheChildren() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        ESPK a = es.decodePK("/[Group]name=g/[Item]name=a");
        es.startTransaction();
        Entity g = es.getEntity(es.decodePK("/[Group]name=g"));
        g.setStringField("name", "h");
        es.updateEntity(g);
        // Rolling back the rename must give a its old key under g, not one under h.
        es.rollback();
        assertEquals(a, es.getEntity(a).getPK());
    }

    @Test
    public void exportedBranchImportsIntoAnotherStore() throws Exception {
        EntityStore es = open(dir, TYPES, AREA);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        es.exportContents(out, Arrays.asList(es.getRootPK()), 0);
        EntityStore mem = EntityStoreFactory.getInstance().getEntityStoreForURL("test:inmemory:x");
        mem.connect("test:inmemory:x", new Properties());
        mem.importData(new java.io.ByteArrayInputStream(out.toByteArray()));
        // The same portable key finds a in both stores, and its reference must match in the copy.
        PortableESPK a = PortableESPK.toPortableKey(es, es.decodePK("/[Group]name=g/[Item]name=a"));
        assertEquals(es.getEntity(a).getReferenceValue("other"), mem.getEntity(a).getReferenceValue("other"));
        // g and its three items make four.
        assertEquals(4, new ShorthandKeyFinder(mem).getEntities("/[Group]**").size());

        Path other = dir.resolve("other");
        Files.createDirectories(other);
        // A second federated store with empty files. After the import and a reopen, a's size is
        // read back as the type default 7.
        EntityStore empty = open(other, "<entityStoreData/>", "<entityStoreData/>");
        empty.importData(new java.io.ByteArrayInputStream(out.toByteArray()));
        assertEquals(7, open(other, null, null).getEntity(a).getIntegerValue("size"));
    }
}
