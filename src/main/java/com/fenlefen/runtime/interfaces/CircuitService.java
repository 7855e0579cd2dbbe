package com.fenlefen.runtime.interfaces;

/**
 * Access to the policy engine, registered as a core service.
 */
public interface CircuitService {
}
