package com.fenlefen.common.util;

/**
 * Reading booleans from loosely typed values.
 */
public class BooleanUtil
{
    private BooleanUtil()
    {
    }

    /**
     * @return the Boolean's value, or for any other value whether its text is "true" (any
     * case); null gives false
     */
    public static boolean toBoolean(Object value)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }
}
