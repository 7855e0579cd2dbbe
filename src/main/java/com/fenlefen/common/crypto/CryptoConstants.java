package com.fenlefen.common.crypto;

/**
 * Names used in XML encryption settings.
 */
public class CryptoConstants
{
    /** What of a selected XML node is encrypted: the whole element or its content. */
    public enum EncryptNodeType
    {
        element, content
    }

    private CryptoConstants()
    {
    }
}
