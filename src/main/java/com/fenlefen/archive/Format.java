package com.fenlefen.archive;

/**
 * The form of a deployment archive's configuration: FED, the federated entity store files
 * (configs.xml and its component files); TAR_GZ, a YAML configuration directory.
 */
public enum Format {
    FED, TAR_GZ
}
