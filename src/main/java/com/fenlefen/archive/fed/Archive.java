package com.fenlefen.archive.fed;

import com.fenlefen.archive.manifest.ManifestCreator;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.fed.assembly.Store;
import com.fenlefen.es.fed.assembly.StoreManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A configuration archive: a zip of configuration files (configs.xml and the component files it
 * lists) with its properties in manifests: META-INF/MANIFEST.MF (its own: Id, Name, Format,
 * Timestamp, ...), and in a deployment archive META-INF/MANIFEST-POLICY.MF and
 * META-INF/MANIFEST-ENVIRONMENT.MF for its policy and environment parts. In JSON an archive is
 * its id and its bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Archive {
    public static final String ROOT_MANIFEST = "META-INF/MANIFEST.MF";
    public static final String POLICY_MANIFEST = "META-INF/MANIFEST-POLICY.MF";
    public static final String ENVIRONMENT_MANIFEST = "META-INF/MANIFEST-ENVIRONMENT.MF";
    public static final String CONFIGS = "configs.xml";
    static final String[] DEFAULT_PROPERTIES = { "Name", "Description", "Version", "VersionComment" };

    protected byte[] data;

    protected Archive() {
    }

    /**
     * The archive in a stream; one without an Id gets a new one.
     */
    protected Archive(InputStream in, String name) throws IOException {
        data = in.readAllBytes();
        Map<String, String> root = getRootProperties();
        if (root.get("Id") == null) {
            root.put("Id", UUID.randomUUID().toString());
            root.put("Name", name == null ? "" : name);
            root.put("Format", com.fenlefen.archive.Format.FED.toString());
            root.put("Timestamp", Long.toString(System.currentTimeMillis()));
            Map<String, byte[]> e = entries();
            e.put(ROOT_MANIFEST, manifest(root));
            data = zip(e);
        }
    }

    public String getId() {
        return getRootProperties().get("Id");
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @JsonIgnore
    public abstract String getFileExtension();

    @JsonIgnore
    public Map<String, String> getRootProperties() {
        return properties(ROOT_MANIFEST);
    }

    @JsonIgnore
    public Map<String, String> getPolicyProperties() {
        return properties(POLICY_MANIFEST);
    }

    @JsonIgnore
    public Map<String, String> getEnvironmentProperties() {
        return properties(ENVIRONMENT_MANIFEST);
    }

    /**
     * The main attributes of a manifest of the archive; empty when it has none.
     */
    protected Map<String, String> properties(String manifestName) {
        Map<String, String> m = new TreeMap<String, String>();
        try {
            byte[] b = entries().get(manifestName);
            if (b != null) {
                for (Map.Entry<Object, Object> a : new Manifest(new ByteArrayInputStream(b)).getMainAttributes().entrySet()) {
                    if (!a.getKey().equals(Attributes.Name.MANIFEST_VERSION)) {
                        m.put(a.getKey().toString(), a.getValue().toString());
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("unreadable archive", e);
        }
        return m;
    }

    /**
     * The entries of the archive by name, in order.
     */
    protected Map<String, byte[]> entries() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
                if (!e.isDirectory()) {
                    m.put(e.getName(), z.readAllBytes());
                }
            }
        }
        return m;
    }

    protected static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    protected static byte[] manifest(Map<String, String> properties) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ManifestCreator.createNewManifest(properties).write(out);
        return out.toByteArray();
    }

    /**
     * The files below a directory, by their path relative to it.
     */
    protected static Map<String, byte[]> readDir(File dir) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        readDir(dir, "", m);
        return m;
    }

    private static void readDir(File dir, String prefix, Map<String, byte[]> m) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no archive directory " + dir);
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                readDir(f, prefix + f.getName() + "/", m);
            } else {
                m.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * The configuration files of the environment part: those that configs.xml lists as an
     * EnvSettingsStore.
     */
    protected static Collection<String> environmentFiles(Map<String, byte[]> entries) throws IOException {
        Collection<String> names = new java.util.ArrayList<String>();
        byte[] configs = entries.get(CONFIGS);
        if (configs != null) {
            StoreManager sm = new StoreManager();
            sm.load(new ByteArrayInputStream(configs));
            for (Store s : sm.getStores()) {
                if (s.type.typeName.equals("EnvSettingsStore")) {
                    names.add(s.getURL());
                }
            }
        }
        return names;
    }

    /**
     * The files of one part of an extracted deployment archive (environment or policy) with that
     * part's manifest as the main one.
     */
    protected static byte[] part(File deploymentDir, boolean environment, String partManifest) throws IOException {
        Map<String, byte[]> all = readDir(deploymentDir);
        Collection<String> envFiles = environmentFiles(all);
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        byte[] props = all.get(partManifest);
        m.put(ROOT_MANIFEST, props != null ? props : manifest(new TreeMap<String, String>()));
        for (Map.Entry<String, byte[]> e : all.entrySet()) {
            if (!e.getKey().startsWith("META-INF/") && envFiles.contains(e.getKey()) == environment) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return zip(m);
    }

    /**
     * Writes every entry of the archive below the directory.
     */
    public void extractContentToDir(File dir) throws IOException {
        // The callers pass a group's conf folder; each archive lives in its own folder <Id> there.
        File archiveDir = new File(dir, getId());
        for (Map.Entry<String, byte[]> e : entries().entrySet()) {
            File f = new File(archiveDir, e.getKey());
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(e.getValue());
            }
        }
    }

    /**
     * Writes the archive as the file &lt;Id&gt;&lt;extension&gt; in the directory.
     */
    public void writeToArchiveFile(File dir) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, getId() + getFileExtension()).toPath(), data);
    }

    /**
     * The configuration of the archive, extracted to a new temporary directory and connected.
     */
    @JsonIgnore
    public EntityStore getEntityStore() throws IOException, EntityStoreException {
        File dir = Files.createTempDirectory("archive").toFile();
        extractContentToDir(dir);
        String url = "federated:file:///" + new File(new File(dir, getId()), CONFIGS).getAbsolutePath();
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());
        return es;
    }

    /**
     * The properties every archive part has (Name, Description, Version, VersionComment), empty.
     */
    public static Map<String, String> getEmptyDefaultProperties() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (String p : DEFAULT_PROPERTIES) {
            m.put(p, "");
        }
        return m;
    }

    /**
     * The properties made with the archive (Id, Timestamp), which an update keeps as they are.
     */
    public static Collection<String> getReadOnlyProperties() {
        return Arrays.asList("Id", "Timestamp");
    }
}
