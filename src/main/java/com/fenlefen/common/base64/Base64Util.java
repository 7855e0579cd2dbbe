/*
 * Encodes bytes as padded standard Base64 by delegating to Encoder.
 */
package com.fenlefen.common.base64;

/**
 * Base64 helpers.
 */
public class Base64Util
{
    private Base64Util()
    {
    }

    public static String encodeBytes(byte[] data)
    {
        return Encoder.encode(data);
    }
}
