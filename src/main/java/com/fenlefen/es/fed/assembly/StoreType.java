package com.fenlefen.es.fed.assembly;

/**
 * The kind of a component store of a federated store, such as "EnvSettingsStore".
 */
public class StoreType {
    public final String typeName;

    public StoreType(String typeName) {
        this.typeName = typeName;
    }
}
