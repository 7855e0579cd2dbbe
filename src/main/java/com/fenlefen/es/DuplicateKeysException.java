package com.fenlefen.es;

/**
 * Raised when an entity would share its key field values with a sibling of the same type.
 */
public class DuplicateKeysException extends EntityStoreException {
    private static final long serialVersionUID = 1L;

    public DuplicateKeysException(String message) {
        super(message);
    }
}
