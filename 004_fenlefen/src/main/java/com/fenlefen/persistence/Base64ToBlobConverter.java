/*
 * Decodes a base64 string field into a byte array with Decoder; the container is ignored.
 */
package com.fenlefen.persistence;

import com.fenlefen.common.base64.Decoder;

public class Base64ToBlobConverter<Container>
    implements FieldConverter<Container, String, byte[]>
{
    @Override
    public byte[] convert(Container container, String field) {
        return Decoder.decode(field);
    }
}
