package com.fenlefen.common.util;

/**
 * String helpers.
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    /** The text with every occurrence of from replaced by to. */
    public static String replace(String text, String from, String to)
    {
        return text.replace(from, to);
    }

    /** The text without any white space. */
    public static String removeWhiteSpaces(String text)
    {
        return text.replaceAll("\\s+", "");
    }
}
