/*
 * A value identifying an XML element by namespace, local name and index, together with its
 * encryption node type. equals and hashCode cover all four fields, so specifiers can serve as map
 * keys or set members.
 */
package com.fenlefen.common.xml;

import java.util.Objects;

import com.fenlefen.common.crypto.CryptoConstants;

/**
 * Names an XML element (namespace, local name and index among its like) and how it is encrypted.
 */
public class ElementSpecifier
{
    private final String namespace;
    private final String name;
    private final int index;
    private final CryptoConstants.EncryptNodeType encryptNodeType;

    public ElementSpecifier(String namespace, String name, int index, CryptoConstants.EncryptNodeType encryptNodeType)
    {
        this.namespace = namespace;
        this.name = name;
        this.index = index;
        this.encryptNodeType = encryptNodeType;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ElementSpecifier))
            return false;
        ElementSpecifier s = (ElementSpecifier) o;
        // Namespace and name may be null, and Objects.equals counts two nulls as equal, while the
        // enum type is compared by identity.
        return index == s.index && Objects.equals(namespace, s.namespace) && Objects.equals(name, s.name)
                && encryptNodeType == s.encryptNodeType;
    }

    public int hashCode()
    {
        return Objects.hash(namespace, name, index, encryptNodeType);
    }
}
