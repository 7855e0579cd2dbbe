package com.fenlefen.dispose;

/**
 * Something that holds resources to release when the work it was made for is over.
 */
public interface Disposable
{
    void dispose();
}
