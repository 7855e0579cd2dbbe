package com.fenlefen.common.concurrent;

/**
 * How long to wait before retrying a failed command.
 */
public interface RetryPolicy
{
    /**
     * @param failures how many times the command has failed so far (1 after the first failure)
     * @param elapsedMillis milliseconds since the first attempt began
     * @return the milliseconds to wait before the next attempt, or a negative number to give up
     */
    long nextDelayMillis(int failures, long elapsedMillis);
}
