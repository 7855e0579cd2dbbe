/*
 * Builds an in-memory entity store from entities exported from another store, or read from a
 * stream, so they can be changed apart from that store and copied back. Every constructor ends in
 * init(InputStream), which connects the in-memory store with the connection properties and imports
 * the bytes. One byte buffer, bios, carries data both ways: exports are written into it and read
 * back through a stream over the same array. importNewPKs and merge export chosen entities from
 * the staging store and import them into the given original store.
 */
package com.fenlefen.store.util;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreDelegate;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.impl.AbstractEntityStore;
import com.fenlefen.es.impl.EntityCodec;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.es.xes.ExportEngine;
import com.fenlefen.es.xes.PortableESPKFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A staging store is a "sandbox" entity store into which entities of another store
 * can be exported, worked on, and merged back.
 * <p>
 * The staging store is based on the in-memory database, so all of the database import/export 
 * structures are present.
 * Instances of the staging store can be created and disposed of as needed (be careful of memory).
 */
public class StagingStore {

    private String                   url =  "test:inmemory:staging";        
    public  EntityStore              es;
    ByteArrayIOStream                bios;    
    /**
     * getInputStream wraps the internal array without copying, and SharedArrayIS takes the
     * writer's count so reads stop at the bytes written rather than at the buffer's capacity.
     * Because the array is shared, a stream must be read fully before the buffer is reset or
     * written again.
     */
    class ByteArrayIOStream extends ByteArrayOutputStream {
        public ByteArrayIOStream (int sz) {
            super(sz);
        }
        public InputStream getInputStream() {            
            return new SharedArrayIS(this.buf);            
        }        
        class SharedArrayIS extends ByteArrayInputStream {
            public SharedArrayIS (byte[] buf) {
                super(buf);
                count = ByteArrayIOStream.this.count;
            }
        }
    }
    
    /**
     * resolve hands back each incoming key unchanged, so entities imported into the staging store
     * keep their exported keys instead of being remapped.
     */
    class DeferredImporter extends AbstractEntityStore.InternalImporter {
        public DeferredImporter () {
            super(null, EntityCodec.getInstance());
        }
        protected ESPK resolve(ESPK oldPK) throws EntityStoreException {
            return oldPK;
        }
    }
    PortableESPKFactory f = PortableESPKFactory.newInstance();
    public static final int defaultFlags = 11;
    private Properties creds = null;

    public StagingStore (EntityStore origES, Set<ESPK> espks) throws EntityStoreException { 
        init(origES, espks, defaultFlags);
    }

    public StagingStore (EntityStore origES) throws EntityStoreException  { 
        this(origES, (Properties)null);
    }

    public StagingStore (EntityStore origES, Properties creds) throws EntityStoreException  {
        this.creds = creds;
    	init(origES, new ESPKCollection(new ESPK[]{origES.getRootPK()}), defaultFlags);
    }

    public StagingStore (EntityStore origES, Collection<ESPK> espks, int flags) throws EntityStoreException {
        init (origES, espks, flags);
    }

    public StagingStore (InputStream in, Properties creds) throws EntityStoreException {
        this.creds = creds;
        // The buffer is allocated even though the data comes from the stream, so that importNewPKs
        // and merge have a buffer to reset.
        bios = new ByteArrayIOStream(256*512);
        init(in);
    }
    
    private void init(EntityStore origES, Collection<ESPK> espks, int flags) throws EntityStoreException {
        // The default size of the ByteArrayIOS is 32, so we overcome the large entitycount mapping 
        //    by using a larger size...
        bios = new ByteArrayIOStream(256*512);
        origES.exportContents(bios, espks, flags);
        init(bios.getInputStream());
    }
    private void init(InputStream in) throws EntityStoreException {
    	
    	//update the default set of connection params.
        if (creds == null) {
            creds = new Properties();            
        }
        // Settings the caller passed keep their value for these two keys, while importer and url
        // are always overwritten; the caller's Properties object is changed in place and kept for
        // reconnect.
        if (!creds.containsKey("flushOnDisconnect")) {creds.put("flushOnDisconnect", "true");}
        if (!creds.containsKey("strictImportSchema")) {creds.put("strictImportSchema", "false");}        
        creds.put("importer", new DeferredImporter()); 
        creds.put("url", url);        
        es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, creds);
        if (in != null) {
            es.importData(in);
        }
    }

    public void reconnect() throws EntityStoreException {
        es.connect(url, creds);
    }

    public void importNewPKs(EntityStore origES, Collection<ESPK> espks) throws EntityStoreException {
        // Reset first so the bytes of an earlier export are not imported again; the given keys are
        // then exported from the staging store and imported into origES.
        bios.reset();
        
        es.exportContents(bios, espks, 10);
        doImport(origES);
    }
    
    public void merge(EntityStore origES, Set<ESPK> list) throws EntityStoreException {
        bios.reset();
        ExportEngine eiengine;
        
        eiengine = new ExportEngine (es);
        eiengine.exportContents(bios, list, 10, null, list, null);
        doImport(origES);
    }    

    private void doImport(EntityStore origES) throws EntityStoreException {
        origES.importData(bios.getInputStream());
    }
    /**
     * Once both references are cleared, no other method, reconnect included, can be called on this
     * instance.
     */
    public void disconnect() throws EntityStoreException {
        bios = null;
        es.disconnect();
        es = null;
    }
    
    /**
     * Given a list of entities in the original store, return a list of the same entities from the staging store.
     */
    public List<Entity> getStagingPeers(EntityStore origES, Entity...entities) throws EntityStoreException {
        
        List<Entity> ret = new ArrayList<Entity>();
        ESPK pk;

        for (Entity e : entities) {
            // Each key is made portable against origES and then resolved in the staging store, so
            // the results come back in argument order.
            pk = f.createPortableESPK(origES, e.getPK());
            ret.add(es.getEntity(EntityStoreDelegate.getEntityForKey(es, pk)));
            
        }
        return ret;
    }	

    public List<Entity> getStagingPeers(EntityStore origES, List<Entity> l) throws EntityStoreException {
        return getStagingPeers(origES, l.toArray(new Entity[l.size()]));
    }
    
    public ESPK getMergedPeerPK(EntityStore origES, ESPK e) throws EntityStoreException {
        // This is the reverse direction: the staging key is made portable against the staging
        // store and resolved in origES.
        ESPK pk = f.createPortableESPK(es, e);
        return EntityStoreDelegate.getEntityForKey(origES, pk);
    }

} // End of StagingStore
