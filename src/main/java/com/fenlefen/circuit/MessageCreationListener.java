package com.fenlefen.circuit;

/**
 * Told of every message created, with the object that created it.
 */
public interface MessageCreationListener {
    void messageCreated(Message m, Object source);
}
