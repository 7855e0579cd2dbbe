package com.fenlefen.es.impl;

/**
 * An entity store that lives in memory only ("test:inmemory:NAME" URLs): a sandbox filled by
 * import, gone on disconnect.
 */
public class MemoryEntityStore extends AbstractEntityStore {
    protected void persist() {
    }
}
