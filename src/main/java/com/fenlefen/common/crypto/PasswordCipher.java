package com.fenlefen.common.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts data under a passphrase.
 *
 * Format of encrypted data: one version byte (1), a 16-byte salt, a 12-byte IV, then the
 * AES-256-GCM ciphertext with its 16-byte tag. The key is PBKDF2WithHmacSHA256 of the
 * passphrase and the salt, 10000 iterations. Each cipher encrypts under one random salt of its
 * own; decrypt derives the key for the salt it finds (and remembers it). Data encrypted under
 * another passphrase, or changed, fails to decrypt with a GeneralSecurityException.
 * null stays null and an empty array stays empty.
 */
public class PasswordCipher
{
    private static final byte VERSION = 1;
    private static final int SALT = 16;
    private static final int IV = 12;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 10000;

    private static final SecureRandom random = new SecureRandom();

    private final char[] passphrase;
    private final byte[] salt = new byte[SALT];
    private final Map<ByteBuffer, SecretKey> keys = new HashMap<ByteBuffer, SecretKey>();

    public PasswordCipher(char[] passphrase) throws GeneralSecurityException
    {
        this.passphrase = passphrase.clone();
        random.nextBytes(salt);
        key(salt);
    }

    public PasswordCipher(String passphrase) throws GeneralSecurityException
    {
        this(passphrase.toCharArray());
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException
    {
        if (data == null || data.length == 0)
            return data;
        byte[] iv = new byte[IV];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(data);
        ByteBuffer out = ByteBuffer.allocate(1 + SALT + IV + ct.length);
        out.put(VERSION).put(salt).put(iv).put(ct);
        return out.array();
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException
    {
        if (data == null || data.length == 0)
            return data;
        if (data[0] != VERSION || data.length < 1 + SALT + IV + TAG_BITS / 8)
            throw new GeneralSecurityException("data is not encrypted in the expected format");
        byte[] s = Arrays.copyOfRange(data, 1, 1 + SALT);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(s), new GCMParameterSpec(TAG_BITS, data, 1 + SALT, IV));
        return c.doFinal(data, 1 + SALT + IV, data.length - 1 - SALT - IV);
    }

    private synchronized SecretKey key(byte[] s) throws GeneralSecurityException
    {
        ByteBuffer id = ByteBuffer.wrap(s.clone());
        SecretKey k = keys.get(id);
        if (k == null)
        {
            PBEKeySpec spec = new PBEKeySpec(passphrase, s, ITERATIONS, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            k = new SecretKeySpec(raw, "AES");
            keys.put(id, k);
        }
        return k;
    }
}
