package com.fenlefen.ama.broker;

import org.apache.activemq.command.ActiveMQMessage;

/**
 * Implementations decide per message, and match may throw any exception.
 */
public interface MessageFilter {
    /**
     *  A generic filter for messages.
     *  @param messageReference the message to filter
     *  @return true if the message matches the filter
     */
    boolean   match(ActiveMQMessage messageReference) throws Exception;
}
