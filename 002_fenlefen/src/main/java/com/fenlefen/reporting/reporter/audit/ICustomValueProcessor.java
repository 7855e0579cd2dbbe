/*
 * Contract that turns one string value into its processed form, possibly throwing ParseException.
 */
package com.fenlefen.reporting.reporter.audit;

import java.text.ParseException;

public interface ICustomValueProcessor {

	public String getProcessedValue(final String value) throws ParseException;
}
