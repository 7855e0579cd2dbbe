package com.fenlefen.kps.storeImpl;

import com.fenlefen.circuit.oauth.scopes.Scopes;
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

import java.util.Map;
import java.util.Properties;

/**
 * Store exposing OAuth scopes as ScopeInfo objects. Its transactions answer search queries only.
 */
public class OAuthScopeStoreWrapper extends AbstractStore {
    
    public OAuthScopeStoreWrapper() {
        config.put("description", DESC);
    }
    
    @Override
    public void init(String identity, String description, Type type, Map<String, Object> config, Context context) {
        super.init(identity, description, type, config, context);
        
        // "filePath" is optional. Without it no scopes are loaded here.
        String path = (String) config.get("filePath");
        
        if (path != null) {
        
            try {
                EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(path);
                es.connect(path, new Properties());    
                try {
                @SuppressWarnings("deprecation")
                SolutionPack pack = new ESSolutionPack(es, new PasswordCipher(""), null);

                // Takes the first OauthScopeGroup under the root. If there is none, the
                // NoSuchElementException is wrapped as "Could not configure store".
                ESPK entESPK = es.listChildren(es.getRootPK(), es.getTypeForName("OauthScopeGroup")).iterator().next();
    
                Entity scopes = es.getEntity(entESPK);
            
                Scopes sc = new Scopes();
    
                sc.configure(pack, scopes);
                } finally {
                    es.disconnect();
                }
            } catch (Exception e) {
                throw new RuntimeException("Could not configure store", e);
            }
        }
    }
    
    @Override
    public void setType(Type type) {
        // Called from super.init before config is processed, so any other type aborts init.
        if (type.getIdentity().equals("ScopeInfo")) {
            super.setType(type);
        } else {
            throw new UnsupportedOperationException("OauthScopeStore supports ScopeInfo type only");
        }        
    }
    
    @Override
    public Transaction beginTransaction() {
        return new ScopeStoreTransactionImpl(this);
    }
    
    
    static final String DESC = "A wrapper of the fenlefen oauth scope store api.";
}
