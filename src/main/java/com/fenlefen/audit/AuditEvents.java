package com.fenlefen.audit;

import java.util.HashSet;
import java.util.Set;

/**
 * The audit event kinds by category, as kept in events.json.
 */
public class AuditEvents {
	private Set<EventCategory> categories = new HashSet<EventCategory>();

	public AuditEvents() {
	}

	public AuditEvents(Set<EventCategory> categories) {
		this.categories = categories;
	}

	public Set<EventCategory> getCategories() {
		return categories;
	}

	public void setCategories(Set<EventCategory> categories) {
		this.categories = categories;
	}
}
