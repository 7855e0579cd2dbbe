/*
 * Tests one field of a sub-event map against a configured operator and string value. The stored
 * value is parsed or compared according to the runtime type of the field found in the map.
 */
package com.fenlefen.metrics.eventlog.events;

import java.util.Map;

public class EventFieldCondition {
    private String name;
    private String operator;
    private String value;

    public EventFieldCondition(String name, String operator, String value) {
        this.name = name;
        this.operator = operator;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }

    public boolean satisfy(Map<String, Object> map) {
        // A missing field or a null value always fails the condition.
        if (map.get(name) == null) {
            return false;
        }

        Object eventValue = map.get(name);

        return compare(eventValue);
    }

    private boolean compare(Object eventValue) {
        if (eventValue instanceof String) {
            return compare((String) eventValue);
        } else if (eventValue instanceof Integer) {
            return compare((Integer) eventValue);
        } else if (eventValue instanceof Boolean) {
            return compare((Boolean) eventValue);
        }

        // Values that are not String, Integer or Boolean, such as Long or Double, pass every
        // condition.
        return true;
    }

    private boolean compare(Boolean eventValue) {
        // The configured value counts as true only when it is "true" in any letter case, so any
        // other text compares as false. Only "==" and "!=" are supported, and any other operator
        // fails.
        boolean toCompareValue = new Boolean(value);
        switch (operator) {
        case "==":
            return eventValue == toCompareValue;
        case "!=":
            return eventValue != toCompareValue;
        }

        return false;
    }

    private boolean compare(Integer eventValue) {
        // The configured value must parse as an int, or a NumberFormatException is thrown. Both
        // sides are compared as primitive ints, and an unsupported operator fails.
        int toCompareValue = new Integer(value);
        switch (operator) {
        case "<":
            return eventValue < toCompareValue;
        case "<=":
            return eventValue <= toCompareValue;
        case ">":
            return eventValue > toCompareValue;
        case ">=":
            return eventValue >= toCompareValue;
        case "==":
            return eventValue == toCompareValue;
        }

        return false;
    }

    private boolean compare(String eventValue) {
        // These string operators are case-sensitive, and an unrecognised operator fails.
        switch (operator) {
        case "equals":
            return eventValue.equals(value);
        case "!equals":
            return !eventValue.equals(value);
        case "contains":
            return eventValue.contains(value);
        case "startsWith":
            return eventValue.startsWith(value);
        case "endsWith":
            return eventValue.endsWith(value);
        }

        return false;
    }
}
