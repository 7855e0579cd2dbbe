package com.fenlefen.message.generator;

import com.fenlefen.circuit.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Keeps the message and the parameters of an include condition.
 */
public abstract class BaseIncludeCondition implements IncludeCondition {

    protected Message m;
    protected List<String> params = new ArrayList<String>();

    public void setMessage(Message m) {
        this.m = m;
    }

    /**
     * Parameters are split on commas and trimmed.
     */
    public void setParams(String paramList) {
        StringTokenizer tokenizer = new StringTokenizer(paramList, ",");
        while (tokenizer.hasMoreTokens())
            params.add(tokenizer.nextToken().trim());
    }
}
