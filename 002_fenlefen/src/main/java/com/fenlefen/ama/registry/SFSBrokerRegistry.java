/*
 * Keeps broker registration records in one shared file and mirrors them in an in-memory set. Every
 * operation and every scheduled poll goes through `refreshAndRun`: take a per-path lock inside the
 * JVM, then an OS file lock, reload the file, work out which brokers appeared or vanished, run an
 * optional task against the open file, and re-append any current broker missing from it. Listeners
 * are told of the differences only after both locks are released. `start` and `stop` manage the
 * poll schedule, and `setExecutor` or `setPollPeriodInMs` may only be called while stopped.
 */
package com.fenlefen.ama.registry;

import com.fenlefen.ama.AMALoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * A {@link BrokerRegistry} service that persists the registration records into a simple file
 * on the filesystem. The file is re-read on every registry operation and on each periodic
 * poll, so that updates made to it outside the JVM are picked up. Access is guarded by a
 * per-file lock inside the JVM and by a file lock across processes.
 */
public final class SFSBrokerRegistry implements BrokerRegistry {

    private static final Logger LOG = AMALoggerFactory.getLogger(SFSBrokerRegistry.class);

    /**
     * One lock per canonical path, shared by all instances in the JVM. The OS file lock belongs to
     * the whole JVM, so it cannot keep two threads here apart.
     */
    private static final Map<String, Lock> LOCKS = new HashMap<String, Lock>();

    /**
     * Written as the first two ints of a non-empty file and checked on every load.
     */
    private static final int REGISTRY_MAJOR_VERSION = 1;
    private static final int REGISTRY_MINOR_VERSION = 0;

    private ScheduledExecutorService executor;
    private boolean usingBuiltInExecutor;
    private ScheduledFuture<?> pollTask;
    private boolean started;

    /**
     * Milliseconds between the end of one poll and the start of the next.
     */
    private long pollPeriod = 10000L;

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Replaced by a freshly loaded set on each refresh, then changed in place by tasks and by the
     * current-broker step.
     */
    private Set<BrokerDefinition> brokers = new HashSet<BrokerDefinition>();

    private File registryFile;

    /**
     * Brokers hosted here; each refresh writes them back into the file if the file no longer lists
     * them.
     */
    private final List<BrokerDefinition> currentBrokers = new ArrayList<BrokerDefinition>();

    /**
     * Constructs a new SFS-based broker registry, storing the registration records inside
     * the given file.
     *
     * @param registryFile the file in which to store the registered brokers.
     */
    public SFSBrokerRegistry(File registryFile) {
        this.registryFile = registryFile;
    }
    
    @Override
    public synchronized void addCurrentBroker(BrokerDefinition currentBroker) {
        currentBrokers.add(currentBroker);
    }
    
    @Override
    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
        //publish added events for the brokers already known
        for(BrokerDefinition broker : brokers) {
            listener.onBrokerAdded(broker);
        }
    }
    
    /**
     * Not synchronized; the copy-on-write list handles concurrent add, remove and iteration on its
     * own.
     */
    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public boolean containsListener(Listener listener) {
        return listeners.contains(listener);
    }

    @Override
    public synchronized BrokerDefinition register(
            String name,
            String group,
            int state,
            String schema,
            String host,
            int port
    ) throws IOException {
        final BrokerDefinition brokerDef = new BrokerDefinition(name, group, state, schema, host, port);
        LOG.trace("registering {}", brokerDef);
        refreshAndRun(new RegistryTask() {
            @Override
            public void execute(RandomAccessFile registry) throws IOException {
                // `brokers` has just been reloaded, so this check sees records written by other
                // processes too.
                if(brokers.contains(brokerDef)) {
                    LOG.trace("Skipping registration of {} since it's already registered", brokerDef);
                } else {
                    LOG.debug("Adding registration record for broker {}", brokerDef);
                    // loadBrokers read to the end, so this appends. On an empty file the pointer
                    // is 0 and the version header is written first.
                    exportBroker(brokerDef, registry);
                    brokers.add(brokerDef);
                    // Notified here because the reload had not seen this broker, so the diff does
                    // not include it.
                    for(Listener listener : listeners) {
                        listener.onBrokerAdded(brokerDef);
                    }
                }
            }
        });
        return brokerDef;
    }
    
    @Override
    public void unregister(
            String name,
            String group,
            int state,
            String schema,
            String host,
            int port
    ) throws IOException {
        unregister(new BrokerDefinition(name, group, state, schema, host, port));
    }

    @Override
    public synchronized void unregister(final BrokerDefinition brokerDef) throws IOException {
        refreshAndRun(new RegistryTask() {
            @Override
            public void execute(RandomAccessFile registry) throws IOException {
                if(!brokers.contains(brokerDef)) {
                    LOG.debug("Skipping unregistration of {} since it's already unregistered", brokerDef);
                } else {
                    LOG.debug("Removed registration record for broker {}", brokerDef);
                    brokers.remove(brokerDef);
                    // Must also leave the current list, or the re-add step in refreshAndRun would
                    // write it straight back.
                    currentBrokers.remove(brokerDef);
                    // Records cannot be removed in place. Truncating moves the pointer to 0, so
                    // the first re-export writes a new header, and the file stays empty if no
                    // brokers remain.
                    registry.setLength(0);
                    for(BrokerDefinition def : brokers) {
                        exportBroker(def, registry);
                    }
                    for(Listener listener : listeners) {
                        listener.onBrokerRemoved(brokerDef);
                    }
                }
            }
        });
    }

    @Override
    public synchronized Set<BrokerDefinition> getBrokers(boolean includeCurrent) throws IOException {
        refreshAndRun(null);
        // With no current brokers there is nothing to filter out, so no copy is made.
        if(includeCurrent || currentBrokers.isEmpty()) {
            // Returns a read-only view of the set loaded by this refresh, not a copy.
            return Collections.unmodifiableSet(brokers);
        } else {
            Set<BrokerDefinition> result = new HashSet<BrokerDefinition>(brokers);
            result.removeAll(currentBrokers);
            return Collections.unmodifiableSet(result);
        }
    }
    
    private void refreshAndRun(RegistryTask task) throws IOException {
        final Set<BrokerDefinition> addedBrokers, removedBrokers;
        RandomAccessFile registry = null;
        // The JVM lock is taken first. It keeps other threads here from asking for the file lock
        // while this thread holds it.
        Lock vmLock = getVMLock(registryFile);
        vmLock.lock();
        LOG.trace("Refreshing {} {}", registryFile, brokers.size());
        try {
            FileLock fileLock = null;

            try {
                registry = new RandomAccessFile(registryFile, "rw");
                // Blocks until other processes release their lock on the file.
                fileLock = registry.getChannel().lock();

                Set<BrokerDefinition> oldBrokers = brokers;
                brokers = loadBrokers(registry);

                // Diff against the previous load, e.g. old {A,B} and file {B,C} give added {C} and
                // removed {A}.
                addedBrokers = new HashSet<BrokerDefinition>(brokers);
                addedBrokers.removeAll(oldBrokers);
                removedBrokers = new HashSet<BrokerDefinition>(oldBrokers);
                removedBrokers.removeAll(brokers);

                // Null for a plain refresh from getBrokers or the poll task.
                if(task != null) {
                    task.execute(registry);
                }

                for(BrokerDefinition def : currentBrokers) {
                    if(!brokers.contains(def)) {
                        brokers.add(def);
                        // A current broker deleted by another process is written back, so
                        // listeners are not told it left.
                        removedBrokers.remove(def);
                        addedBrokers.remove(def);
                        exportBroker(def, registry);
                    }
                }

            } finally {
                if(fileLock != null) {
                    try {
                        fileLock.release();
                    } catch(Exception e) {
                        LOG.error("Unable to release lock during broker registration", e);
                    }
                }
                if(registry != null) {
                    try {
                        registry.close();
                    } catch(Exception e) {
                        LOG.error("Unable to close registry file during broker registration", e);
                    }
                }
            }

        } finally {
            vmLock.unlock();
        }

        // Runs after both locks are released, so a slow listener cannot hold up other processes.
        // For each listener, removals come before additions.
        for(Listener listener : listeners) {
            for(BrokerDefinition removedBroker : removedBrokers) {
                listener.onBrokerRemoved(removedBroker);
            }
            for(BrokerDefinition addedBroker : addedBrokers) {
                listener.onBrokerAdded(addedBroker);
            }
        }
    }

    /**
     * Gives the poll thread the same instance monitor that the public operations hold, so a poll
     * never overlaps them.
     */
    private synchronized void synchronizedRefresh() throws IOException {
        refreshAndRun(null);
    }

    /**
     * Canonical paths make different File objects for the same file, such as relative and absolute
     * ones, share one lock.
     */
    public static Lock getVMLock(File file) throws IOException {
        synchronized(LOCKS) {
            String canonicalPath = file.getCanonicalPath();
            Lock lock = LOCKS.get(canonicalPath);
            if(lock == null) {
                lock = new ReentrantLock();
                LOCKS.put(canonicalPath, lock);
            }
            return lock;
        }
    }

    /**
     * Clears the map; a lock already handed out keeps working, but later callers get new locks.
     */
    public static void reset() {
        synchronized(LOCKS) {
            LOCKS.clear();
        }
    }

    private Set<BrokerDefinition> loadBrokers(RandomAccessFile raf) throws IOException {
        Set<BrokerDefinition> result = new HashSet<BrokerDefinition>();
        // A zero-length file holds no header and no records and yields an empty set.
        if(raf.length() > 0L) {
            // The file is freshly opened, so the pointer is at 0 and the header is read before the
            // records.
            if(raf.getFilePointer() == 0L) {
                int major = raf.readInt();
                int minor = raf.readInt();
                if(major != REGISTRY_MAJOR_VERSION || minor != REGISTRY_MINOR_VERSION) {
                    throw new RuntimeException(
                        "Unsupported registry file version " + major + "." + minor
                        + " of file " + registryFile
                    );
                }
            }
            // Reads records back to back until the end of the file, with no count stored.
            while(raf.getFilePointer() < raf.length()) {
                result.add(BrokerDefinition.parse(raf));
            }
        }
        return result;
    }

    /**
     * Records an added broker to the registry file.
     */
    private void exportBroker(BrokerDefinition brokerDef, RandomAccessFile raf) throws IOException {
        // The header goes only at offset 0, which is an empty file or one just truncated by
        // unregister.
        if(raf.getFilePointer() == 0L) {
            raf.writeInt(REGISTRY_MAJOR_VERSION);
            raf.writeInt(REGISTRY_MINOR_VERSION);
        }
        brokerDef.export(raf);
    }

    /**
     * Sets the executor to perform periodic refreshes of the in-memory cache of
     * registered brokers. The notification of listeners will be done from a thread
     * in that executor pool.
     *
     * @param executor the executor to use to periodically poll the registry file for updates.
     */
    public synchronized void setExecutor(ScheduledExecutorService executor) {
        if(started) {
            throw new IllegalStateException("Cannot change the executor while started");
        }
        this.executor = executor;
    }

    /**
     * Sets the period in milliseconds at which the executor will initiate a synchronized
     * update of the broker registration file.
     * @param pollPeriodInMs poll period in milliseconds.
     */
    public synchronized void setPollPeriodInMs(long pollPeriodInMs) {
        if(started) {
            throw new IllegalStateException("Cannot change the poll period while started");
        }
        this.pollPeriod = pollPeriodInMs;
    }

    /**
     * Starts the internal polling task.
     */
    public synchronized void start() {
        if(started) {
            return;
        }
        if(executor == null) {
            initBuiltInExecutor();
        }
        // With an initial delay of zero the first refresh runs at once. Each later one starts
        // pollPeriod ms after the previous one ends.
        pollTask = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // All errors are caught, because an exception leaving run would stop a fixed-delay
                // task from running again.
                try {
                    synchronizedRefresh();
                } catch(FileLockInterruptionException e) {
                    //logged at trace level only
                    LOG.trace("Unable to update broker registry: file locked", e);
                } catch(IOException e) {
                    LOG.error("Unable to update broker registry", e);
                } catch(RuntimeException e) {
                    LOG.error("Unable to update broker registry", e);
                }
            }
        }, 0L, pollPeriod, TimeUnit.MILLISECONDS);
        started = true;
        LOG.debug("Started SFSBrokerRegistry");
    }

    /**
     * Stops the internal polling task.
     */
    public synchronized void stop() {
        LOG.debug("Stopping broker registry");
        if(pollTask != null) {
            LOG.trace("Stopping polling task");
            // Passing false lets a refresh that is already running finish.
            pollTask.cancel(false);
            pollTask = null;
        }
        // Only an executor built by this registry is shut down; a supplied one keeps running.
        if(usingBuiltInExecutor && executor != null) {
            LOG.trace("Shutting down broker registry executor");
            executor.shutdownNow();
            executor = null;
            usingBuiltInExecutor = false;
        }
        started = false;
        LOG.trace("Broker registry stopped.");
    }

    /**
     * Static, so thread names stay unique across instances, e.g. SFSBrokerRegistry-1 and then
     * SFSBrokerRegistry-2.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    private void initBuiltInExecutor() {
        usingBuiltInExecutor = true;
        executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread result = new Thread(r);
                    result.setName(SFSBrokerRegistry.class.getSimpleName() + '-' + threadCounter.incrementAndGet());
                    return result;
                }
            }
        );
    }

    /**
     * Runs while both locks are held, after the reload, with the file pointer at the end of the
     * last record.
     */
    private interface RegistryTask {
        void execute(RandomAccessFile registry) throws IOException;
    }
}
