package com.fenlefen.metrics.eventlog.reader;

/**
 * A consumer failed to process an event window.
 */
public class EventConsumerException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventConsumerException(String message, Throwable cause) {
        super(message, cause);
    }
}
