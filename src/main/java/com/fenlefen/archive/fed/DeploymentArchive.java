package com.fenlefen.archive.fed;

import com.fenlefen.archive.Format;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A deployment archive (.fed): a whole configuration, its policy part and its environment part,
 * as deployed to a group.
 */
public class DeploymentArchive extends Archive {

    public DeploymentArchive() {
    }

    /**
     * An uploaded archive file.
     */
    public DeploymentArchive(InputStream in, String fileName) throws IOException {
        super(in, fileName);
    }

    /**
     * A deployed archive, extracted in the directory.
     */
    public DeploymentArchive(File dir) throws IOException {
        data = zip(readDir(dir));
    }

    /**
     * The policy archive with the environment archive's files in place of its own environment
     * files, under a new Id. Both parts keep their properties. The passphrase is the one their
     * encrypted fields are under; they are put together as they are.
     */
    public DeploymentArchive(PolicyArchive policy, EnvironmentArchive environment, String passphrase) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        Map<String, String> root = new TreeMap<String, String>();
        root.put("Id", UUID.randomUUID().toString());
        root.put("Name", policy.getRootProperties().getOrDefault("Name", ""));
        root.put("Format", Format.FED.toString());
        root.put("Timestamp", Long.toString(System.currentTimeMillis()));
        m.put(ROOT_MANIFEST, manifest(root));
        m.put(POLICY_MANIFEST, manifest(policy.getRootProperties()));
        m.put(ENVIRONMENT_MANIFEST, manifest(environment.getRootProperties()));
        for (Map<String, byte[]> part : java.util.Arrays.asList(policy.entries(), environment.entries())) {
            for (Map.Entry<String, byte[]> e : part.entrySet()) {
                if (!e.getKey().startsWith("META-INF/")) {
                    m.put(e.getKey(), e.getValue());
                }
            }
        }
        data = zip(m);
    }

    public String getFileExtension() {
        return ".fed";
    }
}
