/*
 * A read-only set of strings built from an array, with iteration, size and membership all answered
 * by an unmodifiable HashSet copy.
 */
package com.fenlefen.common.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A fixed set of property names.
 */
public class ImmutablePropertiesSet extends AbstractSet<String>
{
    private final Set<String> names;

    public ImmutablePropertiesSet(String[] names)
    {
        // Duplicate names in the array collapse to one entry.
        this.names = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
    }

    public Iterator<String> iterator()
    {
        return names.iterator();
    }

    public int size()
    {
        return names.size();
    }

    public boolean contains(Object o)
    {
        return names.contains(o);
    }
}
