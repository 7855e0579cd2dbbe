/*
 * Sink for event records: log receives a flat argument array, and getConfig returns the settings
 * in use.
 */
package com.fenlefen.metrics.eventlog.logger;

public interface EventLogger {
	void log(Object... args);
	Config getConfig();
}
