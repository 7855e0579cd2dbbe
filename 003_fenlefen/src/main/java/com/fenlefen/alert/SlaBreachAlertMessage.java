package com.fenlefen.alert;

/** Marker class to distinguish between SLAs breach and amore usual Alert messages. */
public class SlaBreachAlertMessage extends AlertMessage {
    
    /**
     * Always WARN level; AlertManager counts these as SLA breaches.
     */
    public SlaBreachAlertMessage(String sourceId, String message) {
        super(sourceId, com.fenlefen.alert.AlertMessage.WARN, message);
    }

    /**
     * The breach's duration and expiry are not kept.
     */
    public SlaBreachAlertMessage(String sourceId, String message, String duration, String expiry) {
        this(sourceId, message);
    }
}
