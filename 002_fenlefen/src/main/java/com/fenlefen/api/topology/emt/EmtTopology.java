/*
 * Keeps the EMT topology and an in-memory registry of gateway instances in step, as a singleton.
 * Registering, deregistering and pinging run under one static lock. Each fetches the topology from
 * InternalTopologyService, edits it, raises its version, saves it, and only then changes
 * gatewayRegistry, which is keyed by instance ID. Every host, group and service change also writes
 * an audit event. initEmt reads EMT_ENABLED and starts two single-thread daemon schedulers, one
 * for GatewayMonitor and one for TopologyLogger. stop cancels both and runs the logger a last
 * time.
 */
package com.fenlefen.api.topology.emt;

import com.fenlefen.api.ApiError;
import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ValidationError;
import com.fenlefen.api.configuration.EmtRequestFilter;
import com.fenlefen.api.topology.InternalTopologyService;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Host;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.AuditData;
import com.fenlefen.emt.EmtUtils;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.net.InetAddress;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.BooleanUtils;

public class EmtTopology {

    /**
     * Created only when the TTL is non-zero, and runs GatewayMonitor.
     */
    private ScheduledExecutorService topMonScheduler;

    /**
     * Created only when TopologyLoggerConfig reports logging enabled.
     */
    private ScheduledExecutorService topLogScheduler;

    private GatewayMonitor gatewayMonitor;

    private TopologyLogger topLogger;

    /**
     * Package-private so EmtDomain can read it. Writes in this class happen under lock, while
     * readers such as the logger iterate it without the lock.
     */
    final ConcurrentHashMap<String, RegistryEntry> gatewayRegistry = new ConcurrentHashMap<>();

    private ScheduledFuture<?> gatewayFuture;
    private ScheduledFuture<?> topLogFuture;

    // Constants for predefined keys
    public static final String GROUPNAME = "groupName";
    public static final String INSTANCEID = "instanceID";
    public static final String HOSTADDRESS = "hostAddress";
    public static final String HOSTPORT = "hostPort";
    public static final String PRODUCT_VERSION = "productVersion";
    public static final String IMAGE = "image";
    /**
     * The fixed ID given to the single host that generateEmtTopology seeds.
     */
    private static final String HOST_ID_DEFAULT = "host-1";
    private static final String HTTPS = "https";
    private static int INITIAL_FILE_VERSION = 0;
    private static final String INTERNAL_ANM = "internal_admin_nm";
    private static int MANAGEMENT_PORT = 8090;

    /**
     * In seconds. The monitor receives TTL plus TIMEOUT_BUFFER, so the default gives 120 + 10 =
     * 130 seconds.
     */
    public static final int EMT_TOPOLOGY_TTL_DEFAULT = 120;        // 2 minutes default TTL
    /**
     * In seconds, shared by both schedulers as the delay before their first run.
     */
    public static final int INITIAL_DELAY = 60;
    public static final int POLLING_INTERVAL = 30;
    public static final int TIMEOUT_BUFFER = 10;

    public static final String EMT_ENABLED = "EMT_ENABLED";
    public static final String EMT_TOPOLOGY_TTL = "EMT_TOPOLOGY_TTL";

    /**
     * Passed to InternalTopologyService.saveNewTopology on every save made by this class.
     */
    private static final int SINGLE_TOPOLOGY_FILE = -1;
    private static final String SYSTEM_USERNAME = "System";

    /**
     * Static, so all locked sections contend on one object: registerGateway, deregisterGateway and
     * gatewayPing.
     */
    private static final Object lock = new Object();

    private static final EmtTopology instance = new EmtTopology();
    /**
     * Set true only at the end of a successful initEmt.
     */
    private static boolean emtEnabled = false;

    public static EmtTopology getInstance() {
        return instance;
    }

    public static boolean isEmtEnabled() {
        return emtEnabled;
    }

    //-- private constructor
    private EmtTopology() {
        // private constructor
    }

    /**
     * Checks the registry only, not the topology.
     */
    public boolean isGatewayRegistered(String instanceId) {
        return gatewayRegistry.containsKey(instanceId);
    }

    /**
     * Only the topology fetched here is edited, and nothing is saved until every check has passed.
     * A validation error or RuntimeException before saveNewTopology therefore leaves both the
     * stored topology and the registry unchanged. Returns the newly created service.
     */
    public Service registerGateway(GatewayDetails gatewayDetails, HttpHeaders receivedHeaders) throws WebApplicationException {

        Service service = null;
        Trace.debug("topology registerGateway start: " + gatewayDetails);

        synchronized (lock) {

            Topology copyTopology = InternalTopologyService.getTopology();

            // check if there are existing services running as same Host device, if yes then first
            // remove the reference of the devices.

            Collection<Service> replacedServices = Collections.emptyList();
            // An existing host with the gateway's address means a restarted or replaced instance.
            // Its old services are detached before the new one is added.
            Host previousHost = findHostByHostAddress(copyTopology, gatewayDetails.getHostAddress());
            if(previousHost != null) {
                // The host itself is kept, so the getHostByName lookup below finds it and reuses
                // its ID instead of creating a new host.
                replacedServices = removeHostFromTopology(previousHost, copyTopology, gatewayDetails.getGroupName());
            }

            Group group = copyTopology.getGroupByName(gatewayDetails.getGroupName());
            if (group == null) {
                group = createGroup(gatewayDetails.getGroupName(), copyTopology, receivedHeaders);
            }

            // Only this group is checked, so a service with the same name in another group is not
            // caught here.
            if (group.getServiceByName(gatewayDetails.getInstanceID()) != null) {
                Trace.error("Gateway not registered while the service exists: " + gatewayDetails);
                throw new RuntimeException("Gateway not registered while the service exists");
            }

            // lookup the Host ID by name, if not present then add it
            Host host = copyTopology.getHostByName(gatewayDetails.getHostAddress());
            if (host == null) {
                host = createHost(gatewayDetails.getHostAddress(), copyTopology, receivedHeaders);
            }

            // add the Service to the Host and Group
            service = createService(host, group, gatewayDetails, copyTopology, receivedHeaders);

            // Saved before touching the registry, so a failed save leaves registry entries as they
            // were.
            saveNewTopology(copyTopology);
            // Service names equal instance IDs, so this removes the matching registry entries.
            for (Service replacedService : replacedServices) {
                gatewayRegistry.remove(replacedService.getName());
            }
            // put replaces any entry for the same instance ID, giving it a fresh registration
            // time.
            gatewayRegistry.put(gatewayDetails.getInstanceID(), new RegistryEntry(gatewayDetails));
            Trace.info("Registered API Gateway: " + gatewayDetails);
        }
        return service;
    }

    /**
     * Removes every service on the host from its group, but keeps the host, and returns the removed
     * services. The caller removes the matching registry entries after the save.
     * A group emptied this way is kept if it is the group being registered into, so it is not
     * recreated.
     */
    private Collection<Service> removeHostFromTopology(Host host, Topology topology, String newGroupName) {

        // The collection is gathered before any removal and is returned to the caller, which uses
        // the service names to drop registry entries.
        Collection<Service> services = topology.getServicesOnHost(host.getId());
        for(Service service: services) {

            Group group = topology.getGroupForService(service.getId());
            group.removeService(service.getId());
            auditServiceDeletedUserName(SYSTEM_USERNAME, group, service);

            // if new group is same as previous one then no deletion only found Host and service on that host
            if(!group.getName().equals(newGroupName)) {
                // Emptied groups are removed except the target group, so registerGateway finds it
                // again instead of recreating it.
                if (removeGroupIfEmpty(group, topology)) {
                    auditGroupDeletedUserName(SYSTEM_USERNAME, group);
                }
            }
        }

        return services;
    }


    // look for the Host by name, return it if found
    private Host findHostByHostAddress(Topology topology, String hostAddress) {
        // Linear, case-sensitive scan. The first host whose name equals the address wins, and null
        // means none matched.
        Collection<Host> hosts = topology.getHosts();
        Host foundHost = null;
        for (Host host : hosts) {
            if (host.getName().equals(hostAddress)) {
                foundHost = host;
                break;
            }
        }
        return foundHost;
    }


    /**
     * Rejects local hosts in a multi-host domain, then takes a new ID from the topology's
     * generator, adds the host and audits it under the requesting user.
     */
    public Host createHost(String hostName, Topology copyTopology, HttpHeaders receivedHeaders) {

        Trace.debug("createHost '" + hostName);

        Host host = new Host(hostName);

        // only 1 'localhost' allowed
        if ((host.getName().equals("localhost") || host.getName().equals("127.0.0.1")) && copyTopology.getHosts().size() > 0) {
            Trace.error("Cannot add a host as '" + host.getName() + "' in a multi-host domain.");
            // throwValidationError always throws a 400 response, so execution stops here.
            throwValidationError("Invalid data", Host.class);
        }

        // no host can be added while a host named 'localhost' or '127.0.0.1' exists in the topology
        if ((copyTopology.getHostByName("localhost") != null || copyTopology.getHostByName("127.0.0.1") != null) && copyTopology.getHosts().size() > 0) {
            Trace.error("A host named 'localhost' or '127.0.0.1' exists in the topology, it must be renamed before another host can be added.");
            throwValidationError("Invalid data", Host.class);
        }
        // obtain IDs for the new host
        String id = copyTopology.generateID(Topology.EntityType.Host);

        host.setId(id);
        Trace.debug("Creating Host '" + host.getName() + "' [" + host.getId() + "]");

        // update the topology
        addHost(host, copyTopology);
        // The audit username comes from the request headers through ApiUtil.
        auditHostCreated(receivedHeaders, host);

        Trace.debug("Completed creating Host '" + host.getName() + "' [" + host.getId() + "] in Topology");
        return host;
    }

    protected void auditHostCreated(HttpHeaders headers, Host host) {
        logEventUserName(ApiUtil.getUsername(headers), 1400,
                "Created Host '" + host.getName() + "' [" + host.getId() + "] in Topology", new Audit.MetaDatum("hostID", host.getId()));
    }

    private void addHost(Host host, Topology topology) {
        Trace.debug("Adding Host");
        topology.addHost(host);
    }

    private void addGroup(Group group, Topology topology) {
        Trace.debug("Adding Group");
        topology.addGroup(group);
    }

    private void addService(String groupID, Service service, Topology topology) {
        Trace.debug("Adding Service");
        Group group = topology.getGroup(groupID);
        group.addService(service);
    }

    private void saveNewTopology(Topology copyTopology) {

        // Every save raises the version by one and restamps the time in epoch milliseconds, e.g.
        // version 5 is saved as 6.
        copyTopology.setVersion(copyTopology.getVersion() + 1);
        copyTopology.setTimestamp(System.currentTimeMillis());
        InternalTopologyService.saveNewTopology(copyTopology, SINGLE_TOPOLOGY_FILE);
    }

    private Group createGroup(String groupName, Topology copyTopology, HttpHeaders headers) {

        Trace.debug("createGroup start");

        // registerGateway only calls this after the same lookup returned null, so there this guard
        // does not fire.
        if (copyTopology.getGroupByName(groupName) != null) {
            Trace.error("Group already exists: " + groupName);
            throwValidationError("Invalid data", Group.class);
        }

        // create & add Group (which gets persisted)
        Group group = new Group(groupName);
        // Group names double as IDs, so two groups cannot share a name without sharing an ID.
        group.setId(groupName);
        addGroup(group, copyTopology);

        auditGroupCreated(headers, group);

        Trace.debug("allocated new Group id '" + group.getId() + "'");
        return group;
    }

    private void auditGroupCreated(HttpHeaders headers, Group group) {
        logEventUserName(ApiUtil.getUsername(headers), 1403, "Added Group '" + group.getName() + "' to Topology",
                new Audit.MetaDatum("groupID", group.getId()));
    }

    /**
     * Validates the instance and its group, removes the service, and drops the host and group if
     * either is left empty. The changes are saved before the registry entry is removed, all under
     * the lock. Any validation failure throws a 400 before anything is saved.
     */
    public void deregisterGateway(GatewayDetails gatewayDetails, String username) {

        synchronized (lock) {

            Topology copyTopology = InternalTopologyService.getTopology();

            String instanceId = gatewayDetails.getInstanceID();
            String groupName = gatewayDetails.getGroupName();

            // Services are named by instance ID, so the lookup is by name.
            Service service = copyTopology.getServiceByName(instanceId);
            if (service == null) {
                Trace.error("Cannot delete service id: " + instanceId + " as does not exist.");
                throwValidationError("Invalid data", Group.class);
            }

            Group group;
            // instances in EMT are associated to their groupName and so are de-registration requests
            if (groupName != null) {
                group = copyTopology.getGroupByName(groupName);
                // if group exists then it should match the Group assigned to the instance
                if (group != null && !group.equals(copyTopology.getGroupForService(service.getId()))) {
                    Trace.error("Group does not match service group: " + instanceId);
                    throwValidationError("Invalid data", Group.class);
                }
            } else { // EMT instances wouldn't have to take this branch but other clients might
                group = copyTopology.getGroupForService(service.getId());
            }

            if (group == null) {
                Trace.error("Group does not exist: " + groupName);
                throwValidationError("Invalid data", Group.class);
            }

            // remove the Service and if the Host/Group are empty clean them up too
            group.removeService(service.getId());
            auditServiceDeletedUserName(username, group, service);

            // if no other services remain on this host, remove the host from the topology
            Host host = copyTopology.getHost(service.getHostID());
            // Host and group deletions are each audited only when the removal actually happened.
            if (removeHostIfEmpty(host.getId(), copyTopology))
                auditHostDeletedUserName(username, host);

            if (removeGroupIfEmpty(group, copyTopology))
                auditGroupDeletedUserName(username, group);

            saveNewTopology(copyTopology);

            gatewayRegistry.remove(instanceId);

            Trace.info("Deregistered API Gateway: " + gatewayDetails);
        }
    }

    /**
     * True only when no services remain on the host and it was removed.
     */
    private boolean removeHostIfEmpty(String hostId, Topology topology) {
        boolean removed = false;
        if (topology.getServicesOnHost(hostId).size() == 0) {
            topology.removeHost(hostId);
            removed = true;
        }
        return removed;
    }

    /**
     * True only when the group holds no services and was removed.
     */
    private boolean removeGroupIfEmpty(Group group, Topology topology) {
        boolean removed = false;
        if (group.getServices().size() == 0) {
            topology.removeGroup(group);
            removed = true;
        }
        return removed;
    }


    /**
     * Name and ID are both the instance ID, which is what lets registry keys and service names
     * line up. The gateway's host port becomes the management port, and the version and image go
     * in as tags.
     */
    public Service createService(Host host, Group group, GatewayDetails gatewayDetails, Topology copyTopology, HttpHeaders receivedHeaders) {

        Trace.debug("createService start");

        Service service = new Service();

        service.setName(gatewayDetails.getInstanceID());
        service.setScheme(HTTPS);
        service.setEnabled(true);
        service.setManagementPort(gatewayDetails.getHostPort());

        service.setHostID(host.getId());
        service.setId(gatewayDetails.getInstanceID());

        Map<String, String> tags = new HashMap<>();
        tags.put(PRODUCT_VERSION, gatewayDetails.getProductVersion());
        tags.put(IMAGE, gatewayDetails.getImage());

        service.setTags(tags);

        // Added through the group's ID, so the group must already be in the topology.
        addService(group.getId(), service, copyTopology);

        return service;
    }

    /**
     * Builds a fresh EMT topology with one host named after this machine and one group holding the
     * node manager service, then saves it. Any failure, including hostname lookup, is rethrown as
     * IllegalStateException.
     */
    public Topology generateEmtTopology() {

        Topology topology = null;
        try {
            topology = new Topology();
            com.fenlefen.dwe.Service nodeManagerService = com.fenlefen.dwe.Service.getInstance();
            topology.setId(nodeManagerService.getDomainID());
            topology.setEmtEnabled(true);
            // Starts at INITIAL_FILE_VERSION, 0. saveNewTopology below raises it to 1 before
            // writing.
            topology.setVersion(INITIAL_FILE_VERSION);
            topology.setTimestamp(System.currentTimeMillis());
            topology.setProductVersion("7.7.0");

            Map<Topology.EntityType, Integer> uniqueIdCounters = new HashMap<>();
            uniqueIdCounters.put(Topology.EntityType.Host, 2);
            uniqueIdCounters.put(Topology.EntityType.Group, 2);
            uniqueIdCounters.put(Topology.EntityType.NodeManager, 2);

            topology.setUniqueIdCounters(uniqueIdCounters);

            Host host = new Host();
            // getLocalHost can throw UnknownHostException, which the catch below wraps.
            String hostName = InetAddress.getLocalHost().getCanonicalHostName();
            host.setName(hostName);
            host.setId(HOST_ID_DEFAULT);

            topology.addHost(host);

            Service service = new Service();
            service.setType(Topology.ServiceType.nodemanager);
            service.setName(nodeManagerService.getName());
            service.setScheme(HTTPS);
            service.setEnabled(true);
            service.setManagementPort(MANAGEMENT_PORT);
            service.setHostID(host.getId());
            service.setId(nodeManagerService.getServiceID());

            Map<String, String> tags = new HashMap<>();
            tags.put(INTERNAL_ANM, "true");

            service.setTags(tags);

            Group group = new Group(nodeManagerService.getGroupName());
            group.setId(nodeManagerService.getGroupID());
            group.setLock(null);
            group.addService(service);

            topology.addGroup(group);

            saveNewTopology(topology);
            Trace.debug("EMT topology generated.");

        } catch (Exception e) {
            throw new IllegalStateException("Unable to update hostname for E-ANM ", e);
        }
        return topology;
    }


    /**
     * Returns at once if a monitor already exists, and does nothing further when the TTL is 0. The
     * TTL is read from EMT_TOPOLOGY_TTL with default 120 and bounds 0 and Integer.MAX_VALUE.
     */
    private void startGatewayMonitor() {

        Trace.debug("startGatewayMonitor start");

        if (gatewayMonitor != null) {
            return;
        }

        int emtTtl = EmtUtils.getIntFromEnv(EMT_TOPOLOGY_TTL, EMT_TOPOLOGY_TTL_DEFAULT,
        		0, Integer.MAX_VALUE);

        if (emtTtl == 0) {
            Trace.info("EMT Mode: Automatic removal of old instances from the topology is disabled");
        } else {

            Trace.debug("EMT Mode: Removing old instances from topology every " + POLLING_INTERVAL
            		+ " seconds. TTL for non-registering instances: " + emtTtl + " seconds");

            // Example: a TTL of 120 gives the monitor 130 seconds.
            gatewayMonitor = new GatewayMonitor(this, emtTtl + TIMEOUT_BUFFER);
            topMonScheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
            // Fixed delay: the first run comes 60 seconds after start, and each later run 30
            // seconds after the previous one ends.
            gatewayFuture = topMonScheduler.scheduleWithFixedDelay(gatewayMonitor, INITIAL_DELAY, POLLING_INTERVAL,
                                           TimeUnit.SECONDS);
        }
    }

    /**
     * Returns at once if a logger already exists.
     */
    private void startTopologyLogger() {

        if (topLogger != null)
            return;

        TopologyLoggerConfig topLogConfig = new TopologyLoggerConfig();
        if (topLogConfig.enabled) {
            topLogger = new TopologyLogger(topLogConfig, this);

            Trace.debug("Scheduling topology logger every " + topLogConfig.logIntervalSecs + " seconds");
            // possibly could share the topology monitor thread
            topLogScheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
            // The first run comes 60 seconds after start, then logIntervalSecs after each previous
            // run finishes.
            topLogFuture = topLogScheduler.scheduleWithFixedDelay(topLogger, INITIAL_DELAY, topLogConfig.logIntervalSecs,
                                          TimeUnit.SECONDS);
        }
    }

    /**
     * Pings from unknown instance IDs are ignored, with no registration and no error. For a known
     * instance the registration time is refreshed and the details are updated.
     */
    public void gatewayPing(GatewayDetails gwDetails) {
        synchronized (lock) {
            RegistryEntry registryEntry = gatewayRegistry.get(gwDetails.getInstanceID());
            if (registryEntry != null) {
                registryEntry.setRegistrationTime(LocalTime.now());

                // check for host address change
                String existingHostAddress = registryEntry.getHostAddress();
                String newHostAddress = gwDetails.getHostAddress();
                if (!existingHostAddress.equals(newHostAddress)) {

                    // Drops whichever host already carries the new address, along with its
                    // services and their registry entries, and saves. This happens before the
                    // rename so two hosts never share a name.
                    removeHost(newHostAddress); // remove any existing entry with new host address
                    // Renames this instance's host and saves again only if the name differs.
                    updateHostAddress(gwDetails.getInstanceID(), newHostAddress);
                    // The old entry's count is added to the incoming details before they replace
                    // it, so transactions since the last log are not lost.
                    gwDetails.incrementTransactions(registryEntry.getGatewayDetails().getTransactions()); // keep transactions counted since the last log
                    registryEntry.setGatewayDetails(gwDetails); // update registry entry with the new host address

                    Trace.info("Service " + gwDetails.getInstanceID() + " host address changed from " + existingHostAddress + " to " + newHostAddress);
                } else {
                    // host address unchanged: refresh the registry entry's host, cpu cores, licensed features and transactions

                    registryEntry.getGatewayDetails().setParentHostID(gwDetails.getParentHostID());
                    registryEntry.getGatewayDetails().setParentCpuCores(gwDetails.getParentCpuCores());
                    registryEntry.getGatewayDetails().setLicensedFeatures(gwDetails.getLicensedFeatures());
                    // Added rather than set, so counts build up across pings until the logger
                    // takes them.
                    registryEntry.getGatewayDetails().incrementTransactions(gwDetails.getTransactions());
                }
            }
        }
    }

    /**
     * Runs inside gatewayPing's lock. Does nothing when no host has this name. Otherwise it
     * removes the host, its services and any group they leave empty, saves once, then drops the
     * matching registry entries.
     */
    private void removeHost(String name) {
        Topology copyTopology = InternalTopologyService.getTopology();
        Host host = copyTopology.getHostByName(name);
        if (host != null) {
            Collection<Service> services = copyTopology.getServicesOnHost(host.getId());
            for (Service service : services) {
                Group group = copyTopology.getGroupForService(service.getId());
                //remove service from the group
                group.removeService(service.getId());
                auditServiceDeletedUserName(SYSTEM_USERNAME, group, service);
                // Unlike removeHostFromTopology, no group is spared here, so every emptied group
                // is deleted.
                if(group.getServices().isEmpty()) {
                    copyTopology.removeGroup(group);
                    auditGroupDeletedUserName(SYSTEM_USERNAME, group);
                }
            }
            copyTopology.removeHost(host);
            auditHostDeletedUserName(SYSTEM_USERNAME, host);

            saveNewTopology(copyTopology);
            // The registry entries go only once the save has succeeded.
            for (Service service : services) {
                gatewayRegistry.remove(service.getId());
            }
        }
    }

    /**
     * Saves only when the host name actually changes. A missing service is traced and nothing is
     * saved.
     */
    private void updateHostAddress(String instanceID, String hostAddress) {
        Topology copyTopology = InternalTopologyService.getTopology();
        Service service = copyTopology.getServiceByName(instanceID);
        if (service != null) {
            Host host = copyTopology.getHost(service.getHostID());
            if (host != null && !host.getName().equals(hostAddress)) {
                host.setName(hostAddress);
                // persist the updated host address
                saveNewTopology(copyTopology);
            }
        } else
            Trace.error("Service " + instanceID + " not found in topology.");
    }

    // methods to handle Emt Mode

    public void initEmt() {
        // BooleanUtils.toBoolean accepts words such as true, on or yes in any case. A missing
        // variable or any other value leaves EMT off.
        String emtEnv = EmtUtils.getenv(EMT_ENABLED);
        boolean enabled = BooleanUtils.toBoolean(emtEnv);
        if (enabled) {
            try {
                Trace.info("EMT Mode enabled");

                startGatewayMonitor();
                startTopologyLogger();

                EmtUtils.setTraceLevel();
                // Set only after both schedulers and the trace level are in place. On an exception
                // it stays false, and stop undoes whatever had started.
                emtEnabled = true;

                EmtRequestFilter.setEmtEnabled(emtEnabled);
            } catch (Exception e) {
                Trace.error("Error initializing EMT Mode - turning OFF", e);
                this.stop();
            }
        } else {
            Trace.debug("EMT Mode disabled");
        }
    }

    /**
     * Tells the monitor to quit and cancels both futures without interrupting a running task. It
     * then shuts the schedulers down and runs the logger once on the calling thread. Nulling
     * gatewayMonitor and topLogger lets their start methods' guards allow a later restart.
     */
    public void stop() {

        Trace.debug("EMT Topology stop");
        
        if (gatewayMonitor != null){
            gatewayMonitor.quit();
            gatewayMonitor = null;
        }

        if(gatewayFuture != null)
            gatewayFuture.cancel(false);
        if(topMonScheduler != null)
            topMonScheduler.shutdown();

        if(topLogFuture != null)
            topLogFuture.cancel(false);
        if(topLogScheduler != null)
            topLogScheduler.shutdown();

        if(topLogger != null) {
            // This final synchronous run emits records for whatever accumulated since the last
            // scheduled run.
            topLogger.run();
            topLogger = null;
        }
    }

    /**
     * Always throws a 400 response with a ValidationError body. Callers rely on this, so no code
     * after a call runs on that path.
     */
    protected <T> void throwValidationError(String msg, Class<T> type) {
        ApiError error = new ValidationError("Invalid data");
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(new ApiResponse(error)).type("application/json").build());
    }

    protected void auditHostDeletedUserName(String username, Host host) {
        logEventUserName(username, 1401, "Removed Host '" + host.getId() + "' from Topology", new Audit.MetaDatum("hostID",
                host.getId()));
    }

    /**
     * Every event is written with outcome "success" and the given metadata, and its message is
     * also traced at debug.
     */
    private void logEventUserName(String userName, int eventID, String msg, Audit.MetaDatum... metaData) {
        AuditData data = new AuditData(msg, eventID, userName, "success", "");
        data.addToMetaData(metaData);
        Audit.write(data);
        Trace.debug(msg);
    }

    protected void auditGroupDeletedUserName(String username, Group group) {
        logEventUserName(username, 1404, "Deleted Group '" + group.getName() + "' from Topology", new Audit.MetaDatum("groupID"
                , group.getId()));
    }

    protected void auditServiceDeletedUserName(String username, Group group, Service service) {
        logEventUserName(username, 1407, "Removed Service '" + service.getName() + "' from Group '" + group.getName() +
                        "' in Topology", new Audit.MetaDatum("serviceID", service.getId()), new Audit.MetaDatum("groupID",
                group.getId()));
    }

    /**
     * Non-static inner class holding a gateway's current details and the local time of its last
     * registration or ping. LocalTime carries no date.
     */
    class RegistryEntry {

        /**
         * Set on construction, so a new entry counts as just registered.
         */
        private LocalTime lastRegistrationTime = LocalTime.now();
        private GatewayDetails gatewayDetails;

        public RegistryEntry(GatewayDetails gatewayDetails) {
            this.gatewayDetails = gatewayDetails;
        }

        @Override
        public String toString() {
            return "RegistryEntry{" +
                    "lastRegistrationTime=" + lastRegistrationTime +
                    ", hostAddress=" + gatewayDetails.getHostAddress() +
                    '}';
        }

        public LocalTime getRegistrationTime() {
            return lastRegistrationTime;
        }

        public void setRegistrationTime(LocalTime registrationTime) {
            this.lastRegistrationTime = registrationTime;
        }

        public String getHostAddress() {
            return gatewayDetails.getHostAddress();
        }

        public GatewayDetails getGatewayDetails() {
            return gatewayDetails;
        }

        public void setGatewayDetails(GatewayDetails gatewayDetails) {
            this.gatewayDetails = gatewayDetails;
        }
    }
}
