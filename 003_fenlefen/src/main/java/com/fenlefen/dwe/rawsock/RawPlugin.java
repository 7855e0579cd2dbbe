package com.fenlefen.dwe.rawsock;

import com.fenlefen.circuit.Circuit;
import com.fenlefen.dwe.ConnectionInputStream;
import com.fenlefen.dwe.ConnectionOutputStream;
import com.fenlefen.es.ESPK;
import com.fenlefen.trace.Trace;

import java.io.IOException;

/**
 * Native Plugin to listen to one or more raw server sockets and do something when a connection
 * on one of those sockets arrives.
 */
public abstract class RawPlugin extends com.fenlefen.dwe.NativeModule {
	protected Circuit topCircuit;
	
	static {
		// Loaded once at class initialisation, so the native library is present before any
		// instance is created.
		System.loadLibrary("vrawsock");
	}

	public abstract void doCall(ConnectionDescriptor cd) throws IOException;
	
	public RawPlugin() {
	}

	public void load(com.fenlefen.dwe.LoadableModule parent, String type) {
		// The type argument is ignored; this module always loads as "JavaSocket".
		super.load(parent,"JavaSocket");
	}

	public void configure(com.fenlefen.precipitate.SolutionPack pack, com.fenlefen.es.Entity obj) throws com.fenlefen.es.EntityStoreException {
		super.configure(pack, obj);
		ESPK circuitPK = obj.getReferenceValue("filterCircuit");
		try {
			topCircuit = pack.cache.getCircuit(circuitPK);
		}
		catch(Exception e) {
			Trace.error(e);
			topCircuit = null;
		}
	}

	// Called from native code with a connection handle.
	private void invoke(long connection) throws IOException {	
		// Both streams wrap the same connection handle.
		ConnectionInputStream is = new ConnectionInputStream(connection);
		ConnectionOutputStream os = new ConnectionOutputStream(connection);
		ConnectionDescriptor cd =  new ConnectionDescriptor(is, os);
		doCall(cd);
	}
	
}
