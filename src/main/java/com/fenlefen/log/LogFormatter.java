package com.fenlefen.log;

/**
 * How a logger renders log entries. Loggers here store entries field by field (the database
 * logger) and take the formatter only as a parameter.
 */
public class LogFormatter
{
}
