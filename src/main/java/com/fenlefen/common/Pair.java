/*
 * Carries two values together in final fields, set once at construction.
 */
package com.fenlefen.common;

/**
 * Two values held together.
 */
public class Pair<L, R>
{
    public final L left;
    public final R right;

    public Pair(L left, R right)
    {
        this.left = left;
        this.right = right;
    }
}
