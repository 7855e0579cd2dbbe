package com.fenlefen.es;

/**
 * Any failure of an entity store operation. Unchecked: callers catch it where they can act on it.
 */
public class EntityStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EntityStoreException(String message) {
        super(message);
    }

    public EntityStoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public EntityStoreException(Throwable cause) {
        super(cause);
    }

    /** A failure that concerns the given entities: their keys follow the message. */
    public EntityStoreException(String message, com.fenlefen.es.util.ESPKCollection pks) {
        super(message + " " + pks);
    }
}
