package com.fenlefen.audit;

import com.fenlefen.api.domain.controller.AuditEventController;
import com.fenlefen.trace.Trace;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton holding every audit event read from the events file, keyed by ID. All access to the
 * map and the read flag goes through one read-write lock.
 */
public class EventMap {
	private static final String AUDIT_SERVICE_CATEGORY = "Service events";
	private static final String CONFIG_DEPLOYMENT_CATEGORY = "Configuration events";
	private static final String TOPOLOGY_CATEGORY = "Topology events";
	private static final String ADMIN_USERS_CATEGORY = "User Store events";
	private static final String API_USER_CATEGORY = "User events";
	private static final String API_ORG_CATEGORY = "Organization events";
	private static final String API_APP_CATEGORY = "Application events";
	private static final String API_MANAGEMENT_CATEGORY = "Management events";
	private static final String PORTAL_CATEGORY = "API Manager Admin";
	private static final String KPS_CATEGORY = "KPS events";
	private static final String ANALYTICS_CATEGORY = "Analytics";
	private static final String COMMS_CATEGORY = "Communication events";
	private static final String SESSIONS_CATEGORY = "Session events";
	
	private EventMap() {
		try {
			updateFromDisk();
		} catch (Exception e) {
			Trace.error("Error loading audit events configuration: " + e);
		}
	}
	
	/**
	 * The instance fields are initialized before the constructor body runs, even though they are
	 * declared later, so the first read from disk already has its lock and map.
	 */
	private static final EventMap instance = new EventMap();
	
	/**
	 * While no read has succeeded, each call retries the disk read once. A second failure throws
	 * IllegalStateException to the caller.
	 */
	public static EventMap getInstance() {
		// if we did not succeed in a previous attempt to read the events file, attempt once more
		if(!instance.isReadSuccessful()) {
			Trace.debug("Re-loading audit events configuration due to failed previous attempt");
			
			instance.updateFromDisk();
			
			// if this still did not succeed, throw an error
			if(!instance.isReadSuccessful()) {
				throw new IllegalStateException("Error loading audit events configuration");
			}
		}
		
		return instance;
	}

	/**
	 * Updates the in memory representation of the audit events based
	 * on disk.
	 */
	public void updateFromDisk() {
		rwl.writeLock().lock();
		try {
			// read into a separate map so a failed read keeps the current events
			TreeMap<Integer, Event> loaded = new TreeMap<>();

			// read from disk and populate our in-memory map
			AuditEventController aec = new AuditEventController();

			AuditEvents events = aec.readEvents();
			
			for(EventCategory category : events.getCategories()) {
				for(Event e : category.getEvents()) {
					if(Trace.isDebugEnabled()) {
						Trace.debug("eventID is " + e.getId() + " and description is " + e.getDesc());
					}
					
					// A duplicate ID is only logged. The event read later replaces the earlier
					// one.
					if(loaded.containsKey(e.getId())) {
						Trace.error("Duplicate Audit Event ID '" + e.getId() + "' detected when loading events file");
					}
					
					loaded.put(e.getId(), e);
				}
			}

			this.eventMap.clear();
			this.eventMap.putAll(loaded);

			// flag so we know the read was successful
			this.readSuccessful = true;
		} finally {
			rwl.writeLock().unlock();
		}
	}
	
	/**
	 * Returns an instance of <code>AuditEvents</code> containing all event categories
	 * and events.
	 * 
	 * @return		A <code>AuditEvents</code> object.
	 */
	public AuditEvents toAuditEvents() {
		rwl.readLock().lock();
		try {
			// break out our maps of events so we can put into proper categories
			NavigableMap<Integer, Event> auditMap 	= this.eventMap.subMap(1, true, 99, true);
			
			// User related events
			NavigableMap<Integer, Event> apiUserMap	= this.eventMap.subMap(100, true, 199, true);
	
			// Organization related
			NavigableMap<Integer, Event> apiOrgMap	= this.eventMap.subMap(300, true, 399, true);
	
			// Application related
			NavigableMap<Integer, Event> apiAppMap	= this.eventMap.subMap(500, true, 599, true);
			
			NavigableMap<Integer, Event> portalAppMap	= this.eventMap.subMap(700, true, 799, true);
			
			// Configuration deployments
			NavigableMap<Integer, Event> deployMap 	= this.eventMap.subMap(1000, true, 1199, true);
			
			// Key Property Service
			NavigableMap<Integer, Event> kpsMap 	= this.eventMap.subMap(1200, true, 1299, true);
	
			// Topology changes
			NavigableMap<Integer, Event> topologyMap 	= this.eventMap.subMap(1400, true, 1599, true);
	
			// Service users related
			NavigableMap<Integer, Event> adminUsersMap 	= this.eventMap.subMap(1600, true, 1799, true);
			
			// Analytics related
			NavigableMap<Integer, Event> analyticsMap 	= this.eventMap.subMap(1800, true, 1899, true);

			// API Management
			NavigableMap<Integer, Event> apiManagementMap 	= this.eventMap.subMap(2000, true, 2099, true);
	
			// Comms 
			NavigableMap<Integer, Event> commsMap 	= this.eventMap.subMap(2200, true, 2299, true);
			
			// Session 
			NavigableMap<Integer, Event> sessionsMap 	= this.eventMap.subMap(2400, true, 2499, true);
			
			// The category order is not kept in this HashSet. Each category gets a new set, but it
			// holds the same Event objects as the map, so enabling an event through the result
			// changes the live one.
			Set<EventCategory> categories = new HashSet<>();
			categories.add(new EventCategory(AUDIT_SERVICE_CATEGORY, new HashSet<Event>(auditMap.values())));
			categories.add(new EventCategory(CONFIG_DEPLOYMENT_CATEGORY, new HashSet<Event>(deployMap.values())));
			categories.add(new EventCategory(TOPOLOGY_CATEGORY, new HashSet<Event>(topologyMap.values())));
			categories.add(new EventCategory(ADMIN_USERS_CATEGORY, new HashSet<Event>(adminUsersMap.values())));
			categories.add(new EventCategory(API_USER_CATEGORY, new HashSet<Event>(apiUserMap.values())));
			categories.add(new EventCategory(API_ORG_CATEGORY, new HashSet<Event>(apiOrgMap.values())));
			categories.add(new EventCategory(API_APP_CATEGORY, new HashSet<Event>(apiAppMap.values())));
			categories.add(new EventCategory(PORTAL_CATEGORY, new HashSet<Event>(portalAppMap.values())));
			categories.add(new EventCategory(KPS_CATEGORY, new HashSet<Event>(kpsMap.values())));
			categories.add(new EventCategory(ANALYTICS_CATEGORY, new HashSet<Event>(analyticsMap.values())));
			categories.add(new EventCategory(API_MANAGEMENT_CATEGORY, new HashSet<Event>(apiManagementMap.values())));
			categories.add(new EventCategory(COMMS_CATEGORY, new HashSet<Event>(commsMap.values())));
			categories.add(new EventCategory(SESSIONS_CATEGORY, new HashSet<Event>(sessionsMap.values())));
			
			return new AuditEvents(categories);
		} finally {
			rwl.readLock().unlock();	
		}
	}

	/**
	 * Enables or disables an audit event
	 * @param id
	 * @param enabled
	 * @return The event that was updated, or null if no event with the given ID was found
	 */
	public Event setEventEnabled(int id, boolean enabled) {
		rwl.readLock().lock();
		try {
			// Only the Event object changes, not the map. The next updateFromDisk replaces every
			// Event, which drops this setting.
			Event event = eventMap.get(id);
			
			// null means no event with this ID exists
			if(event != null) {
				event.setEnabled(enabled);
			} 
			
			return event;
		} finally {
			rwl.readLock().unlock();	
		}
	}
	
	public boolean isEnabled(int eventId) {
		rwl.readLock().lock();
		try {
			// An unknown ID is logged and reported as enabled, so events missing from the file are
			// never suppressed.
			if(eventMap.containsKey(eventId)) {
				return eventMap.get(eventId).isEnabled();
			} else {
				Trace.error("No event with ID '" + eventId + "' exists in Event Map");
				// unknown events are treated as enabled
				return true;
			}
		} finally {
			rwl.readLock().unlock();
		}
	}
	
	public boolean isReadSuccessful() {
		rwl.readLock().lock();
		try {
			return readSuccessful;
		} finally {
			rwl.readLock().unlock();
		}
	}
	
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	/**
	 * A TreeMap is needed because toAuditEvents takes ordered subMap ranges from it.
	 */
	private final TreeMap<Integer, Event> eventMap = new TreeMap<>();
	private boolean readSuccessful;
}
