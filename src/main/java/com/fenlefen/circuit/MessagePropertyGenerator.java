package com.fenlefen.circuit;

/**
 * Computes the value of a message property that the message does not hold itself.
 */
public interface MessagePropertyGenerator {
    Object generate(Message m);
}
