package com.fenlefen.statistics;

/**
 * Marker interface with no methods; MessageMetrics implements it.
 */
public interface Metrics {
}
