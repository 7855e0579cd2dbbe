package com.fenlefen.common.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * The retry policies in use.
 */
public class RetryPolicies
{
    private static final long FIRST_DELAY_MILLIS = 100;

    private RetryPolicies()
    {
    }

    /**
     * Waits 100 ms after the first failure and twice as long after each further one; gives up
     * once the time since the first attempt reaches the timeout. A wait never goes past the
     * timeout.
     */
    public static RetryPolicy boundedExponentialBackoff(long timeout, TimeUnit unit)
    {
        final long limit = unit.toMillis(timeout);
        return (failures, elapsed) ->
        {
            if (elapsed >= limit)
                return -1;
            return Math.min(backoff(FIRST_DELAY_MILLIS, 2, failures, limit), limit - elapsed);
        };
    }

    /**
     * Waits initial after the first failure, multiplied by multiplier after each further one, but
     * never longer than max; never gives up.
     */
    public static RetryPolicy unboundedExponentialBackoff(int multiplier, long initial, long max, TimeUnit unit)
    {
        final long first = unit.toMillis(initial);
        final long most = unit.toMillis(max);
        return (failures, elapsed) -> backoff(first, multiplier, failures, most);
    }

    private static long backoff(long first, int multiplier, int failures, long most)
    {
        long delay = first;
        for (int i = 1; i < failures && delay < most; i++)
            delay *= multiplier;
        return Math.min(delay, most);
    }
}
