package com.fenlefen.circuit.attribute;

/**
 * Compares a value with an expected value in one of the ways of
 * CompareAttributeProcessor.MatchType.
 */
public class Compare {

    /**
     * @return whether value compares with expected as the type says; a null value matches only
     *         IS_NOT and DOES_NOT_CONTAIN
     */
    protected boolean evaluate(String value, String expected, CompareAttributeProcessor.MatchType type) {
        if (value == null)
            return type == CompareAttributeProcessor.MatchType.IS_NOT
                || type == CompareAttributeProcessor.MatchType.DOES_NOT_CONTAIN;
        switch (type) {
            case IS:
                return value.equals(expected);
            case IS_NOT:
                return !value.equals(expected);
            case CONTAINS:
                return value.contains(expected);
            case DOES_NOT_CONTAIN:
                return !value.contains(expected);
            case STARTS_WITH:
                return value.startsWith(expected);
            case ENDS_WITH:
                return value.endsWith(expected);
            default:
                return value.matches(expected);
        }
    }
}
