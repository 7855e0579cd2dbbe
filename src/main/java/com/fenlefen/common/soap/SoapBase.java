package com.fenlefen.common.soap;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Character encodings of SOAP and XML documents.
 */
public class SoapBase
{
    public static final String UTF8 = "UTF-8";

    private static final Pattern DECL = Pattern.compile("^<\\?xml[^>]*\\sencoding\\s*=\\s*[\"']([A-Za-z0-9._-]+)[\"']");

    private SoapBase()
    {
    }

    /**
     * The encoding of an XML document: the given charset when there is one, else from the byte
     * order mark or the XML declaration in the first len bytes; UTF8 (this very constant) when
     * nothing says otherwise or the document says UTF-8.
     */
    public static String getEncoding(String charset, byte[] data, int off, int len)
    {
        if (charset != null)
            return charset;
        if (data == null)
            return UTF8;
        int end = Math.min(data.length, off + len);
        int n = end - off;
        if (n >= 2 && (data[off] & 0xff) == 0xfe && (data[off + 1] & 0xff) == 0xff)
            return "UTF-16BE";
        if (n >= 2 && (data[off] & 0xff) == 0xff && (data[off + 1] & 0xff) == 0xfe)
            return "UTF-16LE";
        if (n >= 2 && data[off] == 0 && data[off + 1] == '<')
            return "UTF-16BE";
        if (n >= 2 && data[off] == '<' && data[off + 1] == 0)
            return "UTF-16LE";
        int start = off;
        if (n >= 3 && (data[off] & 0xff) == 0xef && (data[off + 1] & 0xff) == 0xbb && (data[off + 2] & 0xff) == 0xbf)
            start += 3;
        Matcher m = DECL.matcher(new String(data, start, Math.max(0, end - start), StandardCharsets.ISO_8859_1));
        if (m.find() && !m.group(1).equalsIgnoreCase(UTF8))
            return m.group(1);
        return UTF8;
    }
}
