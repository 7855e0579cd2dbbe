package com.fenlefen.common.xml;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * A pool of identity transformers (for writing DOM trees). A transformer is taken with
 * {@link #get()} and given back with {@link #release}.
 */
public class XmlTransformerCache
{
    /** A transformer taken from the pool. */
    public static class CachedTransformer
    {
        public final Transformer transformer;

        CachedTransformer(Transformer transformer)
        {
            this.transformer = transformer;
        }
    }

    private static final TransformerFactory factory = TransformerFactory.newInstance();
    private static final ConcurrentLinkedQueue<CachedTransformer> pool = new ConcurrentLinkedQueue<CachedTransformer>();

    private XmlTransformerCache()
    {
    }

    /** The factory the pool's transformers come from. */
    public static TransformerFactory getFactory()
    {
        return factory;
    }

    /**
     * @throws IllegalStateException when no transformer can be made
     */
    public static CachedTransformer get()
    {
        CachedTransformer t = pool.poll();
        if (t != null)
            return t;
        try
        {
            synchronized (factory)
            {
                return new CachedTransformer(factory.newTransformer());
            }
        }
        catch (TransformerConfigurationException e)
        {
            throw new IllegalStateException("cannot create an XML transformer", e);
        }
    }

    /** Gives the transformer back, with its settings and parameters cleared. */
    public static void release(CachedTransformer t)
    {
        t.transformer.reset();
        pool.offer(t);
    }
}
