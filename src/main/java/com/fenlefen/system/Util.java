package com.fenlefen.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stream and text helpers.
 */
public class Util
{
    private static final Pattern VARIABLE = Pattern.compile("\\$(?:\\{([^}]+)\\}|([A-Za-z_][A-Za-z0-9_]*))");

    private Util()
    {
    }

    /** Copies the stream to its end; neither stream is closed. */
    public static void relay(InputStream in, OutputStream out) throws IOException
    {
        relay(in, out, null);
    }

    /** Copies the stream to its end, adding what passes to the digest when one is given. */
    public static void relay(InputStream in, OutputStream out, MessageDigest digest) throws IOException
    {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; )
        {
            out.write(buf, 0, n);
            if (digest != null)
                digest.update(buf, 0, n);
        }
    }

    /**
     * Replaces each $NAME or ${NAME} in the text by the value of NAME: from the map when it holds
     * the name, else the system property, else the environment variable. A name with no value is
     * left as written.
     */
    public static String envExpand(String text, Map<String, String> values)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            String value = values != null && values.containsKey(name) ? values.get(name) : null;
            if (value == null)
                value = System.getProperty(name);
            if (value == null)
                value = System.getenv(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
