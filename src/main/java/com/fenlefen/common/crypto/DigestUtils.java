package com.fenlefen.common.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password digests. Encoded form: "pbkdf2-sha256$" iterations "$" Base64(salt) "$"
 * Base64(PBKDF2WithHmacSHA256(password, salt, iterations, 256 bits)).
 */
public class DigestUtils
{
    private static final String PREFIX = "pbkdf2-sha256";
    private static final int ITERATIONS = 10000;
    private static final SecureRandom random = new SecureRandom();

    private DigestUtils()
    {
    }

    /** The encoded salted digest of the password, with a new random salt. */
    public static char[] createSaltedDigest(char[] password)
    {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] hash = pbkdf2(password, salt, ITERATIONS);
        Base64.Encoder b64 = Base64.getEncoder();
        return (PREFIX + "$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$" + b64.encodeToString(hash)).toCharArray();
    }

    /**
     * @return whether the password is the one the stored digest was made from; false as well
     * when the stored text is not a digest of this form
     */
    public static boolean verifyPassword(char[] password, Digest stored)
    {
        String[] parts = new String(stored.getEncoded()).split("\\$");
        if (stored.getType() != Digest.Type.SALTED || parts.length != 4 || !parts[0].equals(PREFIX))
            return false;
        try
        {
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            return MessageDigest.isEqual(expected, pbkdf2(password, salt, iterations));
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations)
    {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try
        {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        }
        finally
        {
            spec.clearPassword();
        }
    }
}
