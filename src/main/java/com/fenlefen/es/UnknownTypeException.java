package com.fenlefen.es;

/**
 * A type name that the store's type repository does not hold.
 */
public class UnknownTypeException extends EntityStoreException {
    private static final long serialVersionUID = 1L;

    public UnknownTypeException(String typeName) {
        super("unknown entity type: " + typeName);
    }
}
