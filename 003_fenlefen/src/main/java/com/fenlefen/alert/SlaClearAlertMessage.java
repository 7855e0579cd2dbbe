package com.fenlefen.alert;

/** Marker class to distinguish between SLA clears and amore usual Alert messages. */
public class SlaClearAlertMessage extends AlertMessage {
    
    /**
     * Always INFO level; AlertManager logs these as SLA events.
     */
    public SlaClearAlertMessage(String sourceId, String message) {
        super(sourceId, com.fenlefen.alert.AlertMessage.INFO, message);
    }
}
