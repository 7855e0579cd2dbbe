package com.fenlefen.metrics.generator;

/**
 * Counters gathered while writing metrics. The times are millisecond differences taken from
 * System.currentTimeMillis.
 */
public class MetricsDatabaseStats
{
	public int numMetricsWritten;
	public long totalBatchInsertTime = 0;
	
	// number of metric insert batches written
	public long numBatches = 0;
	public int newMGs = 0; 
	public int loadedMGs = 0;
	public long totalMetricGroupMapTime = 0;
}
