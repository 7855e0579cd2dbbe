package com.fenlefen.circuit;

/**
 * A circuit built in code: its processors run in the given order while they pass; the first one
 * that fails ends the circuit with false.
 */
public class SyntheticCircuit extends Circuit {

    public static final FilterContainerImpl[] EMPTY_CONTAINER_ARRAY = new FilterContainerImpl[0];

    public SyntheticCircuit(String name, FilterContainerImpl[] containers) {
        super(name, null);
        for (int i = 0; i < containers.length; i++) {
            if (i + 1 < containers.length)
                containers[i].successNode = containers[i + 1];
        }
        if (containers.length > 0)
            start = containers[0];
    }
}
