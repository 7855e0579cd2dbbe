package com.fenlefen.common;

import java.util.Map;

/**
 * Names to values, as read by selectors.
 */
public interface Dictionary
{
    /** A dictionary that holds no names. */
    Dictionary empty = new Dictionary()
    {
        public Object get(String key)
        {
            return null;
        }
    };

    /**
     * @param key a name
     * @return the value of the name, or null when there is none
     */
    Object get(String key);

    /**
     * A map read as a dictionary.
     */
    class MapAs implements Dictionary
    {
        private final Map<?, ?> map;

        public MapAs(Map<?, ?> map)
        {
            this.map = map;
        }

        public Object get(String key)
        {
            return map.get(key);
        }
    }
}
