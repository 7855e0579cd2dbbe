package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.eventlog.events.Event;

/**
 * Interface for consuming new events from {@link EventLogProcessor}
 */
public interface EventConsumer {

    /**
     * Called when {@link EventLogProcessor} reads the first event of a new {@link EventWindow}.
     * 
     * @param eventWindow the {@link EventWindow}
     * @throws EventConsumerException a processing error. {@link EventLogProcessor} will catch and log the error.
     */
    public void start(EventWindow eventWindow) throws EventConsumerException;

    /**
     * Called for event
     * 
     * @param eventWindow
     * @param event
     */
    public void data(EventWindow eventWindow, Event event);

    /**
     * Called when processing of a {@link EventWindow} is complete.
     * {@link EventConsumer} should clean up resources. 
     * 
     * @param eventWindow
     */
    public void end(EventWindow eventWindow);

}
