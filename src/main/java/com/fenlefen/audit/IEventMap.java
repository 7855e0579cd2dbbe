package com.fenlefen.audit;

/**
 * Which audit event kinds are recorded.
 */
public interface IEventMap {
	/** @return whether events of the id are recorded (true for an unknown id) */
	boolean isEnabled(int eventId);
}
