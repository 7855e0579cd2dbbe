/*
 * Loads classes by looking first in the "pre" URLs, then in the parent loader, then in the "post"
 * URLs. Classes found in either path are defined by this loader itself. The two URLClassLoaders
 * serve only to locate class files, and resources are looked up in the same three-step order.
 */
package com.fenlefen.system;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * A class loader that looks in its "pre" path before its parent, and in its "post" path after
 * the parent.
 */
public class PriorityLoader extends ClassLoader
{
    private final URLClassLoader pre;
    private final URLClassLoader post;
    private final String name;

    public PriorityLoader(List<URL> pre, List<URL> post, String name, ClassLoader parent)
    {
        super(parent);
        // These loaders are used only through findResource, so they find files on their own URLs
        // and never define any class.
        this.pre = new URLClassLoader(pre.toArray(new URL[0]), null);
        this.post = new URLClassLoader(post.toArray(new URL[0]), null);
        this.name = name;
    }

    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        // The per-name lock stops two threads from defining the same class twice, which
        // defineClass would reject with a LinkageError.
        synchronized (getClassLoadingLock(className))
        {
            // A class this loader has already defined is returned before any path is searched
            // again.
            Class<?> c = findLoadedClass(className);
            if (c == null)
                c = define(pre, className);
            if (c == null)
            {
                try
                {
                    c = getParent().loadClass(className);
                }
                catch (ClassNotFoundException e)
                {
                    // The "post" path is reached only when the parent throws
                    // ClassNotFoundException, so a class that is in both the parent and "post"
                    // comes from the parent.
                    c = define(post, className);
                }
            }
            if (c == null)
                throw new ClassNotFoundException(className);
            if (resolve)
                resolveClass(c);
            return c;
        }
    }

    /** Defines the class in this loader from the bytes the path holds, or returns null. */
    private Class<?> define(URLClassLoader path, String className) throws ClassNotFoundException
    {
        // For example, the class com.a.B is looked up as com/a/B.class.
        URL u = path.findResource(className.replace('.', '/') + ".class");
        if (u == null)
            return null;
        try (java.io.InputStream in = u.openStream())
        {
            byte[] b = in.readAllBytes();
            return defineClass(className, b, 0, b.length);
        }
        catch (java.io.IOException e)
        {
            throw new ClassNotFoundException(className, e);
        }
    }

    /**
     * Resources are returned as URLs found in the same pre, parent, post order; nothing is loaded
     * here.
     */
    public URL getResource(String resource)
    {
        URL u = pre.findResource(resource);
        if (u == null)
            u = getParent().getResource(resource);
        if (u == null)
            u = post.findResource(resource);
        return u;
    }

    public String toString()
    {
        return "PriorityLoader[" + name + "]";
    }
}
