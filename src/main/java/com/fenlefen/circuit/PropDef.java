package com.fenlefen.circuit;

/**
 * A message property that a bound circuit requires or generates.
 */
public class PropDef {

    private final String name;

    public PropDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
