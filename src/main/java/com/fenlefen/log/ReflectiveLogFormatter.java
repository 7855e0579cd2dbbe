package com.fenlefen.log;

/**
 * The formatter the real-time monitoring logger holds.
 */
public class ReflectiveLogFormatter extends LogFormatter
{
}
