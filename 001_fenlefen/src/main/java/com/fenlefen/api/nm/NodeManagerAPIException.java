/*
 * Checked exception that Node Manager client code throws for setup and HTTP failures, carrying a
 * message, a cause or both.
 */
package com.fenlefen.api.nm;

public class NodeManagerAPIException extends Exception {
    private static final long serialVersionUID = 4097489398137099630L;

    public NodeManagerAPIException(String s) {
        super(s);
    }
    
    public NodeManagerAPIException(Throwable t) {
        super(t);
    }

    public NodeManagerAPIException(String s, Throwable t) {
        super(s, t);
    }
}
