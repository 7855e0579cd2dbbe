package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;

/**
 * Decides whether a template node, with its children, goes into the generated message.
 */
public interface IncludeCondition {

    void setFilter(Filter f);

    void setMessage(Message m);

    /**
     * @param params the condition's parameters, separated by commas
     */
    void setParams(String params);

    boolean include();
}
