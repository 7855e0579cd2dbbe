package com.fenlefen.common.concurrent;

import java.util.concurrent.Callable;

/**
 * A task with a name to report it by.
 */
public interface NamedCallable<V> extends Callable<V>
{
    String getName();
}
