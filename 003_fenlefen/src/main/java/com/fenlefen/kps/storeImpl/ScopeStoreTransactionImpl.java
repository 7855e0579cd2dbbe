package com.fenlefen.kps.storeImpl;

import com.fenlefen.circuit.oauth.scopes.Scope;
import com.fenlefen.circuit.oauth.scopes.Scopes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads from the Scopes singleton. Only iteration is supported, so get() by key raises
 * UnsupportedOperationException.
 */
class ScopeStoreTransactionImpl extends AbstractTransaction {

    public ScopeStoreTransactionImpl(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    protected Iterator<Map<String, Object>> iteratorInternal() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Scope entry : Scopes.getInstance().getScopes()) {
            result.add(createObjectFromScope(entry));
        }
        return result.iterator();
    }

    public int getCount() {
        // Counts every scope, whatever filter a query used.
        return Scopes.getInstance().getScopes().size();
    }
    
    private Map<String, Object> createObjectFromScope(Scope scope) {
        // Each scope becomes an object with properties "scope", "xmlKeyFragment" and
        // "description".
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("scope", scope.getScope());
        result.put("xmlKeyFragment", scope.getXmlKeyFragment());
        result.put("description", scope.getDescription());
        
        return result;                                                
    }
    
    private boolean match(String filter, String alias) {    
        // A null filter matches every scope. Otherwise this is a case-insensitive substring test
        // on the scope name.
        if (filter != null) {
            if (alias.toLowerCase().contains(filter.toLowerCase())) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }    
}
