/*
 * Groups audit event kinds under a category name, keeping the kinds in a set of Event values.
 */
package com.fenlefen.audit;

import java.util.HashSet;
import java.util.Set;

/**
 * A named group of audit event kinds.
 */
public class EventCategory {
	private String categoryName;
	/**
	 * Starts as an empty set; the two-argument constructor and setEvents keep the caller's set
	 * itself, so later changes to that set show here.
	 */
	private Set<Event> events = new HashSet<Event>();

	public EventCategory() {
	}

	public EventCategory(String categoryName, Set<Event> events) {
		this.categoryName = categoryName;
		this.events = events;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public Set<Event> getEvents() {
		return events;
	}

	public void setEvents(Set<Event> events) {
		this.events = events;
	}
}
