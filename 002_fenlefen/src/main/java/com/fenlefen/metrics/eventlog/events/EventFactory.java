/*
 * Picks the Event subclass for a decoded record from its "type" field: "customMetric" and
 * "transaction" get their own classes. Any other value, including a missing type, gets a plain
 * Event.
 */
package com.fenlefen.metrics.eventlog.events;

import java.util.HashMap;

public class EventFactory {
    public static Event createEvent(HashMap<String, Object> eventFields) {
        Event event = null;
        String type = (String) eventFields.get("type");

        if (type != null && type.equals("customMetric")) {
            event = new CustomMetricEvent(eventFields);
        } else if (type != null && type.equals("transaction")) {
            event = new TransactionEvent(eventFields);
        } else {
            event = new Event(eventFields);
        }

        return event;
    }
}
