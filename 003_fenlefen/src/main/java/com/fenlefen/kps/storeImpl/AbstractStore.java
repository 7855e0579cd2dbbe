package com.fenlefen.kps.storeImpl;

import com.fenlefen.circuit.cache.CacheContainer;
import com.fenlefen.kps.ObjectNotFound;
import com.fenlefen.kps.ObjectProcessor;
import com.fenlefen.kps.Store;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.kps.impl.PropertyImpl;
import com.fenlefen.kps.processorImpl.SecureProcessor;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Base for all stores. It holds the identity, type, config, processors and an optional read cache.
 * get() tries the cache first, then reads through a transaction that is thrown away after use.
 */
public abstract class AbstractStore implements Store {
    @Override
    public String getImplId() {
        return getClass().getName();
    }
    
    @Override
    public String getIdentity() {
        return identity;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Map<String, Object> context) {
        // Only the config keys are traced, values may hold credentials.
        Trace.debug("Initializing store with identity: " + identity + ". Type is: " + type + ". Config is: " + (config == null ? null : config.keySet()));

        // A null or empty identity is rejected before any field is set.
        if ((identity==null) || (identity.length()==0))
            throw new RuntimeException("Store instance identity has not been specified.");

        this.identity = identity;
        this.description = description;
        
        // Order matters. setConfig validates key fields against the type, and it passes the
        // context field to each processor's init. So both type and context must be set first.
        setType(type);
        setContext(context);
        setConfig(config);
    }

    @Override
    public Type getType() {
        return type;
    }
    
    @Override
    public Map<String, Object> getConfig() {
        return config;
    }
    
    @Override
    public Map<String, Object> getContext() {
        return context;
    }
    
    @Override
    public Set<String> getSecureProperties() {
        return secureProperties;
    }
    
    @Override
    public void disconnect() {
        // Ignore. Store specific implementation.
    }
    
    @Override
    public Transaction beginTransaction() {
        return new TransactionImpl(this);
    }

    @Override
    public Map<String, Object> get(Object id) throws ObjectNotFound {
        Query query = new SimpleAndQuery(this, id);
        
        List<Map<String, Object>> result = queryCache(query);

        return query.returnSingleValue(result);
    }
    
    @Override
    public String getPrimaryKey() {
        // This is only valid after setConfig has turned "key" into a list. With the empty default
        // key of a read-only store, get(0) throws IndexOutOfBoundsException.
        List<String> result = (List<String>) config.get("key");
        return (String) result.get(0);
    }
    
    @Override
    public List<String> getReadKey() {
        return (List<String>) config.get("readKey");
    }

    public List<ObjectProcessor> getProcessors() {
        return processors;
    }
    
    /**
     * Values are written only at verbose level. Values of properties collected from
     * SecureProcessors are masked.
     */
    public void logObject(Map<String, Object> o) {
        if (Trace.isVerboseEnabled()) {
            for (Map.Entry<String, Object> entry : o.entrySet()) {
                String key = (String) entry.getKey();
                Trace.verbose("logObject: name: " + key);
                if (!secureProperties.contains(key)) {
                    Trace.verbose("logObject: value: " + entry.getValue());
                } else {
                    Trace.verbose("logObject: value: XXX");
                }
            }
        }
        
    }
    
    /**
     * A key whose value is null counts as missing and raises a RuntimeException.
     */
    public Object getPrimaryId(Map<String, Object> object) {
        String key = getPrimaryKey();
        Object id = object.get(key);
        if (id != null) {
            return id;
        } else {
            throw new RuntimeException("Object id does not exist. Object is: " + object + ", store: " + getIdentity() + ", key is: " + key);
        }
    } 
    
    protected AbstractStore() {
        // These placeholder entries last only until setConfig replaces the whole map with the one
        // passed in.
        config.put("identity", "AbstractStoreImpl-INSTANCE-ID-NOT-YET-SET");
        config.put("description", "AbstractStoreImpl description");
    }

    protected void setType(Type type) {
        this.type = type;
    }

    protected void setContext(Map<String, Object> context) {
        this.context=context;
    }

    /**
     * Set store configuration and create and init processors. 
     */
    protected void setConfig(Map<String, Object> config) {
        this.config = config;
        
        // "key" may be absent, a single value or a list. It is normalised to a List so every later
        // cast to List holds. Absent gives an empty list.
        Object key = config.get("key");
        if (key == null) {
            Trace.debug("Store: " + getIdentity() + ". key is null. This is OK for stores that provide read only access to data. e.g. DB Read Store. Defaulting to empty key.");
            key = new ArrayList<String>();
        } else {
            if (!(key instanceof List)) {
                key = Collections.singletonList(key);
            }
        }
        validateKey((List<String>) key);
        // This writes the normalised list back into the caller's map.
        config.put("key", key);          
        
        Object readKey = config.get("readKey");
        if (readKey == null) {
            Trace.debug("Store: " + getIdentity() + ". readKey is null. Defaulting to key.");
            // When absent, readKey is the same list object as key.
            readKey = key;
        } else {
            if (!(readKey instanceof List)) {
                readKey = Collections.singletonList(readKey);
            }
        }            
        validateKey((List<String>) readKey);
        config.put("readKey", readKey);        
                
        // Fresh collections on each call, so calling setConfig again drops earlier processors and
        // secure properties.
        processors = new ArrayList<ObjectProcessor>();
        secureProperties = new HashSet<String>();
        
        // Processors come from consecutive entries "processor0", "processor1" and so on. The first
        // missing number ends the scan, so with no "processor1" a "processor2" is never created.
        for (int processorId=0;;processorId++) {
            String processorKey = "processor" + processorId;
            
            Map<String, Object> processorConfig = (Map<String, Object>) config.get(processorKey);
            
            if (processorConfig == null)
                break;
                                
            Trace.debug("Creating and initializing processor: " + processorConfig);
            
            try {
                ObjectProcessor processor = (ObjectProcessor) Class.forName((String)processorConfig.get("className")).newInstance();

                processor.init(processorConfig, context);
                
                processors.add(processor);
                                
                if (processor instanceof SecureProcessor) {
                    SecureProcessor sp = (SecureProcessor) processor;
                    secureProperties.addAll(sp.getSecureProperties());
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot create instance of class: " + processorConfig.get("className"), e);
            }
        }

        String cacheName = (String) config.get("cacheName");
        // Without "cacheName" the cache stays null and every get() goes to the store.
        if (cacheName != null) {
            Trace.debug("Enabing caching for store: " + getIdentity() + ". Cache name is: " + cacheName);
            cache = CacheContainer.getInstance().getCache(cacheName);                        
        } else {
            Trace.debug("Caching is not configured for store: " + getIdentity());
        } 
    }

    /**
     * Create the read cache composite id.
     * @param object
     */
    protected String getCompositeKey(Map<String, Object> object) {
        // readKey values are joined with no separator. For readKey [a, b], the values "1","23" and
        // "12","3" both give "123". A null value appends "null".
        StringBuffer sb = new StringBuffer();
        for (String key : getReadKey()) {
            sb.append(object.get(key));
        }
        return sb.toString();
    }
    
    /**
     * Create the composite id from the given ids.
     * @param ids
     */
    protected String getCompositeId(List<Object> ids) {
        // Same joining as getCompositeKey. A null id throws NullPointerException.
        StringBuffer sb = new StringBuffer();
        for (Object id : ids) {
            sb.append(id.toString());
        }
        return sb.toString();
    }
    
    private void validateKey(List<String> key) {
        for (String k : key) {
            // Each key field is looked up among the type's properties, so type must already be
            // set.
            String p = (String) type.getProperties().get(k);
            PropertyImpl.validateKeyField(p);  
        }
    }

    private List<Map<String, Object>> queryCache(Query query) {
        if (Trace.isDebugEnabled()) {
            Trace.debug("Store: " + getIdentity() + ". query: " + query.getCacheKey());
        }
        
        // A null result from the store is not cached, so that lookup is retried on the next get().
        // An empty list is cached.
        List<Map<String, Object>> result = getFromCache(query);
        
        if (result == null) {
            if (Trace.isDebugEnabled()) {
                Trace.debug("Cache MISS.");
            }            
            Transaction transaction = beginTransaction();            
            try {
                // A single-object lookup only needs the start of the result window.
                result = transaction.query(query, 0, 1);
                if (result != null) {
                    putToCache(query, result);
                }
                return result;
            } finally {
                // Rollback runs in finally, so the transaction is ended on return and on exception
                // alike.
                transaction.rollback();
            }                        
        } else {
            if (Trace.isDebugEnabled()) {
                Trace.debug("Cache HIT.");
            }            
        }
        
        return result;        
    }

    private List<Map<String, Object>> getFromCache(Query query) {
        List<Map<String, Object>> result = null;
        
        if (cache != null) {            
            Element element = cache.get(query.getCacheKey());
            
            if (element != null) {
                result = (List<Map<String, Object>>) element.getObjectValue();
            }                
        }
        
        return result;
    }
    
    private void putToCache(Query query, List<Map<String, Object>> result) {
        if (cache != null) {
            cache.put(new Element(query.getCacheKey(), result));
        }
    }
    
    private Cache cache = null;
    
    protected String identity;
    protected String description;
    protected String implId;
    protected Type type;                    // The data type exposed by the store.
    protected Map<String, Object> config = new HashMap<String, Object>(); 
    protected Map<String, Object> context;  // Run time state exposed to the implementation.
    protected List<ObjectProcessor> processors;
    protected Set<String> secureProperties;
}
