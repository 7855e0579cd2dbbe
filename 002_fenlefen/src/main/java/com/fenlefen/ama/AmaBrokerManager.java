/*
 * Runs one embedded ActiveMQ master broker and keeps a map of slave brokers in step with a broker
 * registry, whose add and remove events it receives as a listener. start registers the listener,
 * starts the master, publishes the master's address to the registry while dropping entries with
 * the same name or the same host and port, and then starts the slaves still mapped. Registry
 * events for this manager's group create or stop slaves and add or remove the master's static
 * links to them. The master's start and stop and every change to the slave map happen while
 * holding syncObject. The manager also holds configuration, an auth circuit, key and trust
 * managers and password decryption.
 */
package com.fenlefen.ama;

import com.fenlefen.ama.broker.AMQBrokerView;
import com.fenlefen.ama.broker.AMQMasterBroker;
import com.fenlefen.ama.broker.AMQSlaveBroker;
import com.fenlefen.ama.registry.BrokerDefinition;
import com.fenlefen.ama.registry.BrokerRegistry;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;

public final class AmaBrokerManager implements BrokerRegistry.Listener {
    private static final Logger log = AMALoggerFactory.getLogger(AmaBrokerManager.class);

    protected final String registryGroupId;
    protected final String registryInstanceId;
    protected final AMQMasterBroker masterBroker;
    /**
     * Lock that orders master start and stop against slave map changes made by registry callbacks
     * on other threads.
     */
    private final Object syncObject = new Object();
    protected final HashMap<String, AMQSlaveBroker> slaveBrokers = new HashMap<String, AMQSlaveBroker>();

    protected final File sharedDirectory;
    protected final BrokerRegistry registry;
    /**
     * Remains null until start registers the master, and stays null when there is no registry.
     */
    protected BrokerDefinition brokerRegistryDef = null;
    private Properties configuration = new Properties();
    private final PasswordCipher passwordCipher;
    private Circuit authCircuit = null;
    private List<? extends KeyManager> keyManagers;
    private List<? extends TrustManager> trustManagers;

    public AmaBrokerManager(String groupId, String brokerGroupId,
            String brokerInstanceId, String brokerNetworkHost,
            String brokerNetworkPort, File sharedDirectory,
            BrokerRegistry registry, PasswordCipher cipher) {
        this.registryGroupId = groupId;
        // For example, group "g1" and instance "a" give "Broker-g1-a". This name is compared with
        // registry entry names to recognise this broker itself.
        this.registryInstanceId = buildBrokerName(brokerGroupId, brokerInstanceId);
        this.masterBroker = new AMQMasterBroker(this, registryInstanceId);
        this.masterBroker.setListenInterface(brokerNetworkHost);
        this.masterBroker.setListenPort(brokerNetworkPort);
        this.sharedDirectory = sharedDirectory;
        this.registry = registry;
        this.passwordCipher = cipher;
    }

    /**
     * The listener is removed first, so an add event that reaches the lock afterwards fails the
     * containsListener check and creates no slave. The master uses the given flag, but slaves are
     * always stopped unforced. Clearing the map means a later start has no slaves until the
     * registry announces them again.
     */
    private void stop(boolean isForced) {
        log.debug("Embedded ActiveMQ module: Stopping {} {}",
                registryGroupId, registryInstanceId);

        if (registry != null) {
            registry.removeListener(this);
        }
        synchronized (this.syncObject) {
            this.masterBroker.stop(isForced);
            for (AMQSlaveBroker broker : this.slaveBrokers.values()) {
                broker.stop(false);
            }
            this.slaveBrokers.clear();
        }
    }

    /**
     * Public shutdown forces the master to stop. The failed-start path in start uses the unforced
     * variant instead.
     */
    public void stop() {
        this.stop(true);
    }

    public void start() throws Exception {
        boolean startFailed = true;

        log.debug("Embedded ActiveMQ: Starting {} {} in {}",
                registryGroupId, registryInstanceId, sharedDirectory);

        // The listener is added before the master starts. Slaves announced in this window are
        // mapped but not started, because the master is still stopped; the snapshot below picks
        // them up.
        if (registry != null) {
            registry.addListener(this);
        }
        try {
            List<AMQSlaveBroker> brokers;
            synchronized (syncObject) {
                try {
                    this.masterBroker.start();
                } catch (Throwable t) {
                    throw new IOException("Failed to start embedded Apache ActiveMQ '"
                            + this.masterBroker.getBrokerName() + "'", t);
                }
                // The slaves are copied under the lock so that registerMasterBroker can run
                // without holding it.
                brokers = new ArrayList<AMQSlaveBroker>(this.slaveBrokers.values());
            }

            this.registerMasterBroker();

            synchronized (this.syncObject) {
                for (AMQSlaveBroker broker : brokers) {
                    // Skips any slave that onBrokerRemoved took out of the map while the lock was
                    // released during registration.
                    if (this.slaveBrokers.containsValue(broker)) {
                        broker.start();
                    }
                }
                // The flag is cleared only once every slave has started. Any earlier throwable
                // leaves it set, so finally stops everything unforced and clears the slaves before
                // the error is rethrown.
                startFailed = false;
            }
        } catch (Throwable t) {
            log.error("Failed to start Embedded ActiveMQ broker manager", t);
            throw t;
        } finally {
            if (startFailed) {
                this.stop(false);
            }
        }
    }

    public void waitUntillStopped() {
        this.masterBroker.waitUntillStopped();
    }

    private void registerMasterBroker() throws IOException {
        URI connectURI = this.masterBroker.getStartupSimplifiedURI();

        if (this.registry != null) {
            String host = connectURI.getHost();
            int port = connectURI.getPort();
            this.brokerRegistryDef = this.registry.register(this.registryInstanceId,
                    this.registryGroupId, 0, connectURI.getScheme(), host, port);
            this.registry.addCurrentBroker(brokerRegistryDef);
            for (BrokerDefinition brokerDef : this.registry.getBrokers(false)) {
                if (brokerDef.getName().equals(this.registryInstanceId)) {
                    log.debug("Unregistering old registry value for '{}' ': group='{}', url='{}'",
                            new Object[]{this.registryInstanceId,
                                brokerDef.getGroup(), brokerDef.getURI()});
                    this.registry.unregister(brokerDef);
                } else if ((brokerDef.getPort() == port) && host.equals(brokerDef.getHost())) {
                    log.debug("Unregistering broker '{}' with same host '{}' and port '{}'",
                            new Object[]{this.registryInstanceId, host, Integer.valueOf(port)});
                    this.registry.unregister(brokerDef);
                }
            }
        }
    }

    @Override
    public void onBrokerAdded(BrokerDefinition broker) {
        String groupId = broker.getGroup();
        if (!this.registryGroupId.equals(groupId)) {
            return;
        }
        String instanceId = broker.getName();
        if ((instanceId == null) || this.registryInstanceId.equals(instanceId)) {
            return;
        }

        synchronized (this.syncObject) {
            if ((this.registry == null) || !this.registry.containsListener(this)) {
                return;
            }
            if (this.slaveBrokers.containsKey(instanceId)) {
                return;
            }

            AMQSlaveBroker slaveBroker = new AMQSlaveBroker(this, instanceId);

            this.slaveBrokers.put(broker.getName(), slaveBroker);

            log.debug("{}: added {} {}",
                    new Object[]{this.registryGroupId, broker.getName(),
                        broker.getHost() + ":" + broker.getPort()});

            if (!this.masterBroker.isStopped()) {
                slaveBroker.start();
            }
        }

        this.masterBroker.addStaticBroker(broker.getName(),
                broker.getSchema() + "://" + broker.getHost() + ":" + broker.getPort());
    }

    @Override
    public void onBrokerRemoved(BrokerDefinition broker) {
        String groupId = broker.getGroup();
        if (!this.registryGroupId.equals(groupId)) {
            return;
        }

        // Do not remove broker itself
        String instanceId = broker.getName();
        if ((instanceId == null) || this.registryInstanceId.equals(instanceId)) {
            return;
        }

        synchronized (this.syncObject) {
            AMQSlaveBroker slaveBroker = this.slaveBrokers.remove(broker.getName());
            if (slaveBroker == null) {
                return;
            }

            log.debug("{}: removed {} {}",
                    new Object[]{this.registryGroupId, broker.getName(),
                        broker.getHost() + ":" + broker.getPort()});

            this.masterBroker.removeStaticBroker(broker.getName());
            slaveBroker.stop(false);
        }
    }

    public Circuit getAuthCircuit() {
        return this.authCircuit;
    }

    public void setAuthCircuit(Circuit circuit) {
        this.authCircuit = circuit;
    }

    public void setKeyManagers(List<? extends KeyManager> keyManagers) {
        this.keyManagers = keyManagers;
    }

    public List<? extends KeyManager> getKeyManagers() {
        return keyManagers;
    }

    public void setTrustManagers(List<? extends TrustManager> trustManagers) {
        this.trustManagers = trustManagers;
    }

    public List<? extends TrustManager> getTrustManagers() {
        return trustManagers;
    }

    /**
     * Blocks until the master reports its startup result, and returns null when that wait yields
     * false. The two network URI getters below follow the same rule.
     */
    public URI getMasterVmUri() {
        if (!this.masterBroker.waitUntillStarted()) {
            return null;
        }
        return this.masterBroker.getVmURI();
    }

    public URI getMasterNetworkUri() {
        if (!this.masterBroker.waitUntillStarted()) {
            return null;
        }
        return this.masterBroker.getStartupURI();
    }

    public URI getMasterNetworkSimplifiedUri() {
        if (!this.masterBroker.waitUntillStarted()) {
            return null;
        }
        return this.masterBroker.getStartupSimplifiedURI();
    }

    public String getMasterBrokerName() {
        return this.masterBroker.getBrokerName();
    }

    public AMQBrokerView getMasterBrokerView() {
        return this.masterBroker.getBrokerView();
    }

    public static String buildBrokerName(String brokerGroupId,
            String brokerInstanceId) {
        return "Broker-" + brokerGroupId + '-' + brokerInstanceId;
    }

    public File getSharedDirectory() {
        return this.sharedDirectory;
    }

    /**
     * Replaces the whole Properties reference rather than merging into the current one.
     */
    public void configure(Properties configuration) {
        this.configuration = configuration;
    }

    public Properties getConfiguration() {
        return this.configuration;
    }

    /**
     * Never returns null: a null input or a GeneralSecurityException gives an empty array, and a
     * failure is only logged. The decrypted bytes can be wiped with clear after use.
     */
    public byte[] decode(byte[] password) {
        if (password == null) {
            return new byte[0];
        }
        try {
            return this.passwordCipher.decrypt(password);
        } catch (final GeneralSecurityException e) {
            log.error("Failed to decrypt password for Embedded ActiveMQ network", e);
            return new byte[0];
        }
    }

    /**
     * Zeroes the array in place from the last index to the first. An empty array is left as it is,
     * and a null argument throws NullPointerException.
     */
    public void clear(byte[] password) {
        for (int i = password.length - 1; i >= 0; i--) {
            password[i] = 0;
        }
    }
}
