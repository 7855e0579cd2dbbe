package com.fenlefen.audit;

import com.fenlefen.api.domain.controller.AuditEventController;
import com.fenlefen.trace.Trace;

import java.util.HashSet;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Singleton map of audit event id to Event, guarded by a read/write lock. Ids are kept sorted so
 * categories can be cut out by id range.
 */
public class EventMap implements IEventMap {

    /*
     * The category names
     */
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

    /**
     * The instance fields, lock and map, are set up before this runs, so loading here is possible.
     */
    private EventMap() {
        try {
            updateFromDisk();
        } catch (Exception e) {
            Trace.error("Error loading audit events configuration: " + e);
        }
    }

    /**
     * Created at class load. A failed first read is retried in getInstance.
     */
    private static final EventMap instance = new EventMap();

    /**
     * Get the event map instance. Does not require synchronization, as an
     * initialized instance is already constructed (safe publication through
     * static final field). If the map was never successfully read from disk,
     * attempt to read it again, in case disk config error has been resolved
     */
    public static EventMap getInstance() {
        // Only one retry is made per call. If it also fails, the caller gets an
        // IllegalStateException rather than an empty map.
        if (!instance.isReadSuccessful()) {
            Trace.debug("Re-loading audit events configuration due to failed previous attempt");
            instance.updateFromDisk();
            if (!instance.isReadSuccessful()) {
                // Ultimately throw an exception
                throw new IllegalStateException("Error loading audit events configuration");
            }
        }

        return instance;
    }

    /**
     * Reload the event map from the audit events configuration.
     */
    public void updateFromDisk() {
        // The write lock keeps readers from seeing the map while it is cleared and refilled.
        rwl.writeLock().lock();
        try {
            // Read into a separate map, so a read that throws keeps the current events.
            TreeMap<Integer, Event> loaded = new TreeMap<>();

            AuditEventController aec = new AuditEventController();
            AuditEvents events = aec.readEvents();

            for (EventCategory category : events.getCategories()) {
                for (Event e : category.getEvents()) {
                    if (Trace.isDebugEnabled()) {
                        Trace.debug("eventID is " + e.getId() + " and description is " + e.getDesc());
                    }
                    if (loaded.containsKey(e.getId())) {
                        // Duplicates are only reported; the later event replaces the earlier one
                        Trace.error("Duplicate Audit Event ID '" + e.getId() + "' detected when loading events file");
                    }
                    loaded.put(e.getId(), e);
                }
            }

            eventMap.clear();
            eventMap.putAll(loaded);

            // Set only after every event has been loaded without an exception.
            readSuccessful = true;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public AuditEvents toAuditEvents() {
        rwl.readLock().lock();
        try {

            /*
             * Category ranges defined: -
             * 
             * 1 - 99: Service events 100 - 199: User events 300 - 399:
             * Organization events 500 - 599: Application events 700 - 799:
             * Portal Administration 1000 - 1199: Config/Deployment events 1200
             * - 1299: KPS events 1400 - 1599: Topology management 1600 - 1799:
             * Admin Users 1800 - 1899: Analytics 2000 - 2099: Management events
             * 2200 - 2299: Communication events 2400 - 2499: Session events
             */
            NavigableMap<Integer, Event> auditMap = eventMap.subMap(1, true, 99, true);
            NavigableMap<Integer, Event> apiUserMap = eventMap.subMap(100, true, 199, true);
            NavigableMap<Integer, Event> apiOrgMap = eventMap.subMap(300, true, 399, true);
            NavigableMap<Integer, Event> apiAppMap = eventMap.subMap(500, true, 599, true);
            NavigableMap<Integer, Event> portalAppMap = eventMap.subMap(700, true, 799, true);
            NavigableMap<Integer, Event> deployMap = eventMap.subMap(1000, true, 1199, true);
            NavigableMap<Integer, Event> kpsMap = eventMap.subMap(1200, true, 1299, true);
            NavigableMap<Integer, Event> topologyMap = eventMap.subMap(1400, true, 1599, true);
            NavigableMap<Integer, Event> adminUsersMap = eventMap.subMap(1600, true, 1799, true);
            NavigableMap<Integer, Event> analyticsMap = eventMap.subMap(1800, true, 1899, true);
            NavigableMap<Integer, Event> apiManagementMap = eventMap.subMap(2000, true, 2099, true);
            NavigableMap<Integer, Event> commsMap = eventMap.subMap(2200, true, 2299, true);
            NavigableMap<Integer, Event> sessionsMap = eventMap.subMap(2400, true, 2499, true);

            Set<EventCategory> categories = new HashSet<>();

            // One EventCategory for each named sub-map above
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

    public Event setEventEnabled(int id, boolean enabled) {
        // Only the read lock is taken, because the map entries are not added or removed; the flag
        // is set on the stored Event itself.
        rwl.readLock().lock();
        try {
            Event event = eventMap.get(id);
            if (event != null) {
                event.setEnabled(enabled);
            }

            // Returns null if the id is unknown; nothing is created.
            return event;
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Look up ID in map, providing default fallback of enabled
     * 
     * @param eventId the event ID to look up
     * @return whether the event is enabled, true if the ID is unknown
     */
    public boolean isEnabled(int eventId) {
        rwl.readLock().lock();
        try {
            // An unknown id is logged as an error and treated as enabled, so its events are still
            // audited.
            if (eventMap.containsKey(eventId)) {
                return eventMap.get(eventId).isEnabled();
            } else {
                Trace.error("No event with ID '" + eventId + "' exists in Event Map");
                return true;
            }
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * @return value indicating if read was successful
     */
    public boolean isReadSuccessful() {
        // Read under the lock so a reload in progress is seen consistently.
        rwl.readLock().lock();
        try {
            return readSuccessful;
        } finally {
            rwl.readLock().unlock();
        }
    }

    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final TreeMap<Integer, Event> eventMap = new TreeMap<>();

    private boolean readSuccessful;

}
