package com.fenlefen.common;

/**
 * A failure of the product's own processing.
 */
public class FenlefenException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FenlefenException(String message)
    {
        super(message);
    }

    public FenlefenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
