package com.fenlefen.common.util;

/**
 * A wildcard or setting names a property that has no value.
 */
public class MissingPropertyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MissingPropertyException(String message)
    {
        super(message);
    }
}
