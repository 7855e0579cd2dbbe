package com.fenlefen.config;

/**
 * A policy (circuit) of a configuration, as handed out by {@link ConfigContext#getCircuit}.
 */
public interface Circuit {
    String getName();
}
