package com.fenlefen.archive.manifest;

import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Makes the manifests that carry an archive's properties.
 */
public class ManifestCreator {

    /**
     * A manifest whose main attributes are the given properties.
     */
    public static Manifest createNewManifest(Map<String, String> properties) {
        Manifest m = new Manifest();
        Attributes a = m.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (!e.getKey().equals(Attributes.Name.MANIFEST_VERSION.toString()) && e.getValue() != null) {
                a.putValue(e.getKey(), e.getValue());
            }
        }
        return m;
    }
}
