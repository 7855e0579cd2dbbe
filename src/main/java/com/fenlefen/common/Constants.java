package com.fenlefen.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Values shared by the product.
 */
public class Constants
{
    /** The character set of stored and logged text. */
    public static final Charset DEFAULT_ENCODING_CHARSET = StandardCharsets.UTF_8;

    private Constants()
    {
    }
}
