package com.fenlefen.common.concurrent;

import java.util.concurrent.Callable;

import com.fenlefen.trace.Trace;

/**
 * Runs a command until it succeeds, waiting between attempts as its retry policy says, until the
 * policy gives up or the command is stopped.
 */
public class RetriableCommand
{
    private final RetryPolicy policy;
    private final String name;
    private final Callable<Void> command;
    private volatile boolean stopped;
    private Thread thread;

    public RetriableCommand(RetryPolicy policy, String name, Callable<Void> command)
    {
        this.policy = policy;
        this.name = name;
        this.command = command;
    }

    /**
     * Runs the attempts, in a thread of their own when async, else in this thread until they
     * end.
     */
    public void execute(boolean async)
    {
        if (!async)
        {
            run();
            return;
        }
        synchronized (this)
        {
            thread = new Thread(this::run, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void run()
    {
        long start = System.currentTimeMillis();
        for (int failures = 0; !stopped; )
        {
            try
            {
                command.call();
                Trace.debug("succeeded to " + name);
                return;
            }
            catch (Exception e)
            {
                failures++;
                long delay = policy.nextDelayMillis(failures, System.currentTimeMillis() - start);
                if (delay < 0)
                {
                    Trace.error("giving up trying to " + name + " after " + failures + " attempts", e);
                    return;
                }
                Trace.info("failed to " + name + " (" + e + "), trying again in " + delay + " ms");
                synchronized (this)
                {
                    if (stopped)
                        return;
                    try
                    {
                        if (delay > 0)
                            wait(delay);
                    }
                    catch (InterruptedException ie)
                    {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Stops further attempts and waits for a running one to end.
     * @return true when no attempt runs any more
     */
    public boolean stop() throws InterruptedException
    {
        Thread t;
        synchronized (this)
        {
            stopped = true;
            notifyAll();
            t = thread;
        }
        if (t != null && t != Thread.currentThread())
            t.join();
        return t == null || !t.isAlive();
    }
}
