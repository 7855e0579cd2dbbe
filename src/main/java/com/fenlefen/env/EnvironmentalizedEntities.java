package com.fenlefen.env;

import java.util.Map;
import java.util.TreeMap;

/**
 * The entities of a configuration whose fields take their values from the environment: for
 * each entity (by shorthand key) its fields and the ${env.*} or ${system.*} expressions they hold.
 */
public class EnvironmentalizedEntities {
    private Map<String, Map<String, String>> entities = new TreeMap<String, Map<String, String>>();

    public Map<String, Map<String, String>> getEntities() {
        return entities;
    }

    public void setEntities(Map<String, Map<String, String>> entities) {
        this.entities = entities;
    }
}
