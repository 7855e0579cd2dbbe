/*
 * Lists the two payload storage choices: none or filesystem.
 */
package com.fenlefen.opentraffic;

public enum PayloadStorageMethod {
	NONE, FILESYSTEM
}
