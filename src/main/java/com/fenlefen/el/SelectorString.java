package com.fenlefen.el;

/**
 * The older name of Selector, kept for the callers that use it.
 */
public class SelectorString<T> extends Selector<T> {

    public SelectorString(String expression, Class<T> type) {
        super(expression, type);
    }
}
