package com.fenlefen.es;

/**
 * Told when a watched entity changes.
 */
public interface ESChangeListener {
}
