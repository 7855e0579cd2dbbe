package com.fenlefen.circuit.format;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The formatters of message properties by property name. A property without one of its own is
 * formatted as its text.
 */
public class MessagePropertiesFormatterRegistry {

    private static final Map<String, MessagePropertiesFormatter> formatters =
        new ConcurrentHashMap<String, MessagePropertiesFormatter>();

    private static final MessagePropertiesFormatter TEXT = new MessagePropertiesFormatter() {
        public String displayFormat(Object value) {
            return String.valueOf(value);
        }
    };

    private MessagePropertiesFormatterRegistry() {
    }

    public static void registerFormatter(String property, MessagePropertiesFormatter formatter) {
        formatters.put(property, formatter);
    }

    public static MessagePropertiesFormatter get(String property) {
        MessagePropertiesFormatter f = formatters.get(property);
        return (f != null) ? f : TEXT;
    }
}
