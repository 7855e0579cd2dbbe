package com.fenlefen.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests of byte arrays.
 */
public class DigestUtil
{
    private DigestUtil()
    {
    }

    public static byte[] getSHA1MessageDigest(byte[] data) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    public static byte[] getMD5MessageDigest(byte[] data) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance("MD5").digest(data);
    }
}
