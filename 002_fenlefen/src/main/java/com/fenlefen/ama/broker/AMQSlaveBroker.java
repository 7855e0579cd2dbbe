/*
 * Runs a slave ActiveMQ broker that is repeatedly started and, once started, linked to the local
 * master broker through a network connector named localMasterConnector. A daemon thread loops
 * while it is still the current runningThread. On each pass it reads the manager configuration,
 * tries a start, keeps a started slave up for the keep-alive period, stops it, then waits the
 * restart interval. stop() clears runningThread and notifies that thread's monitor so either wait
 * ends early, then stops the broker and joins the thread. The state and broker fields are read and
 * written both by the loop thread and by callers.
 */
package com.fenlefen.ama.broker;

import com.fenlefen.ama.AMALoggerFactory;
import com.fenlefen.ama.AmaBrokerManager;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.apache.activemq.Service;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.LockableServiceSupport;
import org.apache.activemq.broker.Locker;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.store.PersistenceAdapter;

public final class AMQSlaveBroker extends AMQBroker {
	/*****************************************************************************************************************
	 * DEFAULT CONSTANTS
	 *****************************************************************************************************************/
    public static final long DEFAULT_SLAVE_KEEP_ALIVE_PERIOD = 10000;
    /**
     * Milliseconds the loop waits between start attempts when env.BROKER.SLAVESTARTINTERVAL is
     * unset; a configured value of zero or less skips the wait.
     */
    public static final long DEFAULT_SLEEP_BETWEEN_STARTS_PERIOD = 15000;
    /**
     * Default for env.BROKER.SLAVELOCKKEEPALIVEPERIOD, passed to the persistence adapter's lock
     * keep-alive setting.
     */
    public static final long DEFAULT_LOCK_KEEP_ALIVE_PERIOD = 20000;
    /**
     * Default for env.BROKER.SLAVEACQUIREINTERVAL, the locker's sleep between lock acquisition
     * attempts.
     */
    public static final long DEFAULT_LOCK_ASQUIRE_INTERFAL = 10000;

    /**
     *  Thread running the slave management loop; null when the slave is not running.
     */
    private volatile Thread runningThread = null;
    /**
     * A single hook instance is reused across starts; reset() points it at the broker of the
     * current attempt before it is added as a service.
     */
    private final StopService stopServiceHook = new StopService();

    public AMQSlaveBroker(AmaBrokerManager manager,String brokerName) {
        super(manager,brokerName);
    }

    /**
     * The broker's persistence adapter must be a LockableServiceSupport, or the cast throws
     * ClassCastException. A non-numeric period throws NumberFormatException. A null configuration
     * falls back to emptyProperties, so every default applies.
     */
    public static void setBrokerSlaveAttributes(final BrokerService broker,Properties configuration) throws IOException {
        Properties properties = (configuration != null) ? configuration : AMQBroker.emptyProperties;
        PersistenceAdapter persistenceAdapter = broker.getPersistenceAdapter();
        LockableServiceSupport lockable = (LockableServiceSupport)persistenceAdapter;
        Locker locker = lockable.getLocker();
        lockable.setLockKeepAlivePeriod(
            Long.parseLong(
                properties.getProperty(
                    "env.BROKER.SLAVELOCKKEEPALIVEPERIOD",Long.toString(AMQSlaveBroker.DEFAULT_LOCK_KEEP_ALIVE_PERIOD))));
        //how often to try and acquire the lock
        locker.setLockAcquireSleepInterval(
            Long.parseLong(
                properties.getProperty(
                    "env.BROKER.SLAVEACQUIREINTERVAL",Long.toString(AMQSlaveBroker.DEFAULT_LOCK_ASQUIRE_INTERFAL))));
        // Defaults to false, so a held lock makes the locker retry at the acquire interval instead
        // of failing.
        locker.setFailIfLocked(
            Boolean.parseBoolean(
                properties.getProperty(
                    "env.BROKER.SLAVESFAILIFLOCK",Boolean.FALSE.toString())));
    }

    /**
     *  Starts the slave management thread, which repeatedly tries to start the slave broker.
     */
    @Override
    public void start() {
        // Only one management thread runs at a time; calling start() while one runs does nothing.
        if(runningThread != null) return;
        runningThread = new Thread("Slave-" + brokerName) {
            public final void run() {
                try {
                    slaveManagementLoop();
                } finally {
                    // Clears the field only if stop() or a later start() has not already replaced
                    // it.
                    if(runningThread == this) runningThread = null;
                    // When the loop ends in STOPPED, the current broker is stopped once more,
                    // waiting for it.
                    if(state.equals(AMABrokerState.STOPPED)) {
                        brokerStop(broker,false,true);
                    }
                }
            }
            private final void slaveManagementLoop() {
                Properties properties;
                // Exits as soon as stop() sets runningThread to null or the field refers to
                // another thread.
                while(runningThread == this) {
                    properties = manager.getConfiguration();
                    BrokerService b = null;
                    try {
                        log.trace("start slave {}",brokerName);
                        // Start failures are only traced; the state left behind decides which
                        // branch of the switch below runs.
                        b = brokerStart(properties);
                    }catch(Throwable t) {
                        if(log.isTraceEnabled()) {
                            log.trace("start failed " + brokerName,t);
                        }
                    }
                    log.trace("started state = {}",state);
                    switch(state) {
                        case STOPPED:
                            // brokerStart returned early or the slave was stopped, so the broker
                            // reference is dropped.
                            broker = null;
                            break;

                        case STARTED:
                            log.debug("Slave broker '{}' started",brokerName);
                            long slaveKeepAlive = Long.parseLong(
                                properties.getProperty(
                                    "env.BROKER.SLAVEKEEPALIVEPERIOD",Long.toString(AMQSlaveBroker.DEFAULT_SLAVE_KEEP_ALIVE_PERIOD)));
                            // Here this is the Thread object itself, the same monitor stop() locks
                            // and notifies. Checking runningThread under that lock means a stop()
                            // that ran before the check prevents the wait.
                            synchronized(this) {//woken up early by stop()
                                if(slaveKeepAlive > 0 && runningThread == this) {
                                    try {
                                        wait(slaveKeepAlive);
                                    }catch(InterruptedException e) {

                                    }
                                }
                            }
                            if(state.equals(AMABrokerState.STARTED)) {
                                log.debug("Stopping slave broker {}",brokerName);
                                // A started slave is stopped after the keep-alive; with the
                                // default 10000 ms it runs about ten seconds, then is started
                                // again after the restart interval.
                                brokerStop(b,true,true);
                            }
                            break;

                        default:
                            // Reached for any other state, such as STARTING left behind when
                            // brokerStart threw.
                            brokerStop(b,false,true);
                    }
                    // Read again on every pass, so a changed configuration applies from the next
                    // cycle.
                    long slaveRestartDelay = Long.parseLong(
                        properties.getProperty(
                            "env.BROKER.SLAVESTARTINTERVAL",Long.toString(AMQSlaveBroker.DEFAULT_SLEEP_BETWEEN_STARTS_PERIOD)));

                    synchronized(this) {//woken up early by stop()
                        if(slaveRestartDelay > 0 && runningThread == this) {
                            try {
                                wait(slaveRestartDelay);
                            }catch(InterruptedException e) {

                            }
                        }
                    }
                }
            }
        };
        runningThread.setDaemon(true);
        runningThread.start();
    }

    @Override
    public void stop(boolean waitForBrokerStop) {
        Thread t = runningThread;
        if(t == null) return;
        synchronized(t) {
            // Set under the thread's monitor, so the loop either sees null before its wait check
            // or is notified during the wait.
            runningThread = null;
            t.notify();//wake up the management loop
        }
        brokerStop(broker,false,waitForBrokerStop);
        // Waits until the loop's finally block has run; an interrupt ends the join without
        // restoring the interrupt flag.
        try { t.join(); }catch(InterruptedException e) { }
    }

    /**
     *  Starts the slave broker on the broker data directory and connects it to the local master.
     *  Returns null if the slave is not stopped, the local master is not started or the data directory
     *  does not exist.
     */
    private BrokerService brokerStart(Properties properties) throws Throwable {
        if(state.equals(AMABrokerState.STOPPED) == false) {
            return null;
        }

        URI masterUri = manager.getMasterVmUri();
        if(masterUri == null) {
            log.debug("Start of slave '{}' aborted: local master not started.",brokerName);
            return null;
        }
        BrokerService b = createBroker();
        // A missing data directory aborts before anything is started, leaving the state STOPPED
        // and the created broker unused.
        if(b.getBrokerDataDirectory().isDirectory() == false) {
            log.debug("Start of slave '{}' aborted: broker data directory does not exist",brokerName);
            return null;
        }
        setBrokerSlaveAttributes(b,properties);
        // Set before b.start(), so a start that throws leaves the state at STARTING for the loop's
        // default branch.
        state = AMQBroker.AMABrokerState.STARTING;
        //With SLF4J logging, register a service that renames the broker when it stops.
        if(AMALoggerFactory.isUseSlf4j()) {
            b.addService(stopServiceHook.reset(b));
        }
        b.start();
        if(b.waitUntilStarted() && b.isStarted()) {
            log.debug("Slave broker {} start ok ({} / {})",
                new Object[] {b.getBrokerName(),b,broker});
            // The connector to the master's VM URI is added only after startup succeeds; if it
            // fails to start, the exception propagates with the state still STARTING.
            NetworkConnector c = addStaticBrokerConnector(b,"localMasterConnector",masterUri.toString());
            c.start();
            state = AMQBroker.AMABrokerState.STARTED;
            return b;
        }else{
            throw new Exception("waitUntilStarted failed");
        }
    }

    private static final class StopService implements Service {
        private BrokerService br = null;
        public StopService reset(BrokerService b) {
            br = b;
            return this;
        }
        public void start() throws Exception {
            //nothing has to be done here
        }
        /**
         * Prefixes the broker name each time the service stops, e.g. amq becomes faked-amq; it
         * does nothing until reset() has supplied a broker.
         */
        public void stop() throws Exception {
            if(br == null) return;
            br.setBrokerName(
                "faked-" + br.getBrokerName());
        }
    }
}
