package com.fenlefen.el;

/**
 * Encodes each value a selector substitutes into its text.
 */
public interface StringEncoder {
    String encode(String s);
}
