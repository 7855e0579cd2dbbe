package com.fenlefen.common.util;

import java.util.List;

/**
 * Checks of API tag names and values: letters, digits, '_', ' ', '-' and '.', at least one.
 */
public class TagUtils
{
    private static final String REGEXP = "^[a-zA-Z0-9_ \\-\\.]+";

    private TagUtils()
    {
    }

    public static boolean isValidTagPart(String s)
    {
        return s.matches(REGEXP);
    }

    public static boolean isValidTagValues(List<String> values)
    {
        for (String v : values)
        {
            if (!isValidTagPart(v))
                return false;
        }
        return true;
    }
}
