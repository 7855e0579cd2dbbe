/*
 * Chooses event output: the Log4j file configuration or native standard output.
 */
package com.fenlefen.opentraffic;

public enum OpenTrafficLoggerMethod {
	FILE, STDOUT
}
