/*
 * Checks that ESSolutionPack loads each module entity of a federated entity store by instantiating
 * the class named in its type's class constant, lets the module read its child entities, and
 * clears the module's static state on unload. The test writes a one-store configs.xml and its data
 * file to a temporary folder, connects the store, and loads the pack. It then reads results
 * through the JavaInterfaceProviders and ElementSpecifiers singletons, unloads, and reads again.
 */
package com.fenlefen.precipitate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenlefen.common.crypto.CryptoConstants;
import com.fenlefen.common.xml.ElementSpecifier;
import com.fenlefen.dwe.ElementSpecifiers;
import com.fenlefen.dwe.JavaInterfaceProviders;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Modules listed in a configuration are made from their type's class, configured from their
 * entity and unloaded; one that cannot be made does not stop the others.
 */
public class SolutionPackTest {
    @TempDir
    Path dir;

    @Test
    public void configurationModulesLoadConfigureAndUnload() throws Exception {
        Files.writeString(dir.resolve("configs.xml"), "<configs><store id='one' type='PrimaryStore' url='one.xml'/></configs>");
        // LoadableModule is abstract, so only its three concrete subtypes can have entities.
        // Broken names a class that cannot be loaded, which lets the test show the other two
        // modules still load. Each module entity holds its configuration as nested child entities.
        Files.writeString(dir.resolve("one.xml"), "<entityStoreData>"
                + "<entityType name='LoadableModule' extends='Entity' abstract='true'/>"
                + "<entityType name='Broken' extends='LoadableModule'><constant name='class' value='com.example.NoSuchModule'/>"
                + "<field name='name' type='string' cardinality='1' key='true'/></entityType>"
                + "<entityType name='JavaInterfaceProviders' extends='LoadableModule'><constant name='class' value='com.fenlefen.dwe.JavaInterfaceProviders'/>"
                + "<field name='name' type='string' cardinality='1' key='true'/></entityType>"
                + "<entityType name='JavaInterfaceProvider' extends='Entity'><field name='class' type='string' cardinality='1' key='true'/></entityType>"
                + "<entityType name='ElementSpecifiers' extends='LoadableModule'><constant name='class' value='com.fenlefen.dwe.ElementSpecifiers'/>"
                + "<field name='name' type='string' cardinality='1' key='true'/></entityType>"
                + "<entityType name='ElementSpecifier' extends='Entity'><field name='name' type='string' cardinality='1' key='true'/>"
                + "<field name='namespace' type='string' cardinality='1'/><field name='index' type='integer' cardinality='1' default='0'/>"
                + "<field name='encryptNodeType' type='string' cardinality='?'/></entityType>"
                + "<entity type='Broken'><fval name='name' value='b'/></entity>"
                + "<entity type='JavaInterfaceProviders'><fval name='name' value='p'/>"
                + "<entity type='JavaInterfaceProvider'><fval name='class' value='java.util.ArrayList'/></entity></entity>"
                + "<entity type='ElementSpecifiers'><fval name='name' value='s'/>"
                + "<entity type='ElementSpecifier'><fval name='name' value='Body'/><fval name='namespace' value='urn:x'/></entity></entity>"
                + "</entityStoreData>");
        // The federated: prefix makes the factory return a store that reads the configs.xml list
        // and resolves each store url relative to that file.
        String url = "federated:file:///" + dir.resolve("configs.xml");
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());

        ESSolutionPack pack = new ESSolutionPack(es, null, null);
        // Module loading fills process-wide singletons, so the assertions below read state that
        // any later test in the same JVM also sees.
        pack.loadModules(null, true);
        // The one JavaInterfaceProvider child, java.util.ArrayList, is returned when asked for the
        // List interface it implements.
        assertEquals(ArrayList.class, JavaInterfaceProviders.getInstance().findProvider(List.class));
        List<ElementSpecifier> specs = new ArrayList<ElementSpecifier>();
        ElementSpecifiers.getSpecifiers().forEach(specs::add);
        // The specifier sets no index and no encryptNodeType, so the expected value carries the
        // field default 0 and the element node type. The list must have exactly one entry.
        assertEquals(Collections.singletonList(new ElementSpecifier("urn:x", "Body", 0, CryptoConstants.EncryptNodeType.element)), specs);

        pack.unloadModules();
        // After unload the specifier registry is gone, and getSpecifiers fails with a
        // NullPointerException instead of returning an empty sequence.
        assertThrows(NullPointerException.class, ElementSpecifiers::getSpecifiers);
    }
}
