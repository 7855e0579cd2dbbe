package com.fenlefen.kps.storeImpl;

import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.kps.Context;
import com.fenlefen.kps.Transaction;
import com.fenlefen.kps.Type;
import com.fenlefen.precipitate.ESSolutionPack;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.store.cert.CertStore;

import java.util.Map;
import java.util.Properties;

/**
 * Store exposing CertStore entries as com.fenlefen.kps.CertInfo objects, keyed by "alias" unless
 * config names another key.
 */
public class CertStoreWrapper extends AbstractStore {
    
    public CertStoreWrapper() {
        config.put("description", DESC);
    }
    
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Context context) {
        super.init(identity, description, type, config, context);
        
        // "filePath" is optional. Without it nothing is loaded here.
        String path = (String) config.get("filePath");
        
        if (path != null) {
        
            try {
                EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(path);
                es.connect(path, new Properties());
                @SuppressWarnings("deprecation")
                SolutionPack pack = new ESSolutionPack(es, new PasswordCipher(""), null);

                // Takes the first Certificates entity under the root. If there is none, the
                // NoSuchElementException is wrapped as "Could not configure store".
                ESPK certificatesESPK = es.listChildren(es.getRootPK(), es.getTypeForName("Certificates")).iterator().next();
    
                Entity certificates = es.getEntity(certificatesESPK);
            
                CertStore pass = new CertStore();
    
                pass.configure(pack, certificates);
            } catch (Exception e) {
                throw new RuntimeException("Could not configure store", e);
            }
        }
    }
    
    @Override
    public void setType(Type type) {
        // Called from super.init before config is processed, so any other type aborts init. The
        // KPS names a type "<package>_<name>": there CertInfo is type CertInfo of package
        // com.fenlefen.kps.
        if (type.getIdentity().equals("com.fenlefen.kps.CertInfo") || type.getIdentity().equals("com.fenlefen.kps_CertInfo")) {
            super.setType(type);
        } else {
            throw new UnsupportedOperationException("CertStore supports com.fenlefen.kps.CertInfo type only");
        }        
    }
    
    @Override
    public Transaction beginTransaction() {
        return new CertStoreTransactionImpl(this);
    }
    
    @Override
    public void setConfig(Map<String, Object> config) {
        // The default is set before super.setConfig so that it is normalised into a list like any
        // configured key. This changes the caller's map.
        if (config.get("key") == null) {
            // Set default key field for CertStore.
            config.put("key", "alias");
        }
        super.setConfig(config);
    }
    
    static final String DESC = "A wrapper of the fenlefen cert store api.";
}
