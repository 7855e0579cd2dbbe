package com.fenlefen.common.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding; white space in the text is skipped.
 */
public class Decoder
{
    private Decoder()
    {
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text)
    {
        return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    /** Decodes the text and reads the bytes as UTF-8. */
    public static String decodeToString(String text)
    {
        return new String(decode(text), StandardCharsets.UTF_8);
    }
}
