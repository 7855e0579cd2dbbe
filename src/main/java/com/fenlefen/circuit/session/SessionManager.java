package com.fenlefen.circuit.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions of the process by id; the admin user's session id travels in the cookie named
 * {@link #userCookieName}.
 */
public class SessionManager {
	public static final String userCookieName = "SESSIONID";

	private static final SessionManager instance = new SessionManager();

	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private SessionManager() {
	}

	public static SessionManager getInstance() {
		return instance;
	}

	public void put(String id, Session session) {
		sessions.put(id, session);
	}

	/** @return the live session of the id; an expired one is removed and null returned */
	public Session get(String id) {
		if (id == null) {
			return null;
		}
		Session session = sessions.get(id);
		if (session != null && session.hasExpired()) {
			sessions.remove(id, session);
			return null;
		}
		return session;
	}

	public void remove(String id) {
		if (id != null) {
			sessions.remove(id);
		}
	}

	/** Removes every session whose value of the name equals the value. */
	public void removeSessionBy(String name, Object value) {
		sessions.values().removeIf(s -> value != null && value.equals(s.getValue(name)));
	}
}
