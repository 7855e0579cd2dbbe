package com.fenlefen.log;

/**
 * A logger failed to store a log entry.
 */
public class LoggingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LoggingException(String message)
    {
        super(message);
    }

    public LoggingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
