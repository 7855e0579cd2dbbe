package com.fenlefen.circuit;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives every message created a CircuitTracker that records its circuit path.
 */
public class FilterPathTracker implements MessageCreationListener {

    private final Map<Message, CircuitTracker> trackers =
        Collections.synchronizedMap(new WeakHashMap<Message, CircuitTracker>());

    public FilterPathTracker() {
        Message.addCreationListener(this);
    }

    public void messageCreated(Message m, Object source) {
        CircuitTracker ct = new CircuitTracker();
        trackers.put(m, ct);
        m.addMessageListener(ct);
    }

    /**
     * The tracker of the message, or null for a message created before this tracker.
     */
    public CircuitTracker getCircuitTracker(Message m) {
        return trackers.get(m);
    }

    public void dispose() {
        Message.removeCreationListener(this);
        trackers.clear();
    }
}
