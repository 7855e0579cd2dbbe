package com.fenlefen.circuit;

import com.fenlefen.common.util.BooleanUtil;

/**
 * The older home of the boolean conversion of message values; see BooleanUtil.
 */
public class Util {

    private Util() {
    }

    public static boolean toBoolean(Object value) {
        return BooleanUtil.toBoolean(value);
    }
}
