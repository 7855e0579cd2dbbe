/*
 * Checked exception type declaring no members of its own.
 */
package com.fenlefen.kps.storeImpl.cassandra;

public class InUseException extends Exception {

	

}
