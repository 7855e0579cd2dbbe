package com.fenlefen.common.base64;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 encoding (standard alphabet, padded, no line breaks).
 */
public class Encoder
{
    private Encoder()
    {
    }

    public static String encode(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Encodes the UTF-8 bytes of the text. */
    public static String encode(String text)
    {
        return encode(text.getBytes(StandardCharsets.UTF_8));
    }
}
