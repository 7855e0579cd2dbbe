/*
 * Manages one JMS provider connection built from an entity store record, plus a bounded pool of
 * worker threads that each own one JMS Session and run callbacks submitted through inContext.
 * configure reads the settings and starts a retriable connect job. connect tears down earlier
 * state through shutdown, builds a JNDI InitialContext from the ht table, creates and starts the
 * connection, then reinitialises every registered JMSSession. Callers of inContext block until a
 * worker has run their callback; the workers share the toService queue, the threads set,
 * busyThreadCount and to_stop, all guarded by the toService monitor. Static helpers move data
 * between JMS messages and circuit messages, copy messages and name their type.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.concurrent.RetriableCommand;
import com.fenlefen.common.concurrent.RetryPolicies;
import com.fenlefen.common.concurrent.RetryPolicy;
import com.fenlefen.common.ldap.Credentials;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dispose.Disposer;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.el.Selector;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.jms.JmsServiceContext;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Handles common JMS session and connection stuff.
 */
public class JMSService implements LoadableModule, JmsConnectionExceptionListener
{
	/**
	 * Default bound given to the initial startup retry policy; the jmsConnStartupTimeoutMillis
	 * system property overrides it.
	 */
	private static final int CONNECTION_STARTUP_TIMEOUT_MILLIS = 600000; // 10 mins
	/**
	 * Default cap on the backoff interval of the reconnect policy built in
	 * resetReconnectRetryPolicy; the jmsReConnectMaxInterval system property overrides it.
	 */
	private static final int CONNECTION_MAX_TIMEOUT_MILLIS = 60000; // 60 seconds

    /**
     * Work run on a pooled worker thread with that thread's own Session; a JMSException thrown by
     * run is rethrown unchanged to the inContext caller, and any other exception is wrapped in a
     * JMSException.
     */
    public static interface InContext
    {
		public void run(Session session)
			throws JMSException;

    }
    
    
    /**
     * One queued request. The submitter waits on this object's monitor until the worker sets done;
     * error and thread are filled in by the worker only when the callback or its setup failed.
     */
    class InContextRunner
    {
		Disposer borrowedDisposer;
		Exception error;
		InContext callback;
		SessionThread thread;
		boolean done;

		InContextRunner(InContext callback)
		{
			this.callback = callback;
			// Captures the submitting thread's Disposer so the worker can push it for the duration
			// of the callback and pop it afterwards.
			this.borrowedDisposer = Disposer.forThread();
		}
    }
    
    /**
     * Live worker threads, guarded by the toService monitor; its size is compared with
     * maxThreadCount and busyThreadCount to decide whether a new worker is needed.
     */
    final private Set<SessionThread> threads = new HashSet<SessionThread>();
    /**
     * FIFO of pending requests. Its monitor also guards threads, busyThreadCount and to_stop, and
     * both workers and the starter thread wait on it for new work.
     */
    final private Deque<InContextRunner> toService = new ArrayDeque<InContextRunner>();
    
    /**
     * JNDI environment handed to InitialContext in connect. configure adds to it and never clears
     * it, so a property set by an earlier configure stays unless overwritten by the same name.
     */
    final private Hashtable<Object, Object> ht = new Hashtable<Object, Object>();
    /**
     * Cache of destinations resolved by getDestination; cleared in shutdown whenever a connection
     * was open.
     */
    final private Map<String, Destination> destinations = new HashMap<String, Destination>();
    /**
     * Sessions registered through addSession; each is reinitialised after every successful connect
     * and told about every connection failure.
     */
    final private Collection<JMSSession> sessions = new ArrayList<JMSSession>();
    /**
     * The current connect command; installing a new one stops the previous one, and unload stops
     * and removes it.
     */
    final private AtomicReference<RetriableCommand> connectionStartup = new AtomicReference<>(); 
    /**
     * Non-null while a SessionStarterThread owns worker creation; inContext then only queues work.
     * The starter keeps looping only while this still refers to itself.
     */
    final private AtomicReference<Thread> sessionStarterThread = new AtomicReference<Thread>(null);
    
    /**
     * Starts bounded for the first connection attempt; replaced by an unbounded backoff after a
     * successful connect or when reconnect on failure is enabled. Commands read it only when they
     * are built.
     */
    private RetryPolicy retryPolicy = RetryPolicies.boundedExponentialBackoff(Integer.getInteger("jmsConnStartupTimeoutMillis", CONNECTION_STARTUP_TIMEOUT_MILLIS), TimeUnit.MILLISECONDS);

    public String providerUrl;

    private String connectionFactoryName, initialContextFactory, userName,password = null;
    private String name;
    private Connection connection;
    private Context context;
    /**
     * Workers currently running a callback. When it equals threads.size() no worker is idle, which
     * is the trigger for creating another one.
     */
    private int busyThreadCount;
    /**
     * Set by shutdown so queued requests fail and workers exit; cleared only in connect after the
     * new connection has started.
     */
    private boolean to_stop = false;
    /**
     * Cleared at the start of unload so connection exceptions raised while closing are ignored by
     * onException.
     */
    private boolean module_started = false;
    
    /**
     * Fallback pool size used when the configured maxThreadCount is zero, negative or invalid.
     */
    private static final int globalMaxThreadCount;
    private boolean jmsReConnectOnConnFailure = false;
	private boolean jmsConnStartupAsync = false;
	private String jmsClientID = null;
    
    private int maxThreadCount = 20;
    
    /**
     * Matched with find() against the initial context factory class name; a match makes connect
     * start a SessionStarterThread.
     */
    private static final Pattern sessionStarterThreadPattern;
    
    private JmsServiceContext jmsContext = null;
    
    static {
    	// A value that does not parse keeps 20; zero or negative values also fall back to 20
    	// below, so "0" gives 20 while "35" gives 35.
    	int threadCount=20;
    	String text = System.getenv("V_JMS_CONTEXTCACHE_SIZE");
    	if(text != null) {
    		try {
    			threadCount = Integer.parseInt(text);
    		} catch(Throwable t) {
    			Trace.error("Ignoring invalid environment variable 'V_JMS_CONTEXTCACHE_SIZE="+text+"'");
    		}
    	}
    	globalMaxThreadCount = (threadCount > 0 ? threadCount : 20);
    	// Compiled once at class load, so an invalid JMS_CONNECTION_THREAD_PATTERN makes class
    	// initialisation fail; the default matches case-insensitively anywhere in the factory
    	// name.
    	sessionStarterThreadPattern = Pattern.compile(System.getProperty("JMS_CONNECTION_THREAD_PATTERN", "(?i)weblogic"));
    }

    /**
     * Queues the callback, starts a worker if needed, then blocks until a worker reports the
     * request done. The callback runs on another thread, so it must not rely on thread-local state
     * other than the Disposer passed through the runner.
     */
    public void inContext(InContext callback) 
    	throws JMSException
    {
		// Fails fast before queuing when no connection is currently established.
		if (connection == null)
			throw new JMSException("no connection to JMS service " + name);

 	SessionThread newThread  = null;
    	InContextRunner runner = new InContextRunner(callback);
	
	synchronized (toService) {
	    	// Checked under the queue lock so nothing is added after shutdown has started draining
	    	// and stopping the workers.
	    	if (to_stop) 
	    		throw new JMSException("Service " + name + ": queue stopped");

		// A worker is created only when every existing one is busy, the pool is below its limit
		// and no starter thread owns creation. Example: 3 threads, 3 busy, limit 20 gives a fourth
		// thread; 3 threads with 2 busy reuses the idle one through notify.
		if ((busyThreadCount == threads.size()) && 
				(threads.size() < maxThreadCount) &&
				(sessionStarterThread.get() == null)) {
			// Only create a new thread if all existing ones are busy
		    newThread = new SessionThread();
		    threads.add(newThread);
		}
		toService.addLast(runner);
		// Wakes one waiter on the queue, either an idle worker or the starter thread.
		toService.notify();
	    }

	// Started outside the lock; it competes with other workers for whatever is at the head of the
	// queue, not necessarily this runner.
	if (newThread != null)
		newThread.start();
		
	// Re-checks done under the runner's monitor, so a notify sent before the wait begins is not
	// lost and spurious wakeups loop again.
	synchronized (runner) {
	    while (! runner.done)
		ThreadUtil.waitNoInterrupt(runner);
	    }

	if (runner.error != null) {
	    // A worker that reports an error is exiting, so the caller waits for it to finish closing
	    // its session before rethrowing.
	    ThreadUtil.joinNoInterrupt(runner.thread);
	    JMSException jmse;
	    if (runner.error instanceof JMSException)
	    	jmse = (JMSException) runner.error;
	    else {
	    	jmse = new JMSException("error in "+name+" service thread");
	    	jmse.initCause(runner.error);
	    }
	    throw jmse;
	}
    }

    /**
     * Worker loop: takes requests from the queue, lazily creates one session reused for all its
     * callbacks, and exits when the service stops or after any callback error, closing its session
     * on the way out.
     */
    private final class SessionThread extends Thread
    {
	public void run()
	{
	    Session session = null;
	    
		try 
		{
		while (true)
		{
		    InContextRunner item = null;

			try { 
			synchronized (toService) {
			    // On stop, every pending request is failed with a queue-stopped error and its
			    // waiter woken, then this worker leaves the loop.
			    if (to_stop) {
				while (! toService.isEmpty()) {
				    InContextRunner r = toService.removeFirst();
				    r.error = new JMSException("Service " + name + ": queue stopped");
				    r.thread = this;
				    synchronized (r) {
					r.done = true;
					r.notify();
				    }
				}
				break;
			    }

			    // Taking the item and counting itself busy happen under the same lock inContext
			    // reads, so the thread-creation decision sees a consistent busy count.
			    if (! toService.isEmpty()) {
				    item = toService.removeFirst();
				    busyThreadCount++;
		       	} else {
					ThreadUtil.waitNoInterrupt(toService);
		 	    }
		     	}

	       		// Woken without work, for example by shutdown's notifyAll; looping re-checks
	       		// to_stop.
	       		if (item == null)
	       	    	continue;
		
		try {
		        // Runs the callback with the submitter's Disposer in effect; it is popped in the
		        // finally block.
		        Disposer.pushForThread(item.borrowedDisposer);

				// The session is created on this worker's first request; if creation fails the
				// error goes to that request and the worker exits.
				if (session == null)
					session = createSession(Session.AUTO_ACKNOWLEDGE);

				Trace.debug("JMS session " + session + " processing " + item);

				item.callback.run(session);
		    }
		    catch (Exception e) {
				item.error = e;
				item.thread = this;
		    }
		    finally {
				// done is set before the busy count drops; the waiter still sees it because it
				// re-checks done under the runner lock that notify uses.
				item.done = true;
				Disposer.popForThread();
				synchronized (toService) {
					busyThreadCount--;
					// A failed worker leaves the pool so a later inContext can create a
					// replacement, and then breaks out to close its session.
					if (item.error != null) {
						threads.remove(this);
					}
				}
			
				synchronized (item)
				{
					item.notify();
				}

				if (item.error != null) {
					break;
		        }
			}
			}
			catch (Exception e) {
				// Failures outside the callback handling are logged and end the thread; the
				// finally block still closes the session.
				Trace.error("exception in JMS service thread of " + name, e);
				return;
		    }
		}
		}
		finally
		{
		// Logged when the thread exits while the service is not stopping, that is after a callback
		// error or an unexpected exception.
		if (!to_stop)
			Trace.info("exception running JMS callback of " + name + ": drop thread");
		try
		{
		if (session != null)			    
			session.close();
		}
		catch (Exception e)
		{
			// Close failures are logged and swallowed so the thread can still finish.
			Trace.fatal("giving up trying to clean up JMS session " + session);
		}
		}
	}
    }
    
    /**
     * Creates workers on its own thread in place of inContext, for providers whose factory name
     * matches the pattern. It runs until shutdown sets to_stop or the atomic reference no longer
     * points to it.
     */
    private class SessionStarterThread extends Thread
    {
	public void run() 
	{
		if (Trace.isDebugEnabled())
			Trace.debug("Starting Session Thread creator '"+this+"' for "+connectionFactoryName);
		try
		{
		while (sessionStarterThread.get() == this)
		{
    		SessionThread newThread = null;
			synchronized(toService)
			{
				if (to_stop)
					return;

		    	// Same creation rule as inContext without the starter check; the notify lets an
		    	// idle worker take the queued item.
		    	if (toService.size() > 0)
				{
					if ((busyThreadCount == threads.size()) && 
					(threads.size() < maxThreadCount)) 
					{
						newThread = new SessionThread();
						threads.add(newThread);
					}
					toService.notify();
		    	}
				// Waits only when no thread was created; after starting one it loops at once and
				// re-checks the queue.
				if (newThread == null)
					ThreadUtil.waitNoInterrupt(toService);
			}
			if (newThread != null)
				newThread.start();
		}
		}
		finally
		{
			if (Trace.isDebugEnabled())
				Trace.debug("Stopping Session Thread creator '"+this+"' for "+connectionFactoryName);
			// compareAndSet so a newer starter installed by a later connect is not cleared by this
			// one exiting.
			sessionStarterThread.compareAndSet(this,null);
		}
	}
    }
    
    /**
     * Nothing to do here; all setup happens in configure.
     */
    public void load(LoadableModule parent, String entityType)
	{
    }

    /**
     * The transacted flag is derived from the mode: only Session.SESSION_TRANSACTED gives a
     * transacted session. Holding the service lock keeps shutdown from nulling the connection
     * during the call.
     */
    public synchronized Session createSession(int sessionMode)
	throws JMSException
    {
	if (connection == null)
	    throw new JMSException("no connection to JMS service " + name);
	else
	    return connection.createSession(sessionMode == Session.SESSION_TRANSACTED, sessionMode);
    }

    /**
     * Looks each name up through JNDI once and caches it until shutdown; a null lookup result
     * raises NamingException and nothing is cached.
     */
    public synchronized Destination getDestination(String destName)
	throws NamingException
    {
	Destination rv = destinations.get(destName);
	if (rv == null) {
	    rv = (Destination) context.lookup(destName);
	    if (rv == null)
		throw new NamingException("no such destination \"" + destName + "\"");
	    destinations.put(destName, rv);
	}
	return rv;
    }

    /**
     * Clears module_started first so exceptions from closing the connection are ignored, stops any
     * running connect job, shuts everything down, then forgets the registered sessions.
     */
    public void unload()
    {
    	synchronized (this) {
    		module_started = false;
    	}
    	try {
        	RetriableCommand runningConnStartup = connectionStartup.getAndSet(null);
        	// A connect job that cannot be stopped is only logged; an interrupt restores the
        	// thread's interrupt flag and shutdown still runs.
        	if( runningConnStartup != null && !runningConnStartup.stop()) {
        		Trace.error("Cannot stop JMS re-connect to " + name);        		
        	}
    	} catch(InterruptedException ie) {
    		Trace.error("Interrupted while stopping JMS re-connect to " + name);
    		Thread.currentThread().interrupt();
    	}
    	
    	shutdown(true);
    	synchronized (this) {
    		sessions.clear();
    	}
    }
    
    /**
     * Stops workers before closing the connection. Threads are collected and cleared under the
     * queue lock but joined outside it, because exiting workers need that lock. to_stop stays true
     * until the next connect clears it, so inContext rejects work in between.
     */
    private void shutdown(boolean verbose)
    {
    	ArrayList<SessionThread> threadsToStop = new ArrayList<SessionThread>(threads.size());
	    synchronized (toService)
	    {
		to_stop = true;
		toService.notifyAll();
		threadsToStop.addAll(threads);
		threads.clear();
	    }

		// With verbose false and nothing to stop the log line is skipped, since connect calls
		// shutdown(false) before every attempt.
		if (verbose || threadsToStop.size() > 0 || connection != null) {
			Trace.info("waiting for " + threadsToStop.size() + " threads to exit from JMS service " + name);
		}

		for (SessionThread t : threadsToStop) {
		    ThreadUtil.joinNoInterrupt(t);
		    Trace.info("joined thread " + name + " " + t);
		}
		
		synchronized(this) {
			if (connection != null) {
			    try {
			    	destinations.clear();
					Trace.info("stopping " + name + " JMS connection " + connection);
					// Stop errors are ignored so that close is always attempted.
					try { connection.stop(); } catch (Exception ex) {}
					try { connection.close(); } catch (JMSException jmse) {
						// Close errors are only logged when 'verbose' is true.
						if (verbose) {
							traceLinkedException(jmse);
							Trace.error("error shutting down JMS connector " + name, jmse);
						}
					}
				} finally {
					// Runs even if close throws, leaving the service disconnected and making any
					// starter thread exit at its next loop check.
					connection = null;
					sessionStarterThread.set(null);
				}
			}
			// The JNDI context is closed even when no connection was open, for example after a
			// failed factory lookup.
			if (context != null) {
				try { context.close(); } catch (NamingException ne) {}
				context = null;
			}
		}

    }

    /**
     * Reads connection settings, decrypts the password, fills the JNDI environment, sets the
     * reconnect, client ID, thread limit and MQ security options, then starts the connect job.
     * Called under the service lock, which connect also takes.
     */
    public synchronized void configure(ConfigContext pack, Entity entity)
	throws EntityStoreException
    {
	name                  = entity.getStringValue("name");
	initialContextFactory = entity.getStringValue("initialContextFactory");
	providerUrl           = entity.getStringValue("providerURL");
	connectionFactoryName = entity.getStringValue("connectionFactory");
	userName              = entity.getStringValue("userName");
	
	// An empty user name counts as none, so connect uses createConnection without credentials.
	if (userName != null && userName.equals(""))
		userName = null;
	
	// Only non-empty bytes replace the password; it is decrypted with the config cipher and read
	// as UTF-8, and any failure becomes an EntityStoreException.
	byte[] passRaw = entity.getBinaryValue("password");
	if (passRaw != null && passRaw.length > 0) {
	    try {
		byte[] passPlain = pack.getCipher().decrypt(passRaw);
		password = new String(passPlain, "utf-8");
	    }
	    catch (Exception e) {
		throw new EntityStoreException("can't decrypt password", e);
	    }
	}

	ht.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);

	EntityStore es = pack.getStore();
	// Each child Property entity becomes an extra JNDI environment entry, name to value; a
	// repeated name overwrites the earlier value.
	for (ESPK propertyPK : es.listChildren(entity.getPK(), es.getTypeForName("Property"))) {
		Entity e = es.getEntity(propertyPK);
	    ht.put(e.getStringValue("name"),
		   e.getStringValue("value"));
	}
	
	// The entity field wins; otherwise Boolean.getBoolean reads the system property, which is true
	// only when it equals "true" ignoring case.
	if(entity.containsKey("jmsReConnectOnConnFailure")) {
		jmsReConnectOnConnFailure = entity.getBooleanValue("jmsReConnectOnConnFailure");
	} else {
		jmsReConnectOnConnFailure = Boolean.getBoolean("jmsReConnectOnConnFailure");
	}
	
	if(entity.containsKey("jmsConnStartupAsync")) {
		jmsConnStartupAsync = entity.getBooleanValue("jmsConnStartupAsync");
	} else {
		jmsConnStartupAsync = Boolean.getBoolean("jmsConnStartupAsync");
	}
	
	// Without the field, the client ID from an earlier configure call is kept.
	if(entity.containsKey("jmsClientID")) {
		jmsClientID = entity.getStringValue("jmsClientID");
	}
	
	// maxThreadCount
	if (entity.containsKey("maxThreadCount")) {
		// The value is evaluated as a selector expression with an empty dictionary; a failure sets
		// 0, which the fallback below turns into globalMaxThreadCount. Example: "abc" gives 0,
		// then 20 unless the environment variable changed the global.
		String str = entity.getStringValue("maxThreadCount");
		try {
			Selector<Integer> num = new Selector<Integer>(str, Integer.class);
			maxThreadCount = num.substitute(Dictionary.empty);
		}
		catch(Throwable t) {
			Trace.error("Invalid value for max sessions '"+str+"': "+t.getMessage());
			maxThreadCount = 0;
		}
	}
	
	if(maxThreadCount <= 0) {
		maxThreadCount = globalMaxThreadCount;
	}
	
	// Logged only when it differs from the usual 20 or debug tracing is on.
	if ((maxThreadCount != 20) || Trace.isDebugEnabled()) {
		Trace.info("JMS service: max number threads: " + maxThreadCount);
	}
	
	// MQ security parms
	jmsContext = null;
	// A non-empty serviceType other than "JMS" creates a JmsServiceContext carrying TLS and MQ
	// factory settings; "JMS", empty or missing leaves it null.
	if (entity.containsKey("serviceType")) {
		String type = entity.getStringValue("serviceType");
		if (type != null && !type.isEmpty()) {
			if (!type.equals("JMS")) {
				jmsContext = new JmsServiceContext();
			}
		}
	}
	
	if (jmsContext != null) {
		ArrayList<X509Certificate> sslTrustedCerts = new ArrayList<X509Certificate>();
		Credentials sslClientCredentials;
		if (entity.containsKey("SSLCertificate")) {
			ESPK cert = entity.getReferenceValue("SSLCertificate");
			// A reference equal to ES_NULL_PK means no client certificate was chosen.
			if (!cert.equals(EntityStore.ES_NULL_PK)) {
				sslClientCredentials = Credentials.getFenlefenCredentials(cert);
			} else {
				sslClientCredentials = null;
			}
		} else {
			sslClientCredentials = null;
		}
		
		if (entity.containsKey("SSLTrustedCerts")) {
			CertStore certs = CertStore.getInstance();
			for (ESPK ca : entity.getReferences("SSLTrustedCerts")) {
				// Null references in the trusted list are skipped rather than looked up.
				if (!ca.equals(EntityStore.ES_NULL_PK)) {
					sslTrustedCerts.add(certs.getCertificate(ca));
				}
			}
		}
		
		jmsContext.setSecurityElements(sslClientCredentials, sslTrustedCerts, entity.getStringValue("SSLCipherSuite"));
		
		// MQ specific parms
		String newurlhost = null;
		int newurlport = 0;
		
		
		if (entity.containsKey("mq.transporType")) {
			jmsContext.properties.put("Factory.setTransportType",
					entity.getIntegerValue("mq.transporType"));
		}
		
		
        if (entity.containsKey("mq.hostName")) {
            newurlhost = entity.getStringValue("mq.hostName");
            jmsContext.properties.put("Factory.setHostName", newurlhost);
        }
        
        if (entity.containsKey("mq.port")) {
            newurlport = entity.getIntegerValue("mq.port");
            jmsContext.properties.put("Factory.setPort", newurlport);
        }
		
        // The provider URL is replaced only when both host and a non-zero port were given; for
        // example host "mqhost" and port 1414 give "mqhost(1414)".
        if (newurlhost != null && newurlport != 0) {
        	providerUrl = newurlhost + "(" + newurlport + ")";
        }
        
		if (entity.containsKey("mq.queueManager")) {
			jmsContext.properties.put("Factory.setQueueManager", entity.getStringValue("mq.queueManager"));
		}
		
		if (entity.containsKey("mq.channel")) {
			jmsContext.properties.put("Factory.setChannel", entity.getStringValue("mq.channel"));
		}
		
		if (entity.containsKey("mq.sslFipsRequired")) {
			jmsContext.properties.put("Factory.setSSLFipsRequired", entity.getBooleanValue("mq.sslFipsRequired"));
		}
	}
	
	// Stored after the MQ override so the environment holds the final provider URL.
	ht.put(Context.PROVIDER_URL, providerUrl);	

	Trace.info("JMS service: "+initialContextFactory+" => "+providerUrl);
	
	// With reconnect enabled, even the first connection uses the unbounded policy instead of the
	// bounded startup one.
	if(jmsReConnectOnConnFailure) {
    	resetReconnectRetryPolicy();		
	}

	// Set before connecting so connection exceptions raised during startup reach onException.
	module_started  = true;
	this.startConnectJob(jmsConnStartupAsync);
    }
	
	private void resetReconnectRetryPolicy() {
    	// Only commands built after this call use the new policy, because startConnectJob reads
    	// the field when it creates the command.
    	retryPolicy = RetryPolicies.unboundedExponentialBackoff(2, 100, Integer.getInteger("jmsReConnectMaxInterval", CONNECTION_MAX_TIMEOUT_MILLIS), TimeUnit.MILLISECONDS);
    }
	
	private void startConnectJob(boolean async) {
		// Wraps connect in a retriable command; throwables that are not exceptions, such as
		// errors, are wrapped in a RuntimeException to fit the Callable contract.
		RetriableCommand command = new RetriableCommand(retryPolicy, "reconnect to JMS Service " + name, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try {
					connect();
				} catch(Throwable t) {
					if( t instanceof Exception)
						throw t;
					else
						throw new RuntimeException("Unexpected error", t);
				}
				return null;
			}
		});

		// The new command is installed before the old one is stopped; a failure to stop is logged
		// and the new command still runs.
		RetriableCommand oldCommand = connectionStartup.getAndSet(command);
		try {
			if(oldCommand != null)
				oldCommand.stop();
		} catch (Exception e) {
			Trace.error("Failed to stop connect command for " + name, e);
		}
		
		command.execute(async);
	}

    /**
     * Registration only; the session is initialised by the next successful connect, not here.
     */
    public synchronized void addSession(JMSSession s)
    {
    	sessions.add(s);
    }
	
    private void connect() throws Exception
    {
		// Each attempt starts from a clean state: workers stopped, and the old connection and
		// context closed.
		shutdown(false);
		synchronized (this){
			//  Only when a service context was configured.
			if (this.jmsContext != null) {
				// Set the JmsServiceContext to ht so it can be used to set properties in the JNDI factories used to establish the connections.
				ht.put("Factory.JmsServiceContext", this.jmsContext);
			}
		    context = new InitialContext(ht);
		    // A JNDI object of another type fails the cast, and the exception propagates to the
		    // retriable command like any other connect failure.
		    ConnectionFactory connectionFactory = (ConnectionFactory) context.lookup(connectionFactoryName);
	
		    if (userName != null) {
		    	Trace.info("Connecting to JMS service "+name+" with username: "+userName+(password!=null?" with":" without")+" a password");
		    	connection = connectionFactory.createConnection(userName,password);
		    } else {
		    	Trace.info("Connecting to JMS service "+name+" with no credentials");
		    	connection = connectionFactory.createConnection();
		    }
		    
		    try {
		    	Trace.info("Starting JMS connection to "+name);
		    	// The listener is set before start so failures after start reach onException.
		    	connection.setExceptionListener(this);
		    	if (jmsClientID != null && !jmsClientID.isEmpty()) {
		    		connection.setClientID(jmsClientID);
		    	}
				connection.start();
		    }
		    catch (Exception ex) {
		    	// Closes the half-built connection and context before rethrowing, leaving
		    	// connection null for the next attempt.
		    	shutdown(false);
		    	throw ex;
		    }
		    
		    synchronized (toService) {
		    	// Reopens the queue only after the connection has started.
		    	to_stop = false;
		    }
		    
			//  Start a Session Starter thread when the initial context factory matches the configured pattern.
		    Matcher m = sessionStarterThreadPattern.matcher(initialContextFactory);
		    // find() lets the pattern match anywhere in the factory class name.
		    if (m.find()) {
		    	Trace.info("Using thread to start JMS sessions for Service "+name);
		    	Thread t = new SessionStarterThread();
		    	t.setDaemon(true);
		    	sessionStarterThread.set(t);
		    	t.start();
		    }
		    
		    Trace.info("Connected to JMS Service "+name);
		    
		    //  Reset the retry policy of the reconnect job upon startup.
		    resetReconnectRetryPolicy();
		    
		   	Trace.info("Initializing JMS sessions to "+name);
		   	// Each failing session is logged and skipped so the rest still initialise and the
		   	// connection stays up.
		   	for (JMSSession s : sessions) {
		   		try {
		   			s.initialise();
		   		}
		   		catch (JMSException jmse) {
		   			traceLinkedException(jmse);
		   			Trace.error( "Failed to initialize JMS session to "+name, jmse);
		   		} catch(Exception ex) {
		   			Trace.error( "Failed to initialize JMS session to "+name, ex);
		   		}
		   	}
		}	    
		
    }

    /**
     * Ignored after unload. Otherwise every registered session is told about the failure, and when
     * reconnect is enabled an asynchronous connect job replaces any job already running.
     */
    public synchronized void onException(JMSException jmse) {
    	if( !module_started ) {
    		Trace.debug( "Ignoring JMS connection exception for service "+name+": service is stopped" );
    		return;
    	}
    	
    	Trace.error("JMS Service "+name+" connection failure (reconnect = "+jmsReConnectOnConnFailure+")",jmse);

    	for(JMSSession each : sessions) {
    		each.onJmsConnectionException(jmse);
    	}
    	
    	if( jmsReConnectOnConnFailure ) {
    		startConnectJob(true);
    	}
    	
    }

	public boolean isJmsReConnectOnConnFailure() {
		return jmsReConnectOnConnFailure;
	}

	/**
     * Writes a trace of this <code>JMSException</code>'s linked exception .
     * This is useful if you want to view the information of the linked exception as
     * soon as an exception arises, as opposed to just noticing that there is a linked
     * exception and debugging to view further information.
     *
     * @param jmse - the JMSException to trace the linked exception of
     */
    private void traceLinkedException(JMSException jmse) {
        Exception linkedException = jmse.getLinkedException();
        if ( linkedException != null ) {
            Trace.error("JMS Linked Exception:==>");
            Trace.error(linkedException);
        }
    }

    /**
     * 
     * This is used to determine if this service currently has a connection to a JMS Broker. 
     */
	public boolean isConnected() {
		// Read without the service lock, so the answer may already be stale when used.
		return (null != connection);
	}
    
    public enum ExtractMethod { AUTOMIME, INFER, RAW;
	public static ExtractMethod fromInt(int i)
	{
	    // Maps stored integer codes to constants: 1 gives AUTOMIME, 2 gives INFER, 3 gives RAW;
	    // any other value, such as 0, throws.
	    switch (i) {
		case 1: return AUTOMIME;
		case 2: return INFER;
		case 3: return RAW;
	    }
	    throw new IllegalArgumentException("invalid int value for extract method");
	}
    }

    public enum PopulateMethod { TEXT, BYTES, MAP, OBJECT, AUTOMIME, RAW;
	public static PopulateMethod fromInt(int i)
	{
	    // Codes 1 to 6 map in declaration order, so 4 gives OBJECT; anything else throws.
	    switch (i) {
		case 1: return TEXT;
		case 2: return BYTES;
		case 3: return MAP;
		case 4: return OBJECT;
		case 5: return AUTOMIME;
		case 6: return RAW;
	    }
	    throw new IllegalArgumentException("invalid int value for populate method");
	}
    }

    /**
     * Copies JMS properties and header fields into the circuit message, derives message.uri from
     * the destination, then stores the body as chosen by how. Returns the PopulateMethod matching
     * what was stored so jmsPopulate can rebuild an equivalent message.
     */
    public static PopulateMethod jmsExtract(Message jms, com.fenlefen.circuit.Message fenlefen, ExtractMethod how, String attributeName)
	throws JMSException, CircuitAbortException, IOException
    {
    	HeaderSet headers = new HeaderSet();
	
    	Enumeration<String> names = jms.getPropertyNames();
    	while(names.hasMoreElements()) {
    		String name 	= names.nextElement();
    		String value 	= jms.getStringProperty(name);
    		Trace.debug("JMS header: name=" + name + ", value=" + value);
    		// A null property value is stored as an empty string.
    		headers.setHeader(name, (value != null ? value : ""));
		}
	
	// The same HeaderSet is also stored as jms.headerset, so the jms.header entries and
	// Content-Type added later show up under jms.properties too.
	fenlefen.put("jms.properties", headers);
	
	/** A missing JMSMessageID is replaced with a placeholder based on the current time.
	 */
	int jmsDeliveryMode 		= jms.getJMSDeliveryMode();
	int jmsPriority 			= jms.getJMSPriority();
	String jmsMessageID 		= jms.getJMSMessageID();
  long currentTime = System.currentTimeMillis();
  jmsMessageID = jmsMessageID != null ? jmsMessageID: "Unknown JMS Message ID: "+new Date(currentTime);

	if (Trace.isDebugEnabled()) {
    	Trace.debug("JMS Message ID: " + jmsMessageID);
    }
	long jmsTimestamp 			= jms.getJMSTimestamp();

	String jmsCorrelationID 	= jms.getJMSCorrelationID();
  // A missing correlation ID gets the same time-based placeholder form as a missing message ID.
  jmsCorrelationID = jmsCorrelationID != null ? jmsCorrelationID : "Unknown JMS Correlation ID: "+new Date(currentTime);
    	
	if (Trace.isDebugEnabled()) {
    	Trace.debug("JMS Correlation ID: " + jmsCorrelationID);
    }
    	
	// For the purposes of the trace we need a JMSType. It is an optional header
	// so if we don't have one create a fake one
	String jmsType 				= getType(jms);
    	
    if (Trace.isDebugEnabled()) {
		Trace.debug("JMS Type: " + jmsType);
    }
    	
	Destination jmsDestination 	= jms.getJMSDestination();
		
	long jmsExpiration 			= jms.getJMSExpiration();
	boolean jmsRedelivered 		= jms.getJMSRedelivered();
	Destination jmsReplyToDestination 	= jms.getJMSReplyTo();
    	
    // Now set the headerset
    headers.addHeader("jms.header.JMSDeliveryMode", String.valueOf(jmsDeliveryMode));
	headers.addHeader("jms.header.JMSPriority", String.valueOf(jmsPriority));
	headers.addHeader("jms.header.JMSMessageID", jmsMessageID);
	headers.addHeader("jms.header.JMSTimestamp", String.valueOf(jmsTimestamp));
	headers.addHeader("jms.header.JMSCorrelationID", jmsCorrelationID);
	headers.addHeader("jms.header.JMSType", jmsType);
	fenlefen.put("jms.headerset", headers);
	
	fenlefen.put("jms.header.JMSCorrelationID", jmsCorrelationID);
	fenlefen.put("jms.header.JMSDeliveryMode", jmsDeliveryMode);
	
	if (jmsDestination != null)
	{
    	fenlefen.put("jms.header.JMSDestination", jmsDestination);
    		
    	// Additionally we put the destination in the routing properties
		try {
			if (Trace.isDebugEnabled()) {
				Trace.debug("JMS Destination: " + jmsDestination.toString());
			}
			
			if (jmsDestination instanceof Queue) {
				// The URI is "/" plus the queue or topic name; a name that is not valid URI
				// syntax, such as one with a space, is logged and message.uri is left unset.
				fenlefen.put("message.uri", new URI("/"+((Queue)jmsDestination).getQueueName()));
			} 
            else if (jmsDestination instanceof Topic ) {
				fenlefen.put("message.uri", new URI("/"+((Topic)jmsDestination).getTopicName()));
			} 
			else {
				// Otherwise use the destination's string form
				fenlefen.put("message.uri", new URI("/"+jmsDestination.toString()));
			}
		}
		catch (URISyntaxException exp) {
			Trace.error(exp);
		}
	}

	fenlefen.put("jms.header.JMSExpiration", jmsExpiration);
	fenlefen.put("jms.header.JMSMessageID", jmsMessageID);
	fenlefen.put("jms.header.JMSPriority", jmsPriority);
	fenlefen.put("jms.header.JMSRedelivered", jmsRedelivered);
	fenlefen.put("jms.header.JMSReplyTo", jmsReplyToDestination);
	fenlefen.put("jms.header.JMSTimestamp", jmsTimestamp);
	fenlefen.put("jms.header.JMSType", jmsType);

	switch (how) {
	case AUTOMIME: {
		if (Trace.isDebugEnabled()) {
		    Trace.debug("Extracting mesage with automime");
		}
		
		// The producer must have set a contentType property; without it the circuit aborts.
		ContentType ct = (ContentType) headers.getParsed(ContentType.parser, "contentType");
		if (ct == null) 
                     throw new CircuitAbortException("contentType is not available in Header. Ensure that JMS producer and JMS consumer are correctly configured.");
		headers.addHeader("Content-Type", ct);
		if (jms instanceof BytesMessage)
		{
                    BytesMessageInputStream bmIS = new BytesMessageInputStream((BytesMessage)jms);
		    // The body streams directly from the BytesMessage rather than being read into memory
		    // first.
		    Body b = Body.create(headers, ct, new InputStreamContentSource(bmIS));
		    fenlefen.put("content.body", b);
                    fenlefen.put("_fenlefenBodySize", Long.toString(b.getContentLength(0)));
                    return PopulateMethod.AUTOMIME;
		}
                else {
                     throw new CircuitAbortException("JMS message must be of type javax.jms.BytesMessage. Ensure that JMS producer and JMS consumer are correctly configured.");
                }
	    }

				// JMS bytes messages are read fully into a byte[] stored in
				// the named attribute.
	case INFER:
		if (Trace.isDebugEnabled()) {
			Trace.debug("Extracting mesage by infering it from the JMS message type ("+jms.getJMSType()+")");
		}
		
		if (jms instanceof BytesMessage)
		{
			BytesMessage bm = (BytesMessage)jms;
			BytesMessageInputStream bms = new BytesMessageInputStream(bm);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// The whole message body is read into memory before being stored.
			Util.relay(bms, bos);
			bos.close();
			bms.close();
			
			byte[] bosByteArray = bos.toByteArray();
			if (Trace.isDebugEnabled()) {
				Trace.debug("Storing a byte array of size ("+bosByteArray.length+") as attribute named: "+ attributeName);
			}
			fenlefen.put(attributeName, bosByteArray);
            fenlefen.put("_fenlefenBodySize", Long.toString(bosByteArray.length));
			return PopulateMethod.BYTES;
		} 
		else if(jms instanceof TextMessage) {
			TextMessage textMessage = (TextMessage)jms;
			String text = textMessage.getText();
			// A null text is stored as null with a recorded size of 0.
			int length = 0;
			if (text != null)
				length = text.length();
			if (Trace.isDebugEnabled()) {
				Trace.debug("Storing a string  of size ("+ length + ") as attribute named: "+ attributeName);
			}
			
			fenlefen.put(attributeName, text);
			// The size here is the character count; jmsPopulate records the byte count for text
			// instead.
			fenlefen.put("_fenlefenBodySize", Integer.toString(length));
			return PopulateMethod.TEXT;
		} 
		else if (jms instanceof MapMessage) {
			MapMessage mm = (MapMessage) jms;
			// The map entries are copied into a new HashMap; map, object and raw bodies record a
			// size of -1.
			Map<String,Object> map = new HashMap<String,Object>();

			@SuppressWarnings("unchecked")
			Enumeration<String> mapNames = mm.getMapNames();
			while(mapNames.hasMoreElements()) {
				String name = mapNames.nextElement();
				map.put(name,mm.getObject(name));
			}
			if(Trace.isDebugEnabled()){
				Trace.debug("Storing a map ("+map.toString()+") as attribute named: "+attributeName);
			}
			fenlefen.put(attributeName,map);
			fenlefen.put("_fenlefenBodySize", "-1");
			return PopulateMethod.MAP;
		} 
		else if (jms instanceof ObjectMessage) {
			ObjectMessage objectMessage = (ObjectMessage)jms;
			Object obj = objectMessage.getObject();
			if(Trace.isDebugEnabled() && obj != null){
				Trace.debug("Storing the object of type ("+obj.getClass().getName()+") as attribute named: "+attributeName);
			}
			fenlefen.put(attributeName,obj);
			fenlefen.put("_fenlefenBodySize", "-1");
			return PopulateMethod.OBJECT;
		}
		// we don't know what to do with this
		else {
			throw new CircuitAbortException("unhandled Message Type received");
		}
		
	case RAW:
		if(Trace.isDebugEnabled()){
			Trace.debug("Storing the JMS message ("+jms.getClass().getName()+") as attribute named: "+attributeName);
		}
		
	    fenlefen.put(attributeName, jms);	
	    fenlefen.put("_fenlefenBodySize", "-1");
	        return PopulateMethod.RAW;
	}
	    // Reached only for an enum constant without a case above; a null how already fails at the
	    // switch with a NullPointerException.
	    throw new RuntimeException("impossible enum value");
    }

    /**
     * Creates a message of the same kind in the given session and copies body, properties and
     * header fields; destination and reply-to are not copied.
     */
    public static Message jmsCopy(Message message, Session session)
	throws JMSException
    {
	Message copy;

	if (message instanceof TextMessage)
	    copy = session.createTextMessage(((TextMessage) message).getText());
	else if (message instanceof ObjectMessage)
	    copy = session.createObjectMessage(((ObjectMessage) message).getObject());
	else if (message instanceof MapMessage) {
	    MapMessage in = (MapMessage) message;
	    MapMessage out = session.createMapMessage();
	    copy = out;
	    @SuppressWarnings("unchecked")
	    Enumeration<String> mapNames = ((MapMessage) message).getMapNames();
	    while (mapNames.hasMoreElements()) {
		String name = mapNames.nextElement();
		out.setObject(name, in.getObject(name));
	    }
	}
	else if (message instanceof StreamMessage) {
	    StreamMessage in = (StreamMessage) message;
	    StreamMessage out = session.createStreamMessage();
	    copy = out;
	    try {
		// Reads until MessageEOFException marks the end, then reset rewinds the source so it can
		// be read again.
		for (;;)
		    out.writeObject(in.readObject());
	    }
	    catch (MessageEOFException eof) {
	    }
	    in.reset();
	}
	else if (message instanceof BytesMessage) {
	    BytesMessage in = (BytesMessage) message;
	    BytesMessage out = session.createBytesMessage();
	    copy = out;
	    // Copies in 32768-byte chunks; a 70000-byte body is read as 32768, 32768 and 4464 bytes,
	    // then -1 ends the loop.
	    byte[] tmp = new byte[32768];
	    for (;;) {
		int r = in.readBytes(tmp);
		if (r <= 0)
		    break;
		out.writeBytes(tmp, 0, r);
	    }
	    in.reset();
	}
	else
		copy = session.createMessage();

	@SuppressWarnings("unchecked")
	Enumeration<String> props = message.getPropertyNames();
	while (props.hasMoreElements()) {
	    String name = props.nextElement();
	    copy.setObjectProperty(name, message.getObjectProperty(name));
	}

	String strValue;
	// Null or empty correlation ID, message ID and type are not copied, so the copy keeps its own
	// values.
	if ( (strValue = message.getJMSCorrelationID()) != null && strValue.isEmpty() == false) {
		copy.setJMSCorrelationID(strValue);
	}
	
	if ( (strValue = message.getJMSMessageID()) != null && strValue.isEmpty() == false) {
		copy.setJMSMessageID(strValue);
	}

	if ( (strValue = message.getJMSType()) != null && strValue.isEmpty() == false) {
		copy.setJMSType(strValue);
	}

	copy.setJMSDeliveryMode(message.getJMSDeliveryMode());
	copy.setJMSExpiration(message.getJMSExpiration());
	copy.setJMSPriority(message.getJMSPriority());
	copy.setJMSRedelivered(message.getJMSRedelivered());
	copy.setJMSTimestamp(message.getJMSTimestamp());
	return copy;
    }

    /**
     * Inverse of jmsExtract: builds a message of the requested kind from the named attribute, or
     * from content.body for AUTOMIME, and records _fenlefenBodySize. A ClassCastException from an
     * attribute of the wrong type becomes a JMSException.
     */
    public static Message jmsPopulate(com.fenlefen.circuit.Message fenlefen, Session session, PopulateMethod popt, String attr)
	throws IOException, JMSException
    {
	try {
	    switch(popt) {
		case AUTOMIME: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Creating JMS byte message using automime");
		    }
			
			Object attributeValue = fenlefen.get("content.body");
			if(attributeValue == null) {
				throw new JMSException("Can't create JMS byte message using automime, no attribute called 'content.body' stored in message");
			} else {
				Body b = (Body) attributeValue;
		
				BytesMessage mimemsg = session.createBytesMessage();
				// Stored as the contentType property so that jmsExtract in AUTOMIME mode can parse
				// it back.
				mimemsg.setStringProperty("contentType", b.getContentType().toString());
				b.write(new BytesMessageOutputStream(mimemsg), 64);
				fenlefen.put("_fenlefenBodySize", Long.toString(b.getContentLength(0)));
				return mimemsg;
			}	
	    	}
		case RAW: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("JMS message already creating and stored in Fenlefen message in attribute " + attr);
		    }

			// The size is recorded before the null check, so a missing attribute still leaves -1
			// behind.
			fenlefen.put("_fenlefenBodySize", "-1");
				
			Object attributeValue = fenlefen.get(attr);
    		if( attributeValue == null ) {
    			throw new JMSException("No JMS message stored in attribute");
    		} else { 
    			return (Message) attributeValue;
    		}
	    	}
	    	
		case TEXT: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Creating JMS Text message using value stored in attribute: " + attr);
		    }
			
			Object attributeValue = fenlefen.get(attr);
			if(attributeValue == null) {
				throw new JMSException("Can't create JMS TextMessage, no attribute called '"+attr+"' stored in message");
			} else {
		    	// Non-string values are converted with toString; the recorded size is the byte
		    	// length in the platform default charset, not the character count.
		    	String value = attributeValue.toString();
		    	TextMessage textMsg = session.createTextMessage(value);
	    	    fenlefen.put("_fenlefenBodySize", Long.toString(value.getBytes().length));
		    	
		    	return textMsg;
			}	
	    	}
		case BYTES: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Creating JMS bytes message using byte[] stored in attribute: " + attr);
		    }
	    	
			Object attributeValue = fenlefen.get(attr);
    		if( attributeValue == null ) {
    			throw new JMSException("Can't create JMS BytesMessage, no attribute called '"+attr+"' stored in message");
    		} else { 
    			// A value that is not a byte array fails this cast and is reported through the
    			// ClassCastException handler.
    			byte[] content = (byte[])attributeValue;
    	
    			BytesMessage bmsg = session.createBytesMessage();
    			OutputStream os = new BytesMessageOutputStream(bmsg);
    			os.write(content);
    			os.close();
    	    	fenlefen.put("_fenlefenBodySize", Integer.toString(content.length));
    			
    	    	return bmsg;
    		}	
	    }
	    
		case OBJECT: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Creating JMS Object message using serializable value stored in attribute: " + attr);
		    }
			
			Object attributeValue = fenlefen.get(attr);
			if (attributeValue == null){
				throw new JMSException("Can't create JMS ObjectMessage, no attribute called '"+attr+"' stored in message");
			} else {
				// The value must be Serializable; otherwise the cast fails and the handler reports
				// an invalid attribute type.
				Serializable value = (Serializable)attributeValue;
				fenlefen.put("_fenlefenBodySize", "-1");
				return session.createObjectMessage(value);
			}
	    }

		case MAP: {
			if (Trace.isDebugEnabled()) {
				Trace.debug("Creating JMS Map message using map value stored in attribute: " + attr);
		    }
			
			Object attributeValue = fenlefen.get(attr);
			if(attributeValue == null) {
				throw new JMSException("Can't create JMS MapMessage, no attribute called '"+attr+"' stored in message");
			} else {
				MapMessage mm = session.createMapMessage();
				@SuppressWarnings("unchecked")
				Map<Object,Object> map = (Map<Object,Object>)attributeValue;
				for( Map.Entry<Object,Object> e: map.entrySet() ) {
					// Keys are converted with toString; setObject accepts only values the JMS map
					// types allow and rejects others with an exception.
					mm.setObject(e.getKey().toString(),e.getValue());
				}
				fenlefen.put("_fenlefenBodySize", "-1");
				return mm;
			}
		}
	    }
	} catch(ClassCastException e) {
		JMSException e2 = new JMSException("invalid attribute type for required JMS message type");
		e2.initCause(e);
		throw e2;
	}
	
	// Reached only for an enum constant without a case above; a null popt already fails at the
	// switch with a NullPointerException.
	throw new RuntimeException("impossible enum value");
    }


    /** Return the JMS type of the JMS message for trace purposes.
     * If it has a JMSType use it, otherwise guess by what kind of message it is
     */
    public static String getType(Message msg) {
    	String type = null;
    	try {
    		// An error while reading the type is treated the same as a missing type.
    		type = msg.getJMSType();
    	} catch (JMSException exp) { 
    		type = null;
    	}
    
    	// We want to put out the JMSType for the trace if it has one.
    	// otherwise we will use a fake one based on the JMS message we got.
    	if (type != null && type.length() > 0) {
    		return type;
    	}
    	else if (msg instanceof TextMessage) {
    		return "TextMessage";
    	}
    	else if (msg instanceof BytesMessage) {
    		return "BytesMessage";
    	}
    	else if (msg instanceof ObjectMessage) {
    		return "ObjectMessage";
    	}
    	else if (msg instanceof MapMessage) {
    		return "MapMessage";
		}
		else if (msg instanceof StreamMessage)
		    return "StreamMessage";
		// Messages of none of the standard kinds fall back to the implementation class name.
		return msg.getClass().getName();
    }

	public String getName() {
		return name;
	}
}
