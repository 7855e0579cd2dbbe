package com.fenlefen.precipitate;

import com.fenlefen.circuit.CircuitCache;

/**
 * Makes the circuit cache of each solution pack.
 */
public interface CacheFactory {
    CircuitCache getNewCache();
}
