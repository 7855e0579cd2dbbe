package com.fenlefen.circuit.session;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session of a client: named values kept until the expiry time (milliseconds since the epoch).
 */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();
	private volatile long expiryTime;
	private volatile boolean ssoLogin;

	public Session(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public boolean hasExpired() {
		return System.currentTimeMillis() > expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	/** @return the value, or null */
	public Object getValue(String name) {
		return values.get(name);
	}

	/** Same as {@link #getValue(String)}. */
	public Object getAttribute(String name) {
		return getValue(name);
	}

	public void setIsSSOLogin(boolean ssoLogin) {
		this.ssoLogin = ssoLogin;
	}
}
