/*
 * map and filter return Iterable views whose iterators pull from a fresh iterator of the source
 * each time. Later changes in the source show through, and the function or test runs again on
 * every iteration. mapDrain applies the function once per element and adds each result to a
 * collection. In the overloads that take a Class argument, it only fixes the result type.
 */
package com.fenlefen.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Mapping and filtering of iterables. {@code map} and {@code filter} are lazy: they work as the
 * result is iterated. {@code mapDrain} maps every element at once into a collection.
 */
public class Functional
{
    /** A function from A to B. */
    public interface Apply<A, B>
    {
        B apply(A from);
    }

    /** A test that keeps an element when it returns true. */
    public interface Filter<T>
    {
        boolean filter(T t);
    }

    /** The function that returns its argument. */
    public static class Identity<T> implements Apply<T, T>
    {
        public T apply(T from)
        {
            return from;
        }
    }

    private Functional()
    {
    }

    public static <A, B> Iterable<B> map(final Iterable<A> from, final Apply<? super A, ? extends B> f)
    {
        return new Iterable<B>()
        {
            public Iterator<B> iterator()
            {
                final Iterator<A> it = from.iterator();
                return new Iterator<B>()
                {
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    public B next()
                    {
                        return f.apply(it.next());
                    }

                    // Removal goes to the source iterator, so it removes the element last mapped,
                    // provided the source supports removal.
                    public void remove()
                    {
                        it.remove();
                    }
                };
            }
        };
    }

    public static <A, B> Iterable<B> map(Iterable<A> from, Class<B> to, Apply<? super A, ? extends B> f)
    {
        return map(from, f);
    }

    public static <A, B, C extends Collection<? super B>> C mapDrain(C dest, Iterable<A> from, Apply<? super A, ? extends B> f)
    {
        for (A a : from)
            dest.add(f.apply(a));
        return dest;
    }

    public static <A, B> List<B> mapDrain(Iterable<A> from, Class<B> to, Apply<? super A, ? extends B> f)
    {
        return mapDrain(new ArrayList<B>(), from, f);
    }

    public static <T> Iterable<T> filter(final Iterable<T> from, final Filter<? super T> keep)
    {
        return new Iterable<T>()
        {
            public Iterator<T> iterator()
            {
                final Iterator<T> it = from.iterator();
                return new Iterator<T>()
                {
                    // next holds an element that passed the test but has not been returned yet;
                    // ready says whether it is valid.
                    private T next;
                    private boolean ready;

                    public boolean hasNext()
                    {
                        // Pulls source elements until one passes; once ready is set the loop does
                        // not run, so repeated hasNext calls skip nothing. Example: source 1,2,3
                        // with an odd-number test yields 1, then 3, with 2 consumed inside the
                        // second hasNext.
                        while (!ready && it.hasNext())
                        {
                            T t = it.next();
                            if (keep.filter(t))
                            {
                                next = t;
                                ready = true;
                            }
                        }
                        return ready;
                    }

                    public T next()
                    {
                        if (!hasNext())
                            throw new NoSuchElementException();
                        // Clearing ready lets the next hasNext fetch a new element; remove is not
                        // overridden, so the Iterator default throws.
                        ready = false;
                        return next;
                    }
                };
            }
        };
    }
}
