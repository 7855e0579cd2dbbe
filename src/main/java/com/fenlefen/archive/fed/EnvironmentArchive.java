package com.fenlefen.archive.fed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An environment archive (.env): the environment files of a configuration (the stores that
 * configs.xml lists as EnvSettingsStore).
 */
public class EnvironmentArchive extends Archive {

    public EnvironmentArchive() {
    }

    public EnvironmentArchive(InputStream in) throws IOException {
        super(in, null);
    }

    /**
     * The environment part of the deployment archive extracted in the directory.
     */
    public EnvironmentArchive(File deploymentDir, boolean fromDeployment) throws IOException {
        data = part(deploymentDir, true, ENVIRONMENT_MANIFEST);
    }

    public String getFileExtension() {
        return ".env";
    }
}
