package com.fenlefen.system;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Thread helpers.
 */
public class ThreadUtil
{
    private ThreadUtil()
    {
    }

    /** Makes daemon threads, so they do not keep the process alive. */
    public static class DaemonThreadFactory implements ThreadFactory
    {
        private final ThreadFactory base = Executors.defaultThreadFactory();

        public Thread newThread(Runnable r)
        {
            Thread t = base.newThread(r);
            t.setDaemon(true);
            return t;
        }
    }

    /**
     * Waits on the monitor, which the caller holds, until notified; an interrupt ends the wait
     * like a notification does.
     */
    public static void waitNoInterrupt(Object monitor)
    {
        try
        {
            monitor.wait();
        }
        catch (InterruptedException e)
        {
            // treated as a wake-up
        }
    }

    /** Waits on the monitor, which the caller holds, at most the given milliseconds. */
    public static void waitNoInterrupt(Object monitor, long ms)
    {
        try
        {
            monitor.wait(ms);
        }
        catch (InterruptedException e)
        {
            // treated as a wake-up
        }
    }

    /** Waits until the thread has ended, even when interrupted meanwhile. */
    public static void joinNoInterrupt(Thread t)
    {
        boolean interrupted = false;
        while (t.isAlive())
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
}
