package com.fenlefen.common.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Values kept under string patterns. A pattern ending in '*' matches every string that starts
 * with the text before the '*' ("*" alone matches all); any other pattern matches only itself.
 */
public class StringTree<T>
{
    private final Map<String, T> exact = new TreeMap<String, T>();
    private final Map<String, T> prefixes = new TreeMap<String, T>();

    public void add(String pattern, T value)
    {
        if (pattern.endsWith("*"))
            prefixes.put(pattern.substring(0, pattern.length() - 1), value);
        else
            exact.put(pattern, value);
    }

    /**
     * @return the value of the pattern that matches the key: an exact one first, else the
     * longest prefix; null when none matches
     */
    public T find(String key)
    {
        T value = exact.get(key);
        if (value != null)
            return value;
        String best = null;
        for (String p : prefixes.keySet())
        {
            if (key.startsWith(p) && (best == null || p.length() > best.length()))
                best = p;
        }
        return best == null ? null : prefixes.get(best);
    }

    /**
     * @return true when the tree holds patterns and every one of them starts with the prefix
     */
    public boolean containsOnly(String prefix)
    {
        if (exact.isEmpty() && prefixes.isEmpty())
            return false;
        for (String p : exact.keySet())
            if (!p.startsWith(prefix))
                return false;
        for (String p : prefixes.keySet())
            if (!p.startsWith(prefix))
                return false;
        return true;
    }
}
