package com.fenlefen.system;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads the bytes that Base64 text decodes to; line breaks and other characters outside the
 * Base64 alphabet are skipped.
 */
public class Base64DecodingInputStream extends FilterInputStream
{
    public Base64DecodingInputStream(InputStream encoded)
    {
        super(Base64.getMimeDecoder().wrap(encoded));
    }

    public Base64DecodingInputStream(String encoded)
    {
        this(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.ISO_8859_1)));
    }
}
