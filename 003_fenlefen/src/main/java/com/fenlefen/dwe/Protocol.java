/*
 * Base for protocols backed by a native handle; the native methods supply loopback connections and
 * the monitoring decision.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.http.Transaction;

public abstract class Protocol{
	private long cookie;
	
	protected Protocol(long cookie){
		this.cookie = cookie;
	}
	
	public native CachedConnection getLoopbackConnection(Service target, Transaction tx, Message cb); 
	
	public native boolean shouldMonitor();
}
