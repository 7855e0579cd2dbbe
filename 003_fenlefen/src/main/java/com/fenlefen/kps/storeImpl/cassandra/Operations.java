/*
 * Package-private class with start and stop methods taking no arguments.
 */
package com.fenlefen.kps.storeImpl.cassandra;

class Operations {
	public void start() {
		
	}
	
	public void stop() {
	}
}
