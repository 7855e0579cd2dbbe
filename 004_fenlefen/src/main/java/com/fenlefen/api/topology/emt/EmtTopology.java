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
import com.fenlefen.emt.ExternallyManagedTopology;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.net.InetAddress;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Keeps the externally managed topology in step with gateways that register and ping. All topology
 * changes are made under the shared lock: load the current topology, change it, save it with a
 * higher version.
 */
public class EmtTopology {

    private ScheduledExecutorService scheduler;
    private GatewayMonitor gatewayMonitor;

    // registered gateways keyed by instance id
    private final ConcurrentHashMap<String,RegistryEntry> gatewayRegistry = new ConcurrentHashMap<>();

    /**
     * This is static while the scheduler and monitor are per instance. Only the singleton returned
     * by getInstance ever sets it.
     */
    private static ScheduledFuture<?> gatewayFuture;

    public static final String GROUPNAME = "groupName";
    public static final String INSTANCEID = "instanceID";
    public static final String HOSTADDRESS = "hostAddress";
    public static final String HOSTPORT = "hostPort";
    public static final String PRODUCT_VERSION = "productVersion";
    public static final String IMAGE = "image";

    /**
     * This id is set directly rather than taken from generateID. It is used only for the E-ANM
     * host in generateEmtTopology.
     */
    private static final String HOST_ID_DEFAULT = "host-1";
    private static final String HTTPS = "https";

    /**
     * saveNewTopology adds one before writing, so a freshly generated topology is saved as version
     * 1.
     */
    private static int INITIAL_FILE_VERSION = 0;
    // tag marking the internal admin node manager
    private static String INTERNAL_ANM = "internal_admin_nm";
    /**
     * This is the management port given to the internal node manager service. Registered gateways
     * use their own hostPort instead.
     */
    private static int MANAGEMENT_PORT = 8090;

    // gateway registry timeout in seconds
    public static final int EMT_TOPOLOGY_TTL_DEFAULT = 2 * 60;

    /**
     * Seconds before the first monitor run. Later runs follow POLLING_INTERVAL.
     */
    public static final int INITIAL_DELAY = 1 * 60;
    // seconds between gateway monitor runs
    public static final int POLLING_INTERVAL = 30;
    // seconds added to the TTL before a gateway times out
    public static final int TIMEOUT_BUFFER = 10;

    public static final String EMT_ENABLED = "EMT_ENABLED";
    public static final String EMT_TOPOLOGY_TTL = "EMT_TOPOLOGY_TTL";


    /**
     * Holds the default until startGatewayMonitor reads EMT_TOPOLOGY_TTL from the environment.
     */
    private int emtTtl = EMT_TOPOLOGY_TTL_DEFAULT;

    /**
     * Passed to InternalTopologyService.saveNewTopology on every save from this class.
     */
    private static final int SINGLE_TOPOLOGY_FILE = -1;

    private static final String SYSTEM_USERNAME = "System";

    // registerGateway may be called in parallel
    private static final Object lock = new Object();
    /**
     * Created lazily by getInstance. The constructor is private, so there is one instance per
     * class loader.
     */
    private static EmtTopology emtTopology;
    private static boolean emtEnabled = false;

    public static void setEmtEnabled(boolean emtEnabled) {
        EmtTopology.emtEnabled = emtEnabled;
    }

    private EmtTopology() {
    }

    public synchronized static final EmtTopology getInstance() {
        if (emtTopology == null) {
            emtTopology = new EmtTopology();
        }
        return emtTopology;
    }

    public int getEmtTtl() {
        return emtTtl;
    }

    /**
     * The monitor's timeout is fixed when it is created. Changing the TTL afterwards does not
     * affect a monitor that is already running.
     */
    public void setEmtTtl(int emtTtl) {
        this.emtTtl = emtTtl;
    }

    /**
     * Checks only the in-memory registry, not the saved topology. After a restart the registry is
     * empty until gateways register again.
     */
    public boolean isGatewayRegistered(String instanceId) {
        boolean exists = false;
        if (gatewayRegistry.containsKey(instanceId)) {
            exists = true;
        }
        return exists;
    }

    //
    // Register a gateway
    //
    public Service registerGateway(GatewayDetails gatewayDetails, HttpHeaders receivedHeaders) throws WebApplicationException {
        // Registration order: drop whatever the host address already carries, make sure the group
        // exists, refuse a duplicate instance id, reuse or create the host, add the service, save,
        // and only then record the gateway in the registry. If the save throws, the registry is
        // left untouched.
        Service service = null;
        Trace.debug("topology registerGateway start: " + gatewayDetails);
        synchronized (lock) {
            // get current topology and create new copy
            Topology copyTopology = InternalTopologyService.getTopology();

            // A gateway re-registering from a known address replaces every service on that host,
            // including other instance ids. The host entry itself stays and is reused below.
            List<String> replacedInstanceIds = new ArrayList<>();
            Host previousHost = findHostByHostAddress(copyTopology, gatewayDetails.getHostAddress());
            if (previousHost != null) {
                for (Service previousService : copyTopology.getServicesOnHost(previousHost.getId())) {
                    replacedInstanceIds.add(previousService.getName());
                }
                copyTopology = removeHostFromTopology(previousHost, copyTopology, gatewayDetails.getGroupName());
            }

            // check group exists
            Group group = copyTopology.getGroupByName(gatewayDetails.getGroupName());
            // The group may still exist even after the previous host was cleared.
            // removeHostFromTopology never deletes the group named in the request.
            if (group == null) {
                group = createGroup(gatewayDetails.getGroupName(), copyTopology, receivedHeaders);
            }

            // check service does not exist
            if (group.getServiceByName(gatewayDetails.getInstanceID()) != null) {
                // This is reached when the instance id is already a service of this group on
                // another host address. It is a plain RuntimeException, not a 400 validation
                // response.
                Trace.error("Gateway not registered while the service exists: " + gatewayDetails);
                throw new RuntimeException("Gateway not registered while the service exists");
            }

            // Finds the host kept by removeHostFromTopology, so it keeps its existing id.
            Host host = copyTopology.getHostByName(gatewayDetails.getHostAddress());
            if (host == null) {
                host = createHost(gatewayDetails.getHostAddress(), copyTopology, receivedHeaders);
            }
            // create the service
            service = createService(host, group, gatewayDetails, copyTopology, receivedHeaders);

            // save topology with new service
            saveNewTopology(copyTopology);

            // The registry key is the instance id, which is the name of each replaced service.
            for (String replacedInstanceId : replacedInstanceIds) {
                gatewayRegistry.remove(replacedInstanceId);
            }
            // make service in registry
            gatewayRegistry.put(gatewayDetails.getInstanceID(), new RegistryEntry(LocalTime.now(), gatewayDetails.getHostAddress()));

            Trace.info("Registered API Gateway: " + gatewayDetails);
        }
        return service;
    }



    /** if an existing topology entry exists remove it */
    private Topology removeHostFromTopology(Host host, Topology topology, String newGroupName) {
        // Each service is removed from its group and audited under the System user; the caller
        // removes its registry entry after the save. Groups left empty are deleted, except the
        // group the gateway is about to join.
        Collection<Service> services = topology.getServicesOnHost(host.getId());
        for (Service service: services) {
            Group group = topology.getGroupForService(service.getId());
            group.removeService(service.getId());
            auditServiceDeletedUserName(SYSTEM_USERNAME, group, service);

            // Keeping the target group avoids auditing a delete followed straight away by a create
            // of the same group.
            if (!group.getName().equals(newGroupName)) {
                if (removeGroupIfEmpty(group, topology)) {
                    auditGroupDeletedUserName(SYSTEM_USERNAME, group);
                }
            }
        }
        // caller saves the new topology
        return topology;
    }

    /** find host by host address */
    private Host findHostByHostAddress(Topology topology, String hostAddress) {
        // Matches the host name exactly against the reported address and returns null if nothing
        // matches.
        Collection<Host> hosts = topology.getHosts();
        Host foundHost = null;
        for (Host host: hosts) {
            if (host.getName().equals(hostAddress)) {
                foundHost = host;
                break;
            }
        }
        return foundHost;
    }


    public Host createHost(String hostName, Topology copyTopology, HttpHeaders receivedHeaders) {
        Trace.debug("createHost '"+hostName);
        Host host = new Host(hostName);
        // cant have localhost
        if (host.getName().equals("localhost") || host.getName().equals("127.0.0.1")) {
            if (copyTopology.getHosts().size() > 0) {
                Trace.error("Cannot add a host as '"+host.getName()+"' in a multi-host domain.");
                // throwValidationError always throws, so the host is never added past this point.
                throwValidationError("Invalid data", Host.class);
            }
        }

        // cant have localhost
        if (copyTopology.getHostByName("localhost") != null || copyTopology.getHostByName("127.0.0.1") != null) {
            if (copyTopology.getHosts().size() > 0) {
                Trace.error("A host named 'localhost' or '127.0.0.1' exists in the topology, it must be renamed before another host can be added.");
                throwValidationError("Invalid data", Host.class);
            }
        }

        // get host id
        host.setId(copyTopology.generateID(Topology.EntityType.Host));

        Trace.debug("Creating Host '"+host.getName()+"' ["+host.getId()+"]");
        addHost(host, copyTopology);
        // audit
        auditHostCreated(receivedHeaders, host);
        Trace.debug("Completed creating Host '"+host.getName()+"' ["+host.getId()+"] in Topology");
        return host;
    }


    /**
     * Audit event 1400 for a created host, attributed to the user taken from the request headers.
     */
    protected void auditHostCreated(HttpHeaders headers, Host host) {
        logEventUserName(ApiUtil.getUsername(headers), 1400, "Created Host '"+host.getName()+"' ["+host.getId()+"] in Topology",
                new Audit.MetaDatum("hostID", host.getId()));
    }

    /**
     * Adds a Host to the Host collection in the Topology.
     *
     * @param host
     * @param topology
     */
    private void addHost(Host host, Topology topology) {
        Trace.debug("Adding Host");
        topology.addHost(host);
    }

    /**
     * Add a group to the Group collection in the Topology.
     *
     * @param group
     * @param topology
     */
    private void addGroup(Group group, Topology topology) {
        Trace.debug("Adding Group");
        topology.addGroup(group);
    }

    /**
     * Adds a Service to the Group within the Topology.
     *
     * @param groupID
     * @param service
     * @param topology
     */
    private void addService(String groupID, Service service, Topology topology) {
        Trace.debug("Adding Service");
        Group group = topology.getGroup(groupID);
        group.addService(service);
    }

    /**
     * Save/write out a new topology and update it in memory.
     *
     * @param copyTopology
     */
    private void saveNewTopology(Topology copyTopology) {
        // Every save increments the version by one and stamps the current time. A ping that
        // renames a host can save twice and raise the version by two.
        copyTopology.setVersion(copyTopology.getVersion() + 1);
        copyTopology.setTimestamp(System.currentTimeMillis());
        InternalTopologyService.saveNewTopology(copyTopology, SINGLE_TOPOLOGY_FILE);
    }


    /**
     * The group id is set to the group name, so group ids and names are the same for groups
     * created here. A duplicate name is rejected with a 400.
     */
    private Group createGroup(String groupName, Topology copyTopology, HttpHeaders headers) {
        Trace.debug("createGroup start");

        // check group does not already exist
        if (copyTopology.getGroupByName(groupName) != null) {
            Trace.error("Group already exists: "+groupName);
            throwValidationError("Invalid data", Group.class);
        }

        // create group
        Group group = new Group(groupName);
        // set id to group name
        group.setId(groupName);
        addGroup(group, copyTopology);
        // audit
        auditGroupCreated(headers, group);

        Trace.debug("allocated new Group id '"+group.getId()+"'");

        return group;
    }

    private void auditGroupCreated(HttpHeaders headers, Group group) {
        logEventUserName(ApiUtil.getUsername(headers), 1403, "Added Group '"+group.getName()+"' to Topology",
                new Audit.MetaDatum("groupID", group.getId()));
    }

    /**
     * Deregister a gateway and remove its service from the topology.
     * @param gatewayDetails details of the gateway to be removed.
     * @param username user to record in the audit log.
     */
    public void deregisterGateway(GatewayDetails gatewayDetails, String username) {

        synchronized (lock) {
            // get current topology and create new copy
            Topology copyTopology = InternalTopologyService.getTopology();

            // Rules: the service must exist; if a group name is given, that group must hold the
            // service; with no group name, the service's own group is used. Any failure throws a
            // 400 before anything changes.
            String instanceId = gatewayDetails.getInstanceID();
            String groupName = gatewayDetails.getGroupName();

            Service service = copyTopology.getServiceByName(instanceId);
            if (service == null) {
                Trace.error("Cannot delete service id: "+instanceId+" as does not exist.");
                throwValidationError("Invalid data", Group.class);
            }

            Group group = null;
            if (groupName != null) {
                group = copyTopology.getGroupByName(groupName);
                if (group != null) {
                    if (!group.equals(copyTopology.getGroupForService(service.getId()))) {
                        Trace.error("Group does not match service group: "+instanceId);
                        throwValidationError("Invalid data", Group.class);

                    }
                }
            } else {
                group = copyTopology.getGroupForService(service.getId());
            }
            // Also reached when a group name is given but no group has that name.
            if (group == null) {
                Trace.error("Group does not exist: "+groupName);
                throwValidationError("Invalid data", Group.class);
            }

            // The service must be removed first, because the emptiness checks below count the
            // services that remain.
            group.removeService(service.getId());
            auditServiceDeletedUserName(username, group, service);

            Host host = copyTopology.getHost(service.getHostID());

            // Check to see if the host should be removed
            if (removeHostIfEmpty(host.getId(), copyTopology)) {
                auditHostDeletedUserName(username, host);
            }

            // Check to see if the group should be removed
            if (removeGroupIfEmpty(group, copyTopology)) {
                auditGroupDeletedUserName(username, group);
            }

            // Write out the modified topology
            saveNewTopology(copyTopology);

            // The registry entry is removed only after the save succeeds.
            gatewayRegistry.remove(instanceId);

            Trace.info("Deregistered API Gateway: "+gatewayDetails);
        }
    }

    /**
     * Check this host to see if there are any services available.  If not, remove the host from the Topology.
     *
     * @param hostId
     * @param topology
     *
     * @return true if host was removed, false otherwise.
     */
    private boolean removeHostIfEmpty(String hostId, Topology topology) {
        boolean removed = false;

        // A host is removed only when no services remain on it in this topology.
        if (topology.getServicesOnHost(hostId).size() == 0) {
            topology.removeHost(hostId);
            removed = true;
        }
        return removed;
    }

    /**
     * Remove a group if it does not contain any more services.
     *
     * @param group
     * @param topology
     *
     * @return true if group was removed, false otherwise.
     */
    private boolean removeGroupIfEmpty(Group group, Topology topology) {
        boolean removed = false;

        // Checks the group's own service list; the topology is not consulted.
        if(group.getServices().size() == 0) {
            topology.removeGroup(group);
            removed = true;
        }
        return removed;
    }


    /**
     * The service id and the service name are both set to the instance id. Lookups by name and by
     * id, and registry removal by either, therefore hit the same entry.
     */
    public Service createService(Host host, Group group, GatewayDetails gatewayDetails, Topology copyTopology, HttpHeaders receivedHeaders) {
        // create service
        Trace.debug("createService start");
        Service service = new Service();
        service.setName(gatewayDetails.getInstanceID());
        service.setScheme(HTTPS);
        service.setEnabled(true);
        // The management port is the port reported by the gateway.
        service.setManagementPort(gatewayDetails.getHostPort());
        service.setHostID(host.getId());

        // set id as instance id
        service.setId(gatewayDetails.getInstanceID());

        // Put the product version and image in the tags
        Map<String, String> tags = new HashMap<>();
        tags.put(PRODUCT_VERSION, gatewayDetails.getProductVersion());
        tags.put(IMAGE, gatewayDetails.getImage());
        service.setTags(tags);

        // add service
        addService(group.getId(), service, copyTopology);

        return service;
    }

    /**
     * Generate EMT topology - internal cluster topology to get hold of E-ANM.
     * Contains the following:
     *
     * 1. Hosts. The host the E-ANM is running on. Dependency of Service
     * 2. Services. The Service of the E-ANM. A Dependency of a Group
     * 3. Groups. As Service must always be in a group, a group is created with the internal ANM
     */
    public Topology generateEmtTopology() {
        // Builds and saves a new topology holding only the E-ANM: one host, one node manager
        // service, one group. Any failure, including local host name lookup, is rethrown as
        // IllegalStateException.
        Topology topology = null;

        try {
            topology = new Topology();

            // new topology
            com.fenlefen.dwe.Service nodeManagerService = com.fenlefen.dwe.Service.getInstance();
            topology.setId(nodeManagerService.getDomainID());
            topology.setEmtEnabled(true);
            // set version to 0
            topology.setVersion(INITIAL_FILE_VERSION);
            topology.setTimestamp(System.currentTimeMillis());
            topology.setProductVersion("7.6.2");

            // add topology unique id counters
             Map<Topology.EntityType, Integer> uniqueIdCounters = new HashMap<>();
             // Unique id counters are seeded at 2 for hosts, groups and node managers before any
             // generateID call.
             uniqueIdCounters.put(Topology.EntityType.Host, 2);
             uniqueIdCounters.put(Topology.EntityType.Group, 2);
             uniqueIdCounters.put(Topology.EntityType.NodeManager, 2);
             topology.setUniqueIdCounters(uniqueIdCounters);

             // add component hosts (for now just the E-ANM host)
             Host host = new Host();
             // getHostName is not guaranteed to be an ip address
             String hostName = InetAddress.getLocalHost().getHostName();
             host.setName(hostName);

             // host id must not clash with generated ids
             // as we cant get an ip address, make the host id a constant.
             host.setId(HOST_ID_DEFAULT);
             // The host must be present before the service refers to its id.
             topology.addHost(host);

             // create internal E-ANM component
             Service service = new Service();
             service.setType(Topology.ServiceType.nodemanager);
             service.setName(nodeManagerService.getName());
             service.setScheme(HTTPS);
             service.setEnabled(true);
             service.setManagementPort(MANAGEMENT_PORT);
             service.setHostID(host.getId());

             // set id as node manager service id
             service.setId(nodeManagerService.getServiceID());
             Map<String, String> tags = new HashMap<>();
             // This tag marks the service as the internal admin node manager rather than a
             // registered gateway.
             tags.put(INTERNAL_ANM, "true");
             service.setTags(tags);

             // add group
             Group group = new Group(nodeManagerService.getGroupName());
             group.setId(nodeManagerService.getGroupID());
             // The group starts with no lock.
             group.setLock(null);
             group.addService(service);
             topology.addGroup(group);

             // write topology
             saveNewTopology(topology);

             Trace.debug("EMT topology generated.");

        } catch (Exception e) {
            // Nothing is saved if the exception comes before saveNewTopology.
            throw new IllegalStateException("Unable to update hostname for E-ANM ", e);
        }

        return topology;
    }

    private void startGatewayMonitor() {
        Trace.debug("startGatewayMonitor start");
        // The monitor is created at most once. A TTL of 0 returns before creating it, so a later
        // call reads the environment again.
        if (gatewayMonitor == null) {
            // With no variable set, monitoring runs with the default TTL of 120 seconds.
            String emtTtlEnv = System.getenv("EMT_TOPOLOGY_TTL");
            if (emtTtlEnv != null) {
                try {
                    // A value that is not a number falls back to the default. Only an exact 0
                    // turns monitoring off.
                    emtTtl = Integer.valueOf(emtTtlEnv);
                }
                // set ttl to default
                catch(NumberFormatException e ) {
                    Trace.info("Gateway Monitor. Problem with value of EMT_TOPOLOGY_TTL: "+emtTtlEnv);
                    emtTtl = EMT_TOPOLOGY_TTL_DEFAULT;
                }
                // a TTL of 0 disables monitoring
                if (emtTtl == 0) {
                    // no monitoring
                    Trace.info("No E-Gateway monitoring.");
                    return;
                }
            }

            // A single daemon thread, so monitor runs never overlap and do not keep the JVM alive.
            scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
            // The monitor's timeout is TTL plus buffer: with the default, 120 + 10 = 130 seconds.
            gatewayMonitor = new GatewayMonitor(this, gatewayRegistry, emtTtl + TIMEOUT_BUFFER);
            // The first run is 60 seconds after start. Each later run starts 30 seconds after the
            // previous one ends.
            gatewayFuture = scheduler.scheduleWithFixedDelay(gatewayMonitor, INITIAL_DELAY, POLLING_INTERVAL, TimeUnit.SECONDS);
            Trace.debug("Scheduling E-Gateway Monitoring every: " + POLLING_INTERVAL + " SECONDS. Initial delay: " + INITIAL_DELAY + " SECONDS. Timeout: " + emtTtl + " SECONDS");
        }
    }

    public static boolean isEmtEnabled() {
        return emtEnabled;
    }


    /** refresh the last registration time of a registered gateway and follow host address changes
     * @param gatewayDetails
     */
    public void gatewayPing(GatewayDetails gatewayDetails) {
        // A ping from an unknown instance id is ignored; it does not register the gateway.
        synchronized (lock) {
            // update in memory registry
            RegistryEntry registryEntry = gatewayRegistry.get(gatewayDetails.getInstanceID());
            if (registryEntry != null) {
                registryEntry.setRegistrationTime(LocalTime.now());

                // Check and update the host if necessary
                String hostAddress = gatewayDetails.getHostAddress();
                // The address stored in the registry is compared with the address in the ping.
                // Only a change triggers topology updates.
                if (!registryEntry.getHostAddress().equals(hostAddress)) {
                    String currentHostAddress = registryEntry.getHostAddress();
                    // Clears any host already named with the new address, along with its services
                    // and registry entries, so the rename leaves only one host with that name.
                    removeHost(hostAddress);
                    // Renames the gateway's existing host in place, so the host id and service are
                    // kept.
                    updateHostAddress(gatewayDetails.getInstanceID(), hostAddress);
                    registryEntry.setHostAddress(hostAddress);
                    Trace.info("Service " + gatewayDetails.getInstanceID() + " changed from host ip address to from " + currentHostAddress + " to " + hostAddress);
                }
            }
        }
    }


    private void removeHost(String name) {
        // get current topology and create new copy
        Topology copyTopology = InternalTopologyService.getTopology();

        // An unknown host name does nothing and nothing is saved.
        Host host = copyTopology.getHostByName(name);
        if(host != null) {
            Collection<Service> services = copyTopology.getServicesOnHost(host.getId());
            for (Service service: services) {
                Group group = copyTopology.getGroupForService(service.getId());
                group.removeService(service.getId());
                auditServiceDeletedUserName(SYSTEM_USERNAME, group, service);
                // remove empty group
                if (group.getServices().isEmpty()) {
                    copyTopology.removeGroup(group);
                    auditGroupDeletedUserName(SYSTEM_USERNAME, group);
                }
            }
            // The host is removed only after all its services, so no service is left pointing at a
            // missing host id.
            copyTopology.removeHost(host);
            auditHostDeletedUserName(SYSTEM_USERNAME, host);
            saveNewTopology(copyTopology);
            // Removes by service id, which equals the instance id used as the registry key, once
            // the save has succeeded.
            for (Service service : services) {
                gatewayRegistry.remove(service.getId());
            }
        }
    }

    private void updateHostAddress(String instanceID, String hostAddress) {
        // get current topology and create new copy
        Topology copyTopology = InternalTopologyService.getTopology();

        Service service = copyTopology.getServiceByName(instanceID);
        if (service != null) {
            Host host = copyTopology.getHost(service.getHostID());
            // Saves only when the name actually changes.
            if (host != null && !host.getName().equals(hostAddress)) {
                // update host
                host.setName(hostAddress);
                // save topology
                saveNewTopology(copyTopology);
            }
        }
        else {
            Trace.error("Service "+instanceID+" not found in topology.");
        }
    }



    public void initEmt() {
        String emtEnv = System.getenv("EMT_ENABLED");
        Trace.debug("EMT ENABLED: " + emtEnv);
        try {
            // Accepts "1", or "yes"/"true" in any case. Anything else, including an unset
            // variable, leaves EMT disabled.
            if (emtEnv != null && (emtEnv.equals("1") || emtEnv.equalsIgnoreCase("yes") || emtEnv.equalsIgnoreCase("true"))) {
                setEmtEnabled(true);
                // start the gateway monitor
                startGatewayMonitor();
                ExternallyManagedTopology.setTraceLevel();
                EmtRequestFilter.setEmtEnabled(true);
                Trace.info("EMT Mode enabled");
            } else {
                Trace.debug("EMT Mode disabled: EMT_ENABLED=" + emtEnv);
            }
        } catch (Exception e){
            // Errors during start-up are logged and not rethrown.
            Trace.error(e.getMessage());
            Trace.info("Problem initialising EMT. Turn off EMT.EMT_ENABLED=" + emtEnv);
        }
    }

    public void stop() {
        Trace.debug("EMT Topology stop");
        // stop gateway monitor
        if (gatewayMonitor != null) {
            // Order: stop the monitor, then cancel the schedule without interrupting a run already
            // in progress, then shut the executor down.
            gatewayMonitor.quit();
        }

        // stop scheduled gateway remover

        if (gatewayFuture != null) {
            gatewayFuture.cancel(false);
        }

        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /**
     * Helper method to send a response with error information.
     *
     * @param msg
     */
    protected <T> void throwValidationError(String msg, Class<T> type) {
        // Always throws a 400 with a JSON ApiResponse body. Callers only continue past it on valid
        // input.
        ApiError err = new ValidationError("Invalid data");

        throw new WebApplicationException(Response
                .status(Response.Status.BAD_REQUEST)
                .entity(new ApiResponse<T>(err))
                .type(MediaType.APPLICATION_JSON)
                .build());
    }
    /**
     * log a host deleted audit event
     *
     * @param username user who deleted the host
     * @param host deleted host
     */
    protected void auditHostDeletedUserName(String username, Host host) {
        logEventUserName(username, 1401, "Removed Host '"+host.getId()+"' from Topology",
        new Audit.MetaDatum("hostID", host.getId()));
    }

    private void logEventUserName(String userName, int eventID, String msg, Audit.MetaDatum... metaData) {
        // Every event is written with the status "success". Event ids used here: 1400 host
        // created, 1401 host removed, 1403 group added, 1404 group deleted, 1407 service removed.
        AuditData data = new AuditData(msg, eventID, userName, "success", "");
        data.addToMetaData(metaData);
        Audit.write(data);
        Trace.debug(msg);
    }
    /**
     * @param username user who deleted the group
     * @param group removed group
     */
    protected void auditGroupDeletedUserName(String username, Group group) {
        logEventUserName(username, 1404, "Deleted Group '"+group.getName()+"' from Topology",
                new Audit.MetaDatum("groupID", group.getId()));
    }
    protected void auditServiceDeletedUserName(String username, Group group, Service service) {
        logEventUserName(username, 1407, "Removed Service '"+service.getName()+"' from Group '"+group.getName()+"' in Topology",
                new Audit.MetaDatum("serviceID", service.getId()),
                new Audit.MetaDatum("groupID", group.getId()));
    }

    /** entry added to registry when gateway registers */
    class RegistryEntry {
        /**
         * Time of day of the last registration or ping, checked by GatewayMonitor against its
         * timeout.
         */
        private LocalTime lastRegistrationTime;
        private String hostAddress;

        public RegistryEntry(LocalTime registrationTime, String hostAddress) {
            this.lastRegistrationTime = registrationTime;
            this.hostAddress = hostAddress;
        }

        /**
         * Leaves both fields null. Only the two-argument constructor is used by registration.
         */
        public RegistryEntry() {
        }

        @Override
        public String toString() {
            return "RegistryEntry [lastRegistrationTime=" + lastRegistrationTime + ", hostAddress=" + hostAddress + "]";
        }

        public LocalTime getRegistrationTime() {
            return lastRegistrationTime;
        }

        public void setRegistrationTime(LocalTime registrationTime) {
            this.lastRegistrationTime = registrationTime;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public void setHostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
        }
    }

    /** return the gateway details stored in the topology
     * @param instanceId
     * @return the gateway details of the instance
     */
    public GatewayDetails getGatewayDetails(String instanceId) {
        // Rebuilds the details from the saved topology. If the service, its host or its group is
        // missing, a RuntimeException is thrown.
        GatewayDetails gatewayDetails = new GatewayDetails();
        Topology copyTopology = InternalTopologyService.getTopology();
        // This looks up by id, which equals the instance id for registered gateways.
        Service service = copyTopology.getService(instanceId);
        if (service != null) {
            gatewayDetails.setInstanceID(instanceId);

            Map<String, String> tags = service.getTags();
            // Without tags, image and product version stay null.
            if (tags != null) {
                gatewayDetails.setImage(tags.get(IMAGE));
                gatewayDetails.setProductVersion(tags.get(PRODUCT_VERSION));
            }

            Host host = copyTopology.getHost(service.getHostID());
            if (host != null) {
                gatewayDetails.setHostAddress(host.getName());
                gatewayDetails.setHostPort(service.getManagementPort());
                Group group = copyTopology.getGroupForService(instanceId);
                if (group != null) {
                    gatewayDetails.setGroupName(group.getName());
                } else {
                    throw new RuntimeException("No group for instanceId: "+instanceId);
                }
            } else {
                throw new RuntimeException("No host for instanceId: "+instanceId);
            }
        } else {
            throw new RuntimeException("No service for instanceId: "+instanceId);
        }


        return gatewayDetails;
    }

}
