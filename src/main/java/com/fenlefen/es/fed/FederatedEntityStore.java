package com.fenlefen.es.fed;

import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;
import com.fenlefen.es.impl.AbstractEntityStore;
import com.fenlefen.es.impl.EntityCodec;

import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An entity store made of the component stores that a descriptor (configs.xml) lists, named by
 * a "federated:file:///.../configs.xml" URL. Each component is a file of types and entities;
 * an entity may hang under an entity of another file. All of them form one tree; each entity
 * and type is written back to the file it came from, new entities to the file of their parent
 * (the first file for children of the root).
 */
public class FederatedEntityStore extends AbstractEntityStore {
    private final Map<String, File> files = new LinkedHashMap<String, File>();
    private StoreManager storeManager;

    /**
     * The descriptor file of a "federated:" URL.
     */
    public static File descriptorFile(String url) throws EntityStoreException {
        String u = url.startsWith("federated:") ? url.substring("federated:".length()) : url;
        try {
            if (!u.startsWith("file:")) {
                return new File(u);
            }
            URI uri = new URI(u.replace(" ", "%20"));
            return new File(uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new EntityStoreException("bad federated store URL " + url, e);
        }
    }

    public synchronized void connect(String url, Properties credentials) throws EntityStoreException {
        File descriptor = descriptorFile(url);
        storeManager = new StoreManager();
        try (InputStream in = new FileInputStream(descriptor)) {
            storeManager.load(in);
        } catch (IOException e) {
            throw new EntityStoreException("cannot read federated store " + descriptor, e);
        }
        types.clear();
        typeOrigins.clear();
        root = null;
        files.clear();
        super.connect(url, credentials);
        Map<String, Element> data = new LinkedHashMap<String, Element>();
        for (Store s : storeManager.getStores()) {
            File f = new File(s.getURL());
            if (!f.isAbsolute()) {
                f = new File(descriptor.getParentFile(), s.getURL());
            }
            files.put(s.id, f);
            try (InputStream in = new FileInputStream(f)) {
                data.put(s.id, codec.parse(in));
            } catch (IOException e) {
                throw new EntityStoreException("cannot read component store " + f, e);
            }
        }
        loadTypes(data);
        Map<String, List<EntityCodec.Item>> items = new LinkedHashMap<String, List<EntityCodec.Item>>();
        for (Map.Entry<String, Element> me : data.entrySet()) {
            items.put(me.getKey(), codec.readEntities(me.getValue(), new EntityCodec.Types() {
                public EntityType get(String name) throws EntityStoreException {
                    return getTypeForName(name);
                }
            }));
        }
        loadEntities(items);
    }

    public StoreManager getStoreManager() {
        return storeManager;
    }

    protected String originFor(Node parent) {
        return parent == root ? (files.isEmpty() ? null : files.keySet().iterator().next()) : parent.origin;
    }

    /**
     * Writes each component file back.
     */
    protected void persist() throws EntityStoreException {
        for (Map.Entry<String, File> me : files.entrySet()) {
            try (OutputStream out = new FileOutputStream(me.getValue())) {
                codec.write(out, typesOf(me.getKey()), itemsOf(me.getKey()));
            } catch (IOException e) {
                throw new EntityStoreException("cannot write component store " + me.getValue(), e);
            }
        }
    }
}
