package com.fenlefen.dispose;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.fenlefen.trace.Trace;

/**
 * Collects the disposables made during one piece of work and disposes them together. Each
 * thread has a stack of disposers: work pushes one, objects made meanwhile register with the
 * top one, and the work pops it and calls {@link #disposeAll()} when it is done.
 */
public class Disposer
{
    private static final ThreadLocal<Deque<Disposer>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    private final List<Disposable> disposables = new ArrayList<Disposable>();

    public static void pushForThread()
    {
        pushForThread(new Disposer());
    }

    public static void pushForThread(Disposer disposer)
    {
        stack.get().push(disposer);
    }

    /**
     * @return the disposer taken off this thread's stack
     * @throws java.util.NoSuchElementException when none was pushed
     */
    public static Disposer popForThread()
    {
        return stack.get().pop();
    }

    /**
     * @return this thread's current disposer, or null when none was pushed
     */
    public static Disposer forThread()
    {
        return stack.get().peek();
    }

    /**
     * Registers the disposable with this thread's current disposer; without one it is not
     * tracked.
     */
    public static void addDisposableForThread(Disposable disposable)
    {
        Disposer d = forThread();
        if (d != null)
            d.add(disposable);
    }

    private synchronized void add(Disposable disposable)
    {
        disposables.add(disposable);
    }

    /**
     * Disposes every registered disposable, the last registered first. A failing one is traced
     * and the rest are still disposed.
     */
    public void disposeAll()
    {
        List<Disposable> all;
        synchronized (this)
        {
            all = new ArrayList<Disposable>(disposables);
            disposables.clear();
        }
        for (int i = all.size() - 1; i >= 0; i--)
        {
            try
            {
                all.get(i).dispose();
            }
            catch (RuntimeException e)
            {
                Trace.error("failed to dispose " + all.get(i).getClass().getName(), e);
            }
        }
    }
}
