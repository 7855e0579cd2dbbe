package com.fenlefen.api.reports.metrics.db;

/**
 * Class for common constants.
 */
public final class Constants {
	/**
	 * Callers match this key verbatim, so keep the spelling unchanged.
	 */
	public static final String PROCESSING_TIME_AVG = "processingTimeAvg";
	private Constants() {}
}
