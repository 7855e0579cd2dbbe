package com.fenlefen.es.fed.assembly;

/**
 * One component store of a federated store: an entity store file, named by a URL relative to
 * the federated store's descriptor.
 */
public class Store {
    public final StoreType type;
    public final String name;
    public final String id;
    public final String description;
    private final String url;

    public Store(StoreType type, String name, String id, String description, String url) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.description = description;
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
