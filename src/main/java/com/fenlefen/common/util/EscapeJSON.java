package com.fenlefen.common.util;

/**
 * Escapes text for use inside a JSON string literal.
 */
public class EscapeJSON
{
    private EscapeJSON()
    {
    }

    /**
     * @return the text with quotes, backslashes and control characters escaped; null gives null
     */
    public static String escape(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\b': sb.append("\\b"); break;
            case '\f': sb.append("\\f"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20 || c == 0x2028 || c == 0x2029)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
