package com.fenlefen.precipitate;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.EntityStore;

/**
 * The solution pack of the process's own configuration, rebound to the new store on each
 * reconfiguration.
 */
public class ESSolutionPack extends SolutionPack {
    public static final String LOCAL_ID = "[local]-0-[local]";

    public ESSolutionPack(EntityStore store, PasswordCipher cipher, CircuitCache cache) {
        super(store, cipher, cache);
    }

    public synchronized void setStore(EntityStore store, PasswordCipher cipher, CircuitCache cache) {
        this.store = store;
        this.cipher = cipher;
        this.cache = cache;
        this.resources = null;
    }

    public String getID() {
        return LOCAL_ID;
    }
}
