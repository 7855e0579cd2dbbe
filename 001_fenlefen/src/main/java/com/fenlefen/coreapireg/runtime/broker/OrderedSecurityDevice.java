package com.fenlefen.coreapireg.runtime.broker;

import com.fenlefen.circuit.Message;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.coreapireg.runtime.AuthResult;
import com.fenlefen.coreapireg.runtime.SecurityDevice;
import com.fenlefen.es.Entity;

/**
 * Simple decorator used to order security devices
 */
public class OrderedSecurityDevice implements SecurityDevice, Comparable<OrderedSecurityDevice> {

	/** The actual security device */
	private final SecurityDevice decorated;

	/** The order of the security device */
	private final int order;

	/**
	 * The one and only constructor of the decorator
	 * 
	 * @param decorated The actual security device that is being decorated
	 * @param order The order of the device
	 */
	public OrderedSecurityDevice(SecurityDevice decorated, int order) {
		// configure and authenticate pass straight through; only the order is added.
		this.decorated = decorated;
		this.order = order;
	}

	/**
	 * Returns a positive integer, a negative integer or 0 depending on whether the current object comes before, after
	 * or in the same order compared to the supplied parameter
	 * 
	 * @param o The security device that is to be compared
	 * @return The result of the comparison
	 */
	public int compareTo(OrderedSecurityDevice o) {
		// A lower order sorts first, e.g. 1 against 3 gives -2.
		return order - o.order;
	}

	@Override
	public void configure(Entity e, ConfigContext sp) {
		decorated.configure(e, sp);
	}

	@Override
	public AuthResult authenticate(Message m, boolean lastAttempt) {
		return decorated.authenticate(m, lastAttempt);
	}
}
