package com.fenlefen.common.xml;

/**
 * XML text helpers.
 */
public class XMLUtils
{
    private XMLUtils()
    {
    }

    /**
     * @return the text with &amp;, &lt;, &gt;, quotes and apostrophes written as entities, fit for
     * element content and attribute values; null gives null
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
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
