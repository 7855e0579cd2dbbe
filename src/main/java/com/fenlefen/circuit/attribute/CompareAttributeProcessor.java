package com.fenlefen.circuit.attribute;

/**
 * Comparison of message attribute values with expected values.
 */
public class CompareAttributeProcessor {

    /**
     * How a value is compared with the expected value; MATCHES_REGEX takes the expected value as
     * a regular expression that the whole value must match.
     */
    public static enum MatchType {
        IS, IS_NOT, CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, ENDS_WITH, MATCHES_REGEX
    }

    private CompareAttributeProcessor() {
    }
}
