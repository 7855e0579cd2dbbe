package com.fenlefen.circuit;

import com.fenlefen.runtime.interfaces.CircuitService;

/**
 * The policy engine as a core service of the process.
 */
public class CircuitServiceImpl implements CircuitService {
}
