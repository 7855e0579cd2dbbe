/*
 * A mutable list holding the array's keys in array order, copied at construction.
 */
package com.fenlefen.es.util;

import com.fenlefen.es.ESPK;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of keys.
 */
public class ESPKCollection extends ArrayList<ESPK> {
    private static final long serialVersionUID = 1L;

    public ESPKCollection(ESPK[] keys) {
        super(Arrays.asList(keys));
    }
}
