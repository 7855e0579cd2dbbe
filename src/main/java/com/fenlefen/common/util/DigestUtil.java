package com.fenlefen.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of byte arrays, as hex strings (certificate fingerprints).
 */
public class DigestUtil
{
    private DigestUtil()
    {
    }

    public static String getSHA1MessageDigest(byte[] data)
    {
        return digest("SHA-1", data);
    }

    public static String getMD5MessageDigest(byte[] data)
    {
        return digest("MD5", data);
    }

    /** The hex digest of data, or null when there is no data (the callers pass null when a certificate cannot be encoded). */
    private static String digest(String algorithm, byte[] data)
    {
        if (data == null)
            return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
    }
}
