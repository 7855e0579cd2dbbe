/*
 * Declares the process-wide monitor: attaching and releasing a database logger, logging alerts and
 * telling whether monitoring is enabled.
 */
package com.fenlefen.runtime.interfaces;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.log.database.DatabaseLogger;

/**
 * The process-wide metrics monitor.
 */
public interface GlobalMetricsMonitor {
    void registerDatabaseLogger(DatabaseLogger logger);

    void releaseDatabaseLogger();

    void logAlert(AlertEntry alert);

    boolean monitoringEnabled();
}
