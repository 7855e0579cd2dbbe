/*
 * Encodes a byte array field as a base64 string with Encoder; the container is ignored.
 */
package com.fenlefen.persistence;

import com.fenlefen.common.base64.Encoder;

public class BlobToBase64Converter<Container>
    implements FieldConverter<Container, byte[], String>
{
    @Override
    public String convert(Container container, byte[] field) {
        return Encoder.encode(field);
    }
}
