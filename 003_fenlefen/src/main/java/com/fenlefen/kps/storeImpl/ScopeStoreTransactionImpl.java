package com.fenlefen.kps.storeImpl;

import com.fenlefen.circuit.oauth.scopes.Scope;
import com.fenlefen.circuit.oauth.scopes.Scopes;
import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads from the Scopes singleton. Only ContainsQuery is accepted, so get() by key raises
 * IllegalArgumentException.
 */
class ScopeStoreTransactionImpl extends TransactionImpl {

    public ScopeStoreTransactionImpl(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {        
        if (query instanceof ContainsQuery) {
            ContainsQuery cq = (ContainsQuery) query;
            String filter = cq.getValue();
            
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            
            int index = 0;
            
            Scopes sc = Scopes.getInstance();
            
            for (Scope entry : sc.getScopes()) {
                String scope = entry.getScope();
                if (!match(filter, scope)) {
                    continue;
                }
                // start and end are both inclusive positions among matching scopes. start 0, end 9
                // returns the first ten matches.
                if ((index >= start) && (index <= end)) {
                    result.add(createObjectFromScope(entry));
                }
                
                index++;
                if (index > end) {
                    break;
                }                
            }
            return result;            
        }
        else {
            throw new IllegalArgumentException("Store: " + store.getIdentity() + ". Unsupported query: " + query.getCacheKey());            
        }
    }

    @Override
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
