package com.fenlefen.circuit.format;

/**
 * Formats the value of a message property for display (event logs, traffic monitor).
 */
public interface MessagePropertiesFormatter {
    String displayFormat(Object value);
}
