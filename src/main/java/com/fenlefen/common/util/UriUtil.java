package com.fenlefen.common.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.fenlefen.common.Pair;

/**
 * URI helpers.
 */
public class UriUtil
{
    private UriUtil()
    {
    }

    /**
     * @param query a query string such as "a=1&b=x%20y" (null or empty gives no pairs)
     * @return its names and values, URL-decoded (UTF-8), in order; a name without '=' gets ""
     */
    public static List<Pair<String, String>> queryStringToPairs(String query)
    {
        List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
        if (query == null || query.isEmpty())
            return pairs;
        for (String part : query.split("&"))
        {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new Pair<String, String>(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8)));
        }
        return pairs;
    }
}
