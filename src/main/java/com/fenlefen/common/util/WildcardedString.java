package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.List;

import com.fenlefen.common.Dictionary;

/**
 * Text with ${name} wildcards. The text is split into fragments: plain text, and a null at
 * each wildcard, whose names are kept in order in wildcardRefs.
 */
public class WildcardedString
{
    protected List<String> fragments = new ArrayList<String>();
    protected List<String> wildcardRefs = new ArrayList<String>();

    public WildcardedString(String value)
    {
        int from = 0;
        if (value != null)
        {
            for (int start; (start = value.indexOf("${", from)) >= 0; )
            {
                int end = value.indexOf('}', start + 2);
                if (end < 0)
                    break;
                if (start > from)
                    fragments.add(value.substring(from, start));
                fragments.add(null);
                wildcardRefs.add(value.substring(start + 2, end).trim());
                from = end + 1;
            }
            if (from < value.length())
                fragments.add(value.substring(from));
        }
    }

    public boolean containsWildcards()
    {
        return !wildcardRefs.isEmpty();
    }

    /**
     * @return the text with each wildcard replaced by the dictionary's value of its name
     * @throws MissingPropertyException when the dictionary has no value for a name
     */
    public String substitute(Dictionary d) throws MissingPropertyException
    {
        StringBuilder sb = new StringBuilder();
        int ref = 0;
        for (String fragment : fragments)
        {
            if (fragment != null)
            {
                sb.append(fragment);
                continue;
            }
            String name = wildcardRefs.get(ref++);
            Object value = d.get(name);
            if (value == null)
                throw new MissingPropertyException("No value for property [" + name + "]");
            sb.append(value);
        }
        return sb.toString();
    }
}
