/*
 * Owns one JMS connection described by a configuration entity and converts messages between JMS
 * and the circuit message model. configure copies the entity's settings and Property children into
 * a JNDI environment, then starts a retriable command that calls reconnect and then
 * initialiseSessions. reconnect tears down any previous connection and context before building new
 * ones, registers this object as the connection's exception listener, and onException passes
 * failures on to every registered JMSSession. unload stops the retry command before shutting the
 * connection down. The static jmsExtract and jmsPopulate are inverses: extraction returns the
 * PopulateMethod that rebuilds the same kind of JMS message from the attribute it filled.
 */
package com.fenlefen.dwe.jms;

import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.common.concurrent.RetriableCommand;
import com.fenlefen.common.concurrent.RetryPolicies;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.system.Cache;
import com.fenlefen.system.ThreadLocalCache;
import com.fenlefen.system.Util;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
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

public class JMSService implements LoadableModule, JmsConnectionExceptionListener {
	/**
	 * Null while not connected: reconnect assigns it, shutdown resets it to null, and isConnected
	 * only tests it.
	 */
	public Connection connection;
    /**
     * The factory reads the connection field when it runs, so it uses whichever connection is
     * current; non-transacted and DUPS_OK, with any exception rethrown unchecked.
     */
    public Cache<Session> sessionCache = new ThreadLocalCache<Session>() {
        @Override
        public Session factory() {
            try {
                return connection.createSession(false, javax.jms.Session.DUPS_OK_ACKNOWLEDGE);
            } catch (Exception e) {
                throw new RuntimeException("unexpected JMS exception", e);
            }
        }
    };
	
    private String name;
    /**
     * JNDI environment filled once by configure and reused for every InitialContext that reconnect
     * creates.
     */
    private Hashtable<Object,Object> ht = new Hashtable<Object,Object>();
    private String connectionFactoryName;
    private String userName;
    /**
     * Stays null when the entity holds no password bytes; reconnect then reports connecting
     * "without" a password.
     */
    private String password = null;
    private Context context;
    private ConnectionFactory connectionFactory;
    /**
     * Destinations resolved through the current naming context; shutdown clears it because entries
     * belong to the connection being closed.
     */
    private Map<String,Destination> destinations = new HashMap<String,Destination>();
    /**
     * Every session here is initialised after each successful reconnect and told about connection
     * failures.
     */
    private Collection<JMSSession> sessions = new ArrayList<JMSSession>();
    
	public String providerUrl;

	/**
	 * 10 * 60 * 1000 = 600000 ms; configure lets the jmsConnStartupTimeoutMillis system property
	 * replace it.
	 */
	private final static int CONNECTION_STARTUP_TIMEOUT_MILLIS = 10 * 60 * 1000;
	/**
	 * Set by configure; unload takes it with getAndSet(null), so a second unload finds nothing to
	 * stop.
	 */
	private final AtomicReference<RetriableCommand> connectionStartup = new AtomicReference<RetriableCommand>();
	
    public JMSService() {
    }
    
    /**
     * Nothing is prepared here; all setup happens in configure.
     */
    public void load(LoadableModule parent, String entityType) {
    }

    /**
     * Always non-transacted; dupsOk false selects CLIENT_ACKNOWLEDGE, where the consumer must
     * acknowledge messages itself.
     */
    public Session createSession(boolean dupsOk) throws JMSException {
        return connection.createSession(false, dupsOk ? Session.DUPS_OK_ACKNOWLEDGE: Session.CLIENT_ACKNOWLEDGE);
    }

    /**
     * Served from the cache when present; otherwise looked up in the current context and cached,
     * and a null lookup result raises NamingException instead of being cached.
     */
    public Destination getDestination(String name) throws NamingException {
        Destination rv = destinations.get(name);
        if (rv == null) {
            rv = (Destination) context.lookup(name);
            if (rv == null)
                throw new NamingException("no such destination \""+name+"\"");
            destinations.put(name, rv);
        }
        return rv;
    }
    
    @Override
	public void unload() {
    	try {
	    	final RetriableCommand runningConnStartup = this.connectionStartup.getAndSet(null);
	    	if (null != runningConnStartup) {
	    		// A false result from stop is only traced; shutdown below still runs.
	    		if (!runningConnStartup.stop())
	    			Trace.error("Cannot stop JMS re-connect");
	    	}
    	} catch (InterruptedException ie) {
    		Trace.error("Interrupted while stopping JMS re-connect");
    		// Restores the interrupt flag that catching InterruptedException cleared, so callers
    		// can still see it.
    		Thread.currentThread().interrupt();
    	}
    	
    	try {
    		// -- Clean up the previous connection if any
			shutdown();
		} catch (JMSException jmse) {
			// The linked exception carries the provider's underlying cause, which the wrapping
			// JMSException message may not show.
			this.traceLinkedException(jmse);
			Trace.error("error shutting down JMS connector", jmse);
		}
	}

	/**
	 * Closes the naming context even when no connection exists. The nested finally blocks make
	 * close run if stop throws and null the field if close throws, so isConnected turns false and
	 * reconnect can start fresh; the first exception still propagates.
	 */
	private void shutdown() throws JMSException {
		closeContext();
		if (this.connection == null)
    		return;
		
		this.destinations.clear();
		Trace.info("stopping JMS connection " + this.connection);
		try {
			this.connection.stop();
		} finally {
			try {
				this.connection.close();
			} finally {
				this.connection = null;
			}
		}
	}

	private void closeContext() {
		if (this.context == null)
			return;
		try {
			// A NamingException here is only traced, and the field is nulled regardless so the
			// context is not reused.
			this.context.close();
		} catch (NamingException ne) {
			Trace.error("error closing JMS naming context", ne);
		}
		this.context = null;
	}

	public void configure(SolutionPack pack, Entity entity) throws EntityStoreException {
        name = entity.getStringValue("name");
        String initialContextFactory = entity.getStringValue("initialContextFactory");
        providerUrl = entity.getStringValue("providerURL");
        connectionFactoryName = entity.getStringValue("connectionFactory");
        userName  = entity.getStringValue("userName");
        // An empty user name becomes null, which makes reconnect use createConnection without
        // credentials.
        if (userName.equals("")) {
        	userName = null;
        }
        byte[] passRaw = entity.getBinaryValue("password");
        // Stored encrypted; decrypted with the pack's cipher only when bytes are present, and a
        // decrypt failure aborts configure as EntityStoreException.
        if(  passRaw != null && passRaw.length > 0 ) {
            try {
            	byte[] passPlain = pack.getCipher().decrypt(passRaw);
            	password = new String (passPlain);
            } catch (Exception e) {
                throw new EntityStoreException("can't decrypt password",e);
            }
        }
        
        ht.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        ht.put(Context.PROVIDER_URL, providerUrl);
        Trace.info("JMS service: "+initialContextFactory+" => "+providerUrl);
        EntityStore es = pack.getStore();
        // Property children are put after the two standard keys, so a Property with the same key
        // name replaces that standard value.
        for (ESPK propertyPK: es.listChildren(entity.getPK(), es.getTypeForName("Property"))) {
            Entity e = es.getEntity(propertyPK);
            ht.put(e.getStringValue("name"), e.getStringValue("value"));
        }
        
        // -- Initialise the startup reconnector with the
        // -- maximum timeout from the system properties...
		int connectionStartupTimeout = Integer.getInteger("jmsConnStartupTimeoutMillis", CONNECTION_STARTUP_TIMEOUT_MILLIS);
        // Each attempt runs reconnect and then initialiseSessions; if either throws, the retry
        // policy repeats both steps, and reconnect begins by shutting down what the failed attempt
        // left open.
        this.connectionStartup.set(new RetriableCommand(RetryPolicies.boundedExponentialBackoff(connectionStartupTimeout, TimeUnit.MILLISECONDS), "reconnect to JMS Service " + name, new Callable<Void>() {
        	@Override
        	public Void call() throws Exception {
        		reconnect();
        		initialiseSessions();
        		return null;
        	}
        }));
        // -- Try to connect the first time, in the background...
        this.connectionStartup.get().execute();
    }

    /**
     * Only sessions present when initialiseSessions runs are initialised in that pass.
     */
    public void addSession(JMSSession s) {
        sessions.add(s);
    }

    private void reconnect() throws JMSException, NamingException {
		// -- Shutdown any previous connections before connecting...
		shutdown();
    	
		// -- Make the new connection.
        this.context = new InitialContext(ht);
        // The bound object is cast to ConnectionFactory, so a name bound to anything else fails
        // with ClassCastException.
        this.connectionFactory = (ConnectionFactory) context.lookup(connectionFactoryName);
        if (this.userName != null) {
            Trace.info("Connecting to JMS with username: "+this.userName + (this.password != null ? " with " : " without ") + " a password");
            // A user name is required for credentialed connections; the password may be null here.
            connection  = connectionFactory.createConnection(this.userName, this.password);
        } else {
            Trace.info("Connecting to JMS with no credentials");
            connection = connectionFactory.createConnection();
        }
        // Register the connection listener to capture connection problems.
        connection.setExceptionListener(this);

        // Start it up.
        Trace.info("Starting JMS connection");
        connection.start();
        
        Trace.info("Connected to JMS Service " + name);
    }

    @Override
	public void onException(JMSException jmse) {
    	Trace.error("JMS Service " + this.name + " connection failure", jmse);
    	// -- Then, notify all sessions of the failure.
    	for (JMSSession each : this.sessions)
    		each.onJmsConnectionException(jmse);
	}
    
    /**
     * Just trace out the nested Linked exception message, if present.
     * @param jmse
     */
    private void traceLinkedException(JMSException jmse) {
    	Exception linkedException = jmse.getLinkedException();
    	if (linkedException != null) {
    		Trace.error("JMS Linked Exception:==>");
    		Trace.error(linkedException);
    	}
    }

	/**
	 * Stops at the first session that fails, so later sessions are not initialised in that
	 * attempt. JMSException is rethrown as is; any other exception is wrapped in a JMSException
	 * with the original as cause, so the retry command only sees JMSException or NamingException.
	 */
	private void initialiseSessions() throws JMSException, NamingException {
		try {
			Trace.info("Initializing JMS sessions");
			for (JMSSession s : this.sessions)
			    s.initialise();
		} catch (JMSException jmse) {
			this.traceLinkedException(jmse);
			throw jmse;
		} catch (Exception ex) {
			Trace.error("Failed to connect to JMS Service", ex);
			JMSException e2 = new JMSException("Failed to initialise JMS sessions");
			e2.initCause(ex);
			throw e2;
		}
	}
	
    /**
     * @return true if the connection has been established, false otherwise.
     */
    public boolean isConnected() {
    	// True from the moment reconnect assigns the connection until shutdown clears it.
    	return null != this.connection;
    }
    
    
    /**
     * Integer codes 1 to 3 map to the constants; any other value throws IllegalArgumentException.
     */
    public static enum ExtractMethod {
        AUTOMIME,
        INFER,
        RAW;
        
        public static ExtractMethod fromInt(int i) {
            switch (i) {
            case 1: return AUTOMIME;
            case 2: return INFER;
            case 3: return RAW;
            default: throw new IllegalArgumentException("invalid int value for extract method");
            }
        }
    }

    /**
     * Integer codes 1 to 6 map to the constants; any other value throws IllegalArgumentException.
     */
    public static enum PopulateMethod {
        TEXT,
        BYTES,
        MAP,
        OBJECT,
        AUTOMIME,
        RAW;
        
        public static PopulateMethod fromInt(int i) {
            switch (i) {
            case 1: return TEXT;
            case 2: return BYTES;
            case 3: return MAP;
            case 4: return OBJECT;
            case 5: return AUTOMIME;
            case 6: return RAW;
            default: throw new IllegalArgumentException("invalid int value for populate method");
            }
        }
    }
    
    /**
     * Copies every JMS property and standard header into attributes, then stores the payload as
     * chosen by how. For INFER the returned value names the JMS type found; for AUTOMIME and RAW
     * it mirrors how.
     */
    public static PopulateMethod jmsExtract(Message jms, com.fenlefen.circuit.Message fenlefen, ExtractMethod how, String attributeName) 
    throws JMSException, CircuitAbortException, IOException {
        HeaderSet headers = new HeaderSet();
        Enumeration<String> names = jms.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // Each property value is reduced to its string form before going into the header set.
            String value = jms.getObjectProperty(name).toString();
            Trace.debug("JMS header: name=" + name + ", value=" + value);
            headers.setHeader(name, value);
        }
        // The same HeaderSet object is stored again below as jms.headerset after more headers are
        // added, so both attributes show the jms.header.* entries and, for AUTOMIME, Content-Type.
        fenlefen.put("jms.properties",headers);
            
        int jmsDeliveryMode = jms.getJMSDeliveryMode();
        int jmsPriority = jms.getJMSPriority();
        String jmsMessageID = jms.getJMSMessageID();
        long currentTime = System.currentTimeMillis();
        // A missing message ID is replaced by text containing the current time, so the attribute
        // is never null.
        jmsMessageID = (jmsMessageID != null ? jmsMessageID : "Unknown JMS Message ID: "+(new Date(currentTime)));
                
        if (Trace.isDebugEnabled()) {
            Trace.debug("JMS Message ID: "+jmsMessageID);
        }
        long jmsTimestamp = jms.getJMSTimestamp();
        String jmsCorrelationID = jms.getJMSCorrelationID();
        jmsCorrelationID = (jmsCorrelationID != null ? jmsCorrelationID : "Unknown JMS Correlation ID: "+(new Date(currentTime)));
        
        if (Trace.isDebugEnabled()) {
            Trace.debug("JMS Correlation ID: "+jmsCorrelationID);
        }
        // Falls back to the message interface name when the producer set no JMSType.
        String jmsType = getType(jms);
        if (Trace.isDebugEnabled()) {
            Trace.debug("JMS Type: "+jmsType);
        }
        Destination jmsDestination = jms.getJMSDestination();
        long jmsExpiration = jms.getJMSExpiration();
        boolean jmsRedelivered = jms.getJMSRedelivered();
        Destination jmsReplyToDestination = jms.getJMSReplyTo();

        // add JMS headers as attribute and also part of headerset
        headers.addHeader("jms.header.JMSDeliveryMode", String.valueOf(jmsDeliveryMode));
        headers.addHeader("jms.header.JMSPriority", String.valueOf(jmsPriority));
        headers.addHeader("jms.header.JMSMessageID", jmsMessageID);
        headers.addHeader("jms.header.JMSTimestamp", String.valueOf(jmsTimestamp));
        headers.addHeader("jms.header.JMSCorrelationID", jmsCorrelationID);
        headers.addHeader("jms.header.JMSType", jmsType);
        
        // add the actual headerset as an attribute also
        fenlefen.put("jms.headerset", headers);
        
        fenlefen.put("jms.header.JMSCorrelationID", jmsCorrelationID);
        fenlefen.put("jms.header.JMSDeliveryMode",new Integer(jmsDeliveryMode));
        // message.uri is the destination name after a slash, e.g. queue "orders" gives "/orders";
        // a name that is not valid URI syntax is traced and leaves message.uri unset.
        if (jmsDestination != null) {
            fenlefen.put("jms.header.JMSDestination", jmsDestination);
            try {
				if (Trace.isDebugEnabled()) {
				    Trace.debug("JMS Destination: "+jmsDestination.toString());
				}
				
				if (jmsDestination instanceof Queue) {
				    fenlefen.put("message.uri", new URI("/"+((Queue)jmsDestination).getQueueName()));
				} else if (jmsDestination instanceof Topic) {
				    fenlefen.put("message.uri", new URI("/"+((Topic)jmsDestination).getTopicName()));
				} else {
				    fenlefen.put("message.uri", new URI("/"+jmsDestination.toString()));
				}
			} catch (URISyntaxException exp) {
				Trace.error(exp);
			}
        } 
        fenlefen.put("jms.header.JMSExpiration", new Long(jmsExpiration));
        fenlefen.put("jms.header.JMSMessageID", jmsMessageID);
        fenlefen.put("jms.header.JMSPriority", new Integer(jmsPriority));
        fenlefen.put("jms.header.JMSRedelivered", new Boolean(jmsRedelivered));
        // Stored even when null, unlike JMSDestination, which is skipped when absent.
        fenlefen.put("jms.header.JMSReplyTo", jmsReplyToDestination);
        fenlefen.put("jms.header.JMSTimestamp", new Long(jmsTimestamp));
        fenlefen.put("jms.header.JMSType", jmsType);
        
        
        switch(how) {

        case AUTOMIME: {
        	
        	if (Trace.isDebugEnabled()) {
        		Trace.debug("Extracting mesage with automime");
        	}
        	
        	// AUTOMIME depends on a "contentType" property, which jmsPopulate's AUTOMIME case
        	// writes; it is parsed and copied to Content-Type so the Body gets a standard header.
        	ContentType ct = (ContentType)headers.getParsed(ContentType.parser, "contentType");
        	if (ct == null) {
        		throw new CircuitAbortException("contentType is not available in Header. Ensure that JMS producer and JMS consumer are correctly configured.");
        	} else {
        		headers.addHeader("Content-Type", ct);
        	}
        	
        	if (jms instanceof BytesMessage) {
        		BytesMessageInputStream bmIS = new BytesMessageInputStream((BytesMessage)jms);
        		// The body is built on a stream over the BytesMessage rather than a copied byte
        		// array.
        		Body b = Body.create(headers, ct, new InputStreamContentSource(bmIS)); 
        		fenlefen.put("content.body", b);
        		fenlefen.put("_fenlefenBodySize", Long.toString(b.getContentLength(0)));
        	} 
        	else {
        		throw new CircuitAbortException("JMS message must be of type javax.jms.BytesMessage. Ensure that JMS producer and JMS consumer are correctly configured.");
        	}
        	return PopulateMethod.AUTOMIME;
        }
        
        case INFER: {
        	if (Trace.isDebugEnabled()) {
        		Trace.debug("Extracting mesage by infering it from the JMS message type (" + jms.getJMSType() + ")");
        	}
        	// Checked in the order bytes, text, map, object; any other kind, StreamMessage
        	// included, aborts the circuit.
        	if (! (jms instanceof BytesMessage)){
        		if (!(jms instanceof TextMessage)){
        			if (!(jms instanceof MapMessage)){
        				if (!(jms instanceof ObjectMessage)){
        					throw new CircuitAbortException("unhandled Message Type received");
        				}
						/**if jms object, extract the object and put in message*/   					
        				ObjectMessage objectMessage = (ObjectMessage) jms;
        				Object obj = objectMessage.getObject();
        				if ((Trace.isDebugEnabled()) && ( obj != null )){
        					Trace.debug("Storing the object of type (" + obj.getClass().getName() + ") as attribute named: " + attributeName);
        				}
        				fenlefen.put(attributeName, obj);
        				// -1 marks payloads with no byte length; map and RAW use the same marker.
        				fenlefen.put("_fenlefenBodySize",Long.toString(-1));
        				return PopulateMethod.OBJECT;
        			}

        						/**if jmsMap, extract objects and put into a map, and transfer the map*/
        			MapMessage mm = (MapMessage) jms;
        			// Each map entry is copied through getObject, so values keep their
        			// JMS-supported types.
        			Map map = new HashMap(); 
        			for (Enumeration mapNames = mm.getMapNames(); mapNames.hasMoreElements();) {
        				String name = (String)mapNames.nextElement();
        				map.put(name, mm.getObject(name));
        			}
        			
        			if (Trace.isDebugEnabled()) {
        				Trace.debug("Storing a map (" + map.toString() + ") as attribute named: " + attributeName);
        			}
        			fenlefen.put(attributeName, map);
        			fenlefen.put("_fenlefenBodySize",Long.toString(-1));
        			return PopulateMethod.MAP;
        		}
        		
        				    /** if jms text, extract the text and put in message*/
        		TextMessage textMessage = (TextMessage) jms;
        		String text = textMessage.getText();
        		// A null text gives size 0 and a null attribute; the size counts characters, e.g.
        		// "héllo" gives 5.
        		int length = 0;
        		if (text != null) {
        			length = text.length();
        		} 	
        		if (Trace.isDebugEnabled()) {
        			Trace.debug("Storing a string  of size (" + length + ") as attribute named: " + attributeName);
        		} 	
        		fenlefen.put(attributeName, text);
        		fenlefen.put("_fenlefenBodySize",Integer.toString(length));
        		return PopulateMethod.TEXT;
        	} 
        	BytesMessage bm = (BytesMessage) jms;	 
        	BytesMessageInputStream bms = new BytesMessageInputStream(bm);
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// The whole payload is read into memory before being stored as a byte[] attribute.
        	Util.relay(bms, bos);
        	bos.close();
        	bms.close();

        	byte[] bosByteArray = bos.toByteArray();
        	if (Trace.isDebugEnabled()) {
            		Trace.debug("Storing a byte array of size (" + bosByteArray.length + ") as attribute named: " + attributeName);
        	}
        	fenlefen.put(attributeName, bosByteArray);	    
        	fenlefen.put("_fenlefenBodySize",Long.toString(bosByteArray.length));
        	return PopulateMethod.BYTES;
        	
       	}


        case RAW: {
        	if (Trace.isDebugEnabled()) {
        		Trace.debug("Storing the JMS message (" + jms.getClass().getName()  + ") as attribute named: " +attributeName);
        	}
        	// The JMS message object itself is stored, which jmsPopulate's RAW case hands back
        	// unchanged.
        	fenlefen.put(attributeName, jms);
        	fenlefen.put("_fenlefenBodySize",Long.toString(-1));
        	return PopulateMethod.RAW;
        }

        default:
        	throw new RuntimeException("impossible enum value");	    
        }
    }
    
    /**
     * Builds a JMS message from attributes of the circuit message and records _fenlefenBodySize. A
     * null attribute raises JMSException, except in RAW, and an attribute of the wrong type
     * surfaces as JMSException through the ClassCastException handler below.
     */
    public static Message jmsPopulate(com.fenlefen.circuit.Message fenlefen, Session session, PopulateMethod popt, String attr) 
    		throws IOException, JMSException {
        try {            
            switch (popt) {
                case AUTOMIME:
			        {
		                if (Trace.isDebugEnabled()) {
		                	Trace.debug("Creating JMS byte message using automime");
		                }
		                Object attributeValue = fenlefen.get("content.body");
		                if (attributeValue == null) {
		                	throw new JMSException("Can't create JMS byte message using automime, no attribute called 'content.body' stored in message");
		                }
		                
		                Body b = (Body)attributeValue;
		                
		                BytesMessage mimemsg = session.createBytesMessage();
		                // Written so that a receiver using jmsExtract with AUTOMIME can parse the
		                // body's content type back.
		                mimemsg.setStringProperty("contentType", b.getContentType().toString());
		                
                		b.write(new BytesMessageOutputStream(mimemsg), 64);
       		    		fenlefen.put("_fenlefenBodySize", Long.toString(b.getContentLength(0)));   
                		return mimemsg;
			        }
                case RAW:
			        {
		                if (Trace.isDebugEnabled()) {
		                	Trace.debug("JMS message already creating and stored in Fenlefen message in attribute "+attr);
		                }
			            fenlefen.put("_fenlefenBodySize", Long.toString(-1));
                		// Returns the attribute as it is; an absent attribute yields null and a
                		// non-Message value becomes JMSException.
                		return (Message)fenlefen.get(attr);
			        }
                
                case TEXT:
                    {
                        if (Trace.isDebugEnabled()) {
                        	Trace.debug("Creating JMS Text message using value stored in attribute: "+attr);
                        }
                        Object attributeValue = fenlefen.get(attr);
                        if (attributeValue == null) {
                        	throw new JMSException("Can't create JMS TextMessage, no attribute called '"+attr+"' stored in message");
                        }

                        // Any attribute type is accepted through toString; the size is bytes in
                        // the platform default charset, e.g. "héllo" is 6 bytes under UTF-8.
                        String value = attributeValue.toString();
                        TextMessage textMsg = session.createTextMessage(value);
                        fenlefen.put("_fenlefenBodySize", Long.toString(value.getBytes().length)); 
						return textMsg;
                    }

                case BYTES:
                    {
                        if (Trace.isDebugEnabled()) {
                        	Trace.debug("Creating JMS bytes message using byte[] stored in attribute: "+attr);
                        }
                        Object attributeValue = fenlefen.get(attr);
                        if (attributeValue == null) {
                        	throw new JMSException("Can't create JMS BytesMessage, no attribute called '"+attr+"' stored in message");
                        }

                        // Must be a byte[]; for example, a String attribute fails the cast.
                        byte[] content = (byte [])attributeValue;
                        BytesMessage bmsg = session.createBytesMessage();
                        OutputStream os = new BytesMessageOutputStream(bmsg);
                        os.write(content);
                        fenlefen.put("_fenlefenBodySize", Integer.toString(content.length)); 
                        return bmsg;
                    }
                    
                case OBJECT:
                    {
                        if (Trace.isDebugEnabled()) {
                        	Trace.debug("Creating JMS Object message using serializable value stored in attribute: "+attr);
                        }
                        Object attributeValue = fenlefen.get(attr);
                        if (attributeValue == null) {
                        	throw new JMSException("Can't create JMS ObjectMessage, no attribute called '"+attr+"' stored in message");
                        }
                        // The cast enforces Serializable, which createObjectMessage requires.
                        Serializable value = (Serializable)attributeValue;
                        fenlefen.put("_fenlefenBodySize", Long.toString(-1)); 
                        return session.createObjectMessage(value);
                    }

                case MAP:
                    {
                        if (Trace.isDebugEnabled()) {
                        	Trace.debug("Creating JMS Map message using map value stored in attribute: "+attr);
                        }
                        Object attributeValue = fenlefen.get(attr);
                        if (attributeValue == null) {
                        	throw new JMSException("Can't create JMS MapMessage, no attribute called '"+attr+"' stored in message");
                        }
                        MapMessage mm = session.createMapMessage();
                        // Keys are stringified; under JMS, setObject accepts only primitive
                        // wrappers, String and byte[], and rejects other values with
                        // MessageFormatException.
                        Map<?,?> map = (Map<?,?>)attributeValue;

                        for (Map.Entry<?,?> e: map.entrySet()) {
                            mm.setObject(e.getKey().toString(), e.getValue());
                        }                        
                        fenlefen.put("_fenlefenBodySize", Long.toString(-1)); 
                        return mm;
                    }
                default:
                	throw new RuntimeException("impossible enum value");	    
            }
        } catch (ClassCastException e) {
            JMSException e2 = new JMSException("invalid attribute type for required JMS message type");
            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Prefers a non-empty JMSType; a failing getJMSType is treated as absent, and the first
     * matching message interface name is used instead.
     */
    public static String getType(Message msg) {
        String type = null;
		try {
			type =  msg.getJMSType();
		} catch (JMSException ex) {	/* ignore this error */}

		if (type != null && type.length() > 0) {
			return type;
        }
        if (msg instanceof TextMessage) {
            return "TextMessage";
        }
        if (msg instanceof BytesMessage) {
            return "BytesMessage";
        }
        if (msg instanceof ObjectMessage) {
            return "ObjectMessage";
        }
        if (msg instanceof MapMessage) {
            return "MapMessage";
        }
        if (msg instanceof StreamMessage) {
            return "StreamMessage";
        }
        // Message kinds outside the five standard interfaces are reported by implementation class
        // name.
        return msg.getClass().getName();
    }

	/**
	 * @return service name
	 */
	public String getName() {
		return this.name;
	}
}
