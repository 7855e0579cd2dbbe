/*
 * Holds one audit event kind as a mutable bean whose equality and hash cover its id, description
 * and enabled flag together.
 */
package com.fenlefen.audit;

import java.util.Objects;

/**
 * An audit event kind: its id, its description and whether it is recorded.
 */
public class Event {
	private int id;
	private String desc;
	/**
	 * New instances are recorded until setEnabled(false) is called.
	 */
	private boolean enabled = true;

	public Event() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Event)) {
			return false;
		}
		Event e = (Event) other;
		// Two events with the same id but a different desc or enabled flag are unequal, and
		// changing either field changes the hash, so an Event held in a HashSet must not be
		// changed in place.
		return id == e.id && enabled == e.enabled && Objects.equals(desc, e.desc);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, desc, enabled);
	}
}
