package com.fenlefen.archive.fed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A policy archive (.pol): the configuration without its environment files.
 */
public class PolicyArchive extends Archive {

    public PolicyArchive() {
    }

    public PolicyArchive(InputStream in) throws IOException {
        super(in, null);
    }

    /**
     * A .pol file.
     */
    public PolicyArchive(File file) throws IOException {
        data = Files.readAllBytes(file.toPath());
    }

    /**
     * The policy part of the deployment archive extracted in the directory.
     */
    public PolicyArchive(File deploymentDir, boolean fromDeployment) throws IOException {
        data = part(deploymentDir, false, POLICY_MANIFEST);
    }

    public String getFileExtension() {
        return ".pol";
    }
}
