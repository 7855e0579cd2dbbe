package com.fenlefen.ama.broker;

import com.fenlefen.ama.AmaBrokerManager;
import com.fenlefen.ama.broker.security.AMQBrokerAuthPlugin;
import com.fenlefen.ama.jndi.AmaStaticConfiguration;
import com.fenlefen.common.http.X509NoClientAuthTrustManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.LockableServiceSupport;
import org.apache.activemq.broker.Locker;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.TransportConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.store.PersistenceAdapter;

/**
 *  Master broker implementation. Instantiate an ActiveMQ broker with initialization
 *  properties. This is not the only embedded broker implementation. For a broker
 *  that keeps retrying to join a master broker look at slave broker implementation.
 */
public final class AMQMasterBroker extends AMQBroker {
	/*****************************************************************************************************************
	 * DEFAULT CONSTANTS
	 *****************************************************************************************************************/

    /**
     *  Default lock acquire interval in milliseconds, used when "env.BROKER.MASTERACQUIREINTERVAL"
     *  is not set (see setBrokerMasterStaticAttributes).
     */
    public static final int DEFAULT_MASTER_LOCK_ACQUIRE_INTERVAL = 2000;

    /**
     *  Instructs the ActiveMQ transport connector (set either on the BrokerService connecting to another master-
     *  BrokerService or on the NetworkConnector) to do not verify the SSL certificate of the host when establishing
     *  a connection...
     */
    private static final String IGNORE_HOSTNAME_VERIFICATION_QUERY = "?socket.verifyHostName=false";

    /*****************************************************************************************************************
     *  PRIVATE FIELDS AND CONSTANTS
     *****************************************************************************************************************/

    /**
     *  Static brokers linked to this one: the key is the network connector name and the value
     *  is the URI used to contact that broker.
     */
    private final HashMap<String, String> staticBrokers = new HashMap<String, String>();
    /**
     * Holds the maximum browsing size, which setBrokerMasterAttributes reads from the
     * configuration with a default of 400.
     */
    private final AMQBrokerView view;

    private boolean isSslEnabled  = false;
    private boolean isSslClientAuthNeeded  = false;
    private boolean isHostnameVerificationEnabled = true;
    private String  sslCipherSuites = null; // cipher suites to activate
    private String  tcpSSLTransportSchema = "ssl";
    private String  tcpTransportSchema = "tcp";
    private String  listenInterface = "0.0.0.0";//Defaults to all interfaces
    /**
     * Used until setListenPort is called. A value of "0" lets the system pick a free port, and
     * start() then replaces it with the port actually bound.
     */
    private String  listenPort = "16161";//Defaults to 16161
    /**
     * Null until start() has added the transport connector.
     */
    private URI     startupURI = null;
    private URI     startupSimplifiedURI = null;
    /**
     * Either "ssl" or "tcp". start() sets it and publishes it as
     * AmaStaticConfiguration.brokerSchema.
     */
    private String  transportSchema;

    public AMQMasterBroker(AmaBrokerManager manager,String brokerName) {
        super(manager,brokerName);
        view = new AMQBrokerView(this);
    }

    /**
     * The cast requires the persistence adapter to be a LockableServiceSupport. A null
     * configuration falls back to emptyProperties, and a non-numeric interval makes parseLong
     * throw NumberFormatException.
     */
    public static Properties setBrokerMasterStaticAttributes(
        final BrokerService broker,Properties configuration) throws IOException {

        final Properties properties = (configuration != null) ? configuration : emptyProperties;
        final PersistenceAdapter persistenceAdapter = broker.getPersistenceAdapter();
        final LockableServiceSupport lockable = (LockableServiceSupport)persistenceAdapter;
        final Locker locker = lockable.getLocker();
        //The master does not keep the lock alive, does not fail if the lock is held,
        //and retries acquiring it at the configured interval.
        lockable.setLockKeepAlivePeriod(0);
        // With this false, start waits and retries at the interval below while another process
        // holds the lock, instead of failing.
        locker.setFailIfLocked(false);
        locker.setLockAcquireSleepInterval(
            Long.parseLong(
                properties.getProperty(
                    "env.BROKER.MASTERACQUIREINTERVAL",Long.toString(DEFAULT_MASTER_LOCK_ACQUIRE_INTERVAL)))
        );
        return properties;
    }

    /**
     *  Sets the lock attributes on the broker and reads the SSL settings and the maximum
     *  browsing size from the configuration.
     */
    public void setBrokerMasterAttributes(final BrokerService broker,Properties configuration) throws IOException {
        Properties properties = setBrokerMasterStaticAttributes(broker,configuration); 

        isSslEnabled = Boolean.parseBoolean(
            properties.getProperty("env.BROKER.USESSL",Boolean.FALSE.toString()));
        isSslClientAuthNeeded = Boolean.parseBoolean(
            properties.getProperty("env.BROKER.SSLCLIENTAUTHREQUIRED",Boolean.FALSE.toString()));
        // Defaults to true. It only has an effect when SSL is enabled (see
        // isDisableVerifyHostname).
        isHostnameVerificationEnabled = Boolean.parseBoolean(
            properties.getProperty("env.BROKER.HOSTNAMEVERIFICATIONENABLED",Boolean.TRUE.toString()));
        // Null when unset. start() treats an empty value the same as null.
        sslCipherSuites = properties.getProperty("env.BROKER.SSLCIPHERSUITE");

        // A non-numeric value throws NumberFormatException, which the IOException catch in start()
        // does not handle.
        view.setMaxBrowsingSize(
            Integer.parseInt(properties.getProperty("env.BROKER.MAXBROWSINGSIZE",
            Integer.toString(AMQBrokerView.DEFAULT_BROWSING_SIZE))));
    }

    @Override
    public void start() throws Exception {
        // Start only runs from STOPPED. In any other state the call does nothing.
        if(state.equals(AMQBroker.AMABrokerState.STOPPED) == false) return;

        BrokerService b = createBroker();
        Properties properties = manager.getConfiguration();

        try {
            // On IOException the SSL fields keep their previous values, or the field defaults, and
            // startup goes on.
            setBrokerMasterAttributes(b,properties);
        }catch(IOException e) {
            log.info("Failed to set master broker attributes for '" + brokerName + "'",e);
        }

        // Set before the connectors are built. The start thread later moves it to STARTED or
        // STOPPED.
        state = AMQBroker.AMABrokerState.STARTING;

        //Build the listening URI, e.g. tcp://0.0.0.0:16161 or ssl://0.0.0.0:16161?transport.needClientAuth=false
        StringBuffer transportURIString = new StringBuffer();
        StringBuffer transportOptions = new StringBuffer();

        if (isSslEnabled) {
            transportSchema = this.tcpSSLTransportSchema;
            // The options begin without '&'. Every later option is appended with a leading '&'.
            transportOptions.append("transport.needClientAuth=").append(isSslClientAuthNeeded?"true":"false");
            if (sslCipherSuites != null && sslCipherSuites.length() > 0)
                transportOptions.append("&transport.enabledCipherSuites=").append(sslCipherSuites);
            transportURIString.append(this.tcpSSLTransportSchema).append("://").append(listenInterface).append(":").append(listenPort);
            SslContext sslContext = new SslContext();
            final List<? extends KeyManager> keyManagers = manager.getKeyManagers();
            if (keyManagers != null && keyManagers.size() > 0) {
                for(KeyManager key : keyManagers)
                    sslContext.addKeyManager(key);
            }
            boolean anonymousTrustManagerSet = false;
            final List<? extends TrustManager> trustManagers = manager.getTrustManagers();
            if (trustManagers != null) {
                for (TrustManager trust : trustManagers) {
                    // When client authentication is not required, each X509 trust manager is
                    // wrapped so that clients are not asked for a certificate.
                    if (isSslClientAuthNeeded == false && trust instanceof X509TrustManager) {
                        // client authentication is not required: wrap the trust manager so that
                        // clients are not asked for a certificate
                        anonymousTrustManagerSet = true;
                        sslContext.addTrustManager(new X509NoClientAuthTrustManager((X509TrustManager)trust));
                    } else {
                        sslContext.addTrustManager(trust);
                    }
                }
            }
            // If no trust manager was wrapped but key managers exist, a wrapper around null is
            // added so the server still does not request client certificates.
            if (anonymousTrustManagerSet == false && isSslClientAuthNeeded == false 
                && (keyManagers != null && keyManagers.size() > 0)) {
                // not set already and not null, mark that it's not expecting client certificate
                sslContext.addTrustManager(new X509NoClientAuthTrustManager(null));
            }

            // The static configuration gets these values even when they are empty. The broker
            // receives the context only if it holds at least one manager.
            AmaStaticConfiguration.keyManagers = sslContext.getKeyManagers();
            AmaStaticConfiguration.trustManagers = sslContext.getTrustManagers();
            AmaStaticConfiguration.cipherSuites = this.sslCipherSuites;
            if (AmaStaticConfiguration.keyManagers.size() > 0 || AmaStaticConfiguration.trustManagers.size() > 0)
                b.setSslContext(sslContext);
        } else {
            transportSchema = this.tcpTransportSchema;
            transportURIString.append(this.tcpTransportSchema).append("://").append(listenInterface).append(":").append(listenPort);
        }

        //Remove possible initial '&'
        while(transportOptions.length() > 0 && transportOptions.charAt(0) == '&')
            transportOptions.delete(0,1);
        if(transportOptions.length() > 0) {
            transportURIString.append("?").append(transportOptions);
        }

        // The authentication plugin is installed only when an auth circuit is configured.
        if(manager.getAuthCircuit() != null) {
            b.setPlugins(new BrokerPlugin[] { new AMQBrokerAuthPlugin(manager) });
        }

        // Network connectors to static brokers are added before the broker starts. The suffix
        // begins with '?', so each stored URI must not already carry a query.
        Iterator<Map.Entry<String,String>> entries = staticBrokers.entrySet().iterator();
        Map.Entry<String,String> entry;

        while(entries.hasNext()) {
            entry = entries.next();
            addStaticBrokerConnector(b,entry.getKey(),
                entry.getValue() + (isDisableVerifyHostname() ? AMQMasterBroker.IGNORE_HOSTNAME_VERIFICATION_QUERY : ""));
        }
        // Added after the plugins and network connectors and before the start thread runs. Its
        // connect URI is read just below.
        TransportConnector connector = null;
        boolean success = false;

        // If anything before the thread starts throws (URI syntax, host lookup), the finally block
        // stops the connector and the exception propagates.
        try {
            connector = addTransportConnector(b,transportURIString.toString(),properties);
            startupURI = connector.getConnectUri();
            String host = startupURI.getHost();
            // A URI whose host is the short local host name gets the canonical name. Any other
            // host is kept as it is.
            if (host.equals(InetAddress.getLocalHost().getHostName())) {
                // use the canonical host name when the URI has the local host name
                host = InetAddress.getLocalHost().getCanonicalHostName();
                if (host.equals(startupURI.getHost()) == false) {
                    startupURI = new URI(
                        startupURI.getScheme(),startupURI.getUserInfo(),host,startupURI.getPort(),
                        startupURI.getPath(),startupURI.getQuery(),startupURI.getFragment()
                    );
                }
            }

            startupSimplifiedURI = new URI(
                startupURI.getScheme(),startupURI.getUserInfo(),startupURI.getHost(),startupURI.getPort(),
                startupURI.getPath(),isDisableVerifyHostname() ? "socket.verifyHostName=false" : null,null
            );
            // Port "0" was chosen by the system, so the bound port is published instead.
            if("0".equals(listenPort)) {
                listenPort = Integer.toString(startupURI.getPort());
                AmaStaticConfiguration.brokerPort = listenPort;
            }
            if(listenInterface.equals("0.0.0.0") == false) {//when listening on all interfaces the interface is not published
                AmaStaticConfiguration.brokerInterface = startupURI.getHost();
            }
            AmaStaticConfiguration.brokerSchema = this.transportSchema;
            AmaStaticConfiguration.brokerQuery = isDisableVerifyHostname() ? AMQMasterBroker.IGNORE_HOSTNAME_VERIFICATION_QUERY : null;
            log.info("Starting embedded ActiveMQ broker '{}'",brokerName);
            log.info("    {}",startupURI);
            log.debug("   vmuri: {}",b.getVmConnectorURI());
            // The broker starts on its own thread so that start() returns without waiting. The
            // state is changed only while b is still the current broker, so a stale start cannot
            // overwrite a newer one.
            new Thread("Master-" + brokerName) {
                @Override
                public void run() {
                    try {
                        log.debug("Calling broker start {}.",getName());
                        b.start();
                        if(b.waitUntilStarted() == false) {
                            throw new Exception("broker startup failed");
                        }
                        if((broker == b) && AMABrokerState.STARTING.equals(state)) {
                            state = AMABrokerState.STARTED;
                            log.debug("Broker start done for {}{}",getName(),b.isStarted() ? "." : "");
                            log.debug("    {}",b.getDefaultSocketURIString());
                        }
                    }catch(Exception e){
                        log.error("Error while starting embedded ActiveMQ broker '" + brokerName + "'",e);
                        try {
                            if(broker == b) state = AMABrokerState.STOPPED;
                            b.stop();
                        }catch(Throwable t){
                        }
                    }finally {
                        // Reached when startup neither completed nor failed under the current
                        // broker, so STARTING never remains.
                        if((broker == b) && state.equals(AMABrokerState.STARTING)) {
                            //startup did not complete
                            state = AMABrokerState.STOPPED;
                        }
                        log.debug("Done {}: {}",getName(),state);
                    }
                }
            }.start();
            success = true;
        }finally {
            if(success == false) {
                state = AMQBroker.AMABrokerState.STOPPED;
                try { if(connector != null) connector.stop(); }catch(Throwable t) { }
            }
        }
    }

    @Override
    public void stop(boolean waitBrokerStop) {
        brokerStop(broker,false,waitBrokerStop);
    }

    /**
     *  Returns the VM connector URI of the broker.
     */
    public URI getVmURI() {
        return broker.getVmConnectorURI();
    }

    /**
     *  Startup URI is the URI of the transport connector created on start, with the local host name
     *  replaced by its canonical name.
     */
    public URI getStartupURI() {
        return startupURI;
    }

    /**
     *  Returns the startup uri without its query string options, except the hostname verification
     *  option when hostname verification is disabled.
     *  @see #getStartupURI()
     */
    public URI getStartupSimplifiedURI() {
        return startupSimplifiedURI;
    }

    /**
     *  Adds a static broker connection; if the broker is running the network connector is started at once.
     */
    public void addStaticBroker(String staticBrokerId,String startupURI) {
        // Null or empty URIs are ignored. A duplicate id keeps the first URI.
        if(startupURI == null || startupURI.isEmpty()) return;

        if(staticBrokers.containsKey(staticBrokerId)) return;
        staticBrokers.put(staticBrokerId,startupURI);
        // When waitUntillStarted returns false, nothing more happens here; the next start() adds
        // the connector from staticBrokers. On failure the entry and connector are removed so a
        // later call can retry.
        if(waitUntillStarted()) {
            try {
                NetworkConnector c = addStaticBrokerConnector(broker,staticBrokerId,
                    startupURI + (isDisableVerifyHostname() ? AMQMasterBroker.IGNORE_HOSTNAME_VERIFICATION_QUERY : ""));
                c.start();
            }catch(Exception e) {
                log.error("Failed to add static broker '" + staticBrokerId + "'",e);
                staticBrokers.remove(staticBrokerId);
                NetworkConnector c = broker == null ? null : broker.getNetworkConnectorByName(staticBrokerId);
                if(c != null) broker.removeNetworkConnector(c);
            }
        }
    }

    public void removeStaticBroker(String staticBrokerId) {
        // Unknown ids are ignored.
        if(staticBrokers.remove(staticBrokerId) == null) return;

        if(waitUntillStarted()) {
            NetworkConnector c = broker.getNetworkConnectorByName(staticBrokerId);
            if(c == null) return;
            try { 
                c.stop(); 
            }catch(Exception e) {
                return;
            }finally {
                // The connector is removed from the broker even when stopping it fails.
                broker.removeNetworkConnector(c);
            }
        }
    }

    private TransportConnector addTransportConnector(
        BrokerService b,String url,Properties properties) throws Exception {

        TransportConnector connector = b.addConnector(url);
        connector.setName("openWire");
        // All four cluster-client flags default to true when not configured.
        connector.setUpdateClusterClients(
            Boolean.parseBoolean(
                properties.getProperty(
                    "env.BROKER.UPDATECLUSTERCLIENTS",Boolean.TRUE.toString())));
        connector.setUpdateClusterClientsOnRemove(
            Boolean.parseBoolean(
                properties.getProperty(
                    "env.BROKER.UPDATECLUSTERCLIENTSONREMOVE",Boolean.TRUE.toString())));
        connector.setRebalanceClusterClients(
            Boolean.parseBoolean(
                properties.getProperty(
                    "env.BROKER.REBALANCECLUSTERCLIENTS",Boolean.TRUE.toString())));
        connector.setAuditNetworkProducers(
            Boolean.parseBoolean(
                properties.getProperty(
                    "env.BROKER.AUDITNETWORKPRODUCERS",Boolean.TRUE.toString())));
        return connector;
    }

    public void setListenPort(String listenPort) {
        // Null or empty gives 61616. The field's initial value applies only if this setter is
        // never called.
        if(listenPort == null || listenPort.isEmpty()) {
            this.listenPort = "61616";
        } else {
            this.listenPort = listenPort;
        }
    }

    public void setListenInterface(String interfaceName) {
        // "*", null and empty all mean every interface.
        if(interfaceName == null || interfaceName.isEmpty() || interfaceName.equals("*")) {
            listenInterface = "0.0.0.0";//Listen on all interfaces
        } else {
            listenInterface = interfaceName;
        }
    }

    public AMQBrokerView getBrokerView() { return view; }

    /**
     * True only when SSL is enabled and hostname verification is turned off.
     */
    private boolean isDisableVerifyHostname() {
        return (isSslEnabled != false && isHostnameVerificationEnabled == false);
    }
}
