package com.fenlefen.dwe;

import com.fenlefen.circuit.InvocationContext;
import com.fenlefen.circuit.InvocationEngine;
import com.fenlefen.circuit.Message;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

/**
 * dwe native module providing run up or down circuits on back end
 * service state change
 * 
 *
 */
public class EndpointWatcher extends NativeModule {

	private Circuit upCircuit;
	private Circuit downCircuit;

	/**
	 * invoke the configured up or down circuit
	 * @param up true if endpoint came up
	 * @param host hostname or ip address of backend server
	 * @param service service on backend server
	 */
	public void invoke(boolean up, String host, String service) {
		// The scope is pushed before the message exists, and popped and disposed in finally.
		// Anything registered during the run is released even when the circuit throws.
		Disposer.pushForThread();
		Message m = new Message(null, this);
		m.put("endpoint.host", host);
		m.put("endpoint.port", service);
		// endpoint.state holds a boxed Boolean, and endpoint.port holds the service string.
		m.put("endpoint.state", up);
		Trace.info("invoke circuit for endpoint event "+host+":"+service+":"+up);
		try {
			InvocationEngine.processMessage(new InvocationContext(this, null, up ? upCircuit : downCircuit),m);
		} catch (Throwable t) {
			Trace.error("error running endpoint watcher circuit",t);
		} finally {
			m.complete();
			Disposer.popForThread().disposeAll();
		}
	}

	public void configure(ConfigContext pack, Entity e) throws EntityStoreException {
		super.configure(pack, e);
		ESPK upKey = e.getReferenceValue("up");
		ESPK downKey = e.getReferenceValue("down");
		// Both circuits are resolved once here, and invoke only picks between them.
		upCircuit = pack.getCircuit(upKey);
		downCircuit = pack.getCircuit(downKey);
	}
}
