package com.fenlefen.circuit;

import com.fenlefen.circuit.log.LogMessagePayloadProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.mime.Body;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantObject;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A message that circuits run on: named attributes over a stack of scopes, plus the correlation
 * id of the exchange it belongs to. A value is read from the newest scope that holds its name;
 * put writes to the newest scope; remove takes the name out of every scope. A name held by no
 * scope is computed by the generator registered for it, if any.
 */
public class Message extends AbstractMap<String, Object> implements Dictionary {

    private static final Map<String, MessagePropertyGenerator> generators =
        new ConcurrentHashMap<String, MessagePropertyGenerator>();
    private static final List<MessageCreationListener> creationListeners =
        new CopyOnWriteArrayList<MessageCreationListener>();

    /** The correlation id of the exchange, read by the traffic monitor and the event loggers. */
    public CorrelationID correlationId;

    /** Oldest scope first. */
    private final List<Map<String, Object>> scopes = new ArrayList<Map<String, Object>>();
    private final List<MessageListenerAdapter> listeners = new CopyOnWriteArrayList<MessageListenerAdapter>();
    private boolean completed;

    private int logMask;
    private int payloadMask;
    private LogMessagePayloadProcessor payloadProcessor;

    public Message(CorrelationID id, Object source) {
        this(id, source, null);
    }

    /**
     * @param id         the correlation id; a new one is made when null
     * @param source     the object that creates the message
     * @param topContext a map of values that lies under the message's own scope, or null
     */
    public Message(CorrelationID id, Object source, Map<String, Object> topContext) {
        this.correlationId = (id != null) ? id : new CorrelationID();
        if (topContext != null)
            scopes.add(topContext);
        scopes.add(new HashMap<String, Object>());
        put("message.reception_time", System.currentTimeMillis());
        for (MessageCreationListener l : creationListeners) {
            try {
                l.messageCreated(this, source);
            } catch (RuntimeException e) {
                Trace.error("error in message creation listener", e);
            }
        }
    }

    public static void registerGenerator(String name, MessagePropertyGenerator generator) {
        generators.put(name, generator);
    }

    public static void addCreationListener(MessageCreationListener l) {
        creationListeners.add(l);
    }

    public static void removeCreationListener(MessageCreationListener l) {
        creationListeners.remove(l);
    }

    /**
     * The correlation id of the exchange.
     */
    public CorrelationID getIDBase() {
        return correlationId;
    }

    /**
     * Adds a new scope: later puts go to it.
     */
    public void push(Map<String, Object> scope) {
        synchronized (scopes) {
            scopes.add(scope);
        }
    }

    private Map<String, Object> holder(Object key) {
        synchronized (scopes) {
            for (int i = scopes.size() - 1; i >= 0; i--) {
                Map<String, Object> s = scopes.get(i);
                if (s.containsKey(key))
                    return s;
            }
        }
        return null;
    }

    @Override
    public Object get(Object key) {
        Map<String, Object> s = holder(key);
        if (s != null)
            return s.get(key);
        MessagePropertyGenerator g = (key != null) ? generators.get(key) : null;
        return (g != null) ? g.generate(this) : null;
    }

    public Object get(String key) {
        return get((Object) key);
    }

    @Override
    public boolean containsKey(Object key) {
        return holder(key) != null;
    }

    @Override
    public Object put(String key, Object value) {
        synchronized (scopes) {
            return scopes.get(scopes.size() - 1).put(key, value);
        }
    }

    @Override
    public Object remove(Object key) {
        Object old = get(key);
        synchronized (scopes) {
            for (Map<String, Object> s : scopes)
                s.remove(key);
        }
        return old;
    }

    private Map<String, Object> flatten() {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        synchronized (scopes) {
            for (Map<String, Object> s : scopes)
                all.putAll(s);
        }
        return all;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return new AbstractSet<Map.Entry<String, Object>>() {
            public Iterator<Map.Entry<String, Object>> iterator() {
                final Iterator<Map.Entry<String, Object>> it = flatten().entrySet().iterator();
                return new Iterator<Map.Entry<String, Object>>() {
                    Map.Entry<String, Object> last;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Map.Entry<String, Object> next() {
                        return last = it.next();
                    }

                    public void remove() {
                        Message.this.remove(last.getKey());
                    }
                };
            }

            public int size() {
                return flatten().size();
            }
        };
    }

    /** A message is equal only to itself, whatever it holds. */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    public void addMessageListener(MessageListenerAdapter l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    List<MessageListenerAdapter> getListeners() {
        return listeners;
    }

    /**
     * Ends the message's life: each listener is told once, later calls do nothing.
     */
    public void complete() {
        synchronized (this) {
            if (completed)
                return;
            completed = true;
        }
        for (MessageListenerAdapter l : listeners) {
            try {
                l.onMessageCompletion(this);
            } catch (RuntimeException e) {
                Trace.error("error in message completion listener", e);
            }
        }
    }

    /**
     * Copies the text of the attribute, when the message holds it, into the field of the
     * traffic monitor record.
     */
    public void storeOpsField(VariantObject record, String attribute, StringField field) {
        Object v = get(attribute);
        if (v != null)
            field.set(record, v.toString());
    }

    public void setLogMask(int logMask) {
        this.logMask = logMask;
    }

    public void setPayloadMask(int payloadMask) {
        this.payloadMask = payloadMask;
    }

    public void setPayloadProcessor(LogMessagePayloadProcessor payloadProcessor) {
        this.payloadProcessor = payloadProcessor;
    }

    /**
     * Records the payload at the stage (1 request received, 2 response to send) when the
     * message's payload mask holds the stage's bit and it has a payload processor.
     *
     * @param body the payload; null records content.body
     */
    public void logPayload(Circuit c, int stage, Body body) {
        if (payloadProcessor != null && (payloadMask & stage) != 0)
            payloadProcessor.logPayload(this, c, stage, body);
    }
}
