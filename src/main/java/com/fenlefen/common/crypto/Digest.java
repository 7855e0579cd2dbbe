package com.fenlefen.common.crypto;

/**
 * A stored password digest in its encoded text form.
 */
public class Digest
{
    /** The kinds of digest. */
    public enum Type
    {
        /** PBKDF2 over a random salt; encoded as made by {@link DigestUtils#createSaltedDigest}. */
        SALTED
    }

    private final char[] encoded;
    private final Type type;

    public Digest(char[] encoded, Type type)
    {
        this.encoded = encoded.clone();
        this.type = type;
    }

    public Digest(String encoded, Type type)
    {
        this(encoded.toCharArray(), type);
    }

    char[] getEncoded()
    {
        return encoded;
    }

    Type getType()
    {
        return type;
    }
}
