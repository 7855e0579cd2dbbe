package com.fenlefen.precipitate;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * A solution pack shipped as a .spar file: a jar holding the module classes and, in the entry
 * "store.xml", the pack's configuration in the entity store file format. Its ID is the file name
 * without ".spar".
 */
public class JarFileSolutionPack extends SolutionPack {
    private final String id;
    private final ClassLoader loader;

    public JarFileSolutionPack(File f, CircuitCache cache) throws EntityStoreException, IOException {
        super(null, null, cache);
        String n = f.getName();
        id = n.endsWith(".spar") ? n.substring(0, n.length() - 5) : n;
        String url = "test:inmemory:" + id;
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        try (JarFile jar = new JarFile(f)) {
            ZipEntry entry = jar.getEntry("store.xml");
            if (entry == null) {
                throw new EntityStoreException("solution pack " + f + " holds no store.xml");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                es.importData(in);
            }
        }
        store = es;
        loader = new URLClassLoader(new URL[] { f.toURI().toURL() }, SolutionPack.class.getClassLoader());
    }

    public String getID() {
        return id;
    }

    protected ClassLoader getClassLoader() {
        return loader;
    }
}
