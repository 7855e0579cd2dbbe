package com.fenlefen.alert;

/**
 * Core service that records a raised alert in the monitoring metrics and logs.
 */
public interface AlertNotificationService {

    public boolean updateMetrics(AlertEntry msg);
}
