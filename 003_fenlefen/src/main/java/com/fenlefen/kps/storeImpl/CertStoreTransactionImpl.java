package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.query.ContainsQuery;
import com.fenlefen.kps.query.Query;
import com.fenlefen.kps.query.SimpleAndQuery;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves CertInfo objects from the CertStore singleton instead of a database. It supports lookup
 * by alias or by dname, and substring search over aliases.
 */
class CertStoreTransactionImpl extends TransactionImpl {

    /**
     * Built on first dname lookup and never rebuilt here. Certificates added to CertStore later
     * are not found by dname.
     */
    private static Map<String, String> dnameToAlias = null;

    public CertStoreTransactionImpl(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    public List<Map<String, Object>> queryInternal(Query query, int start, int end) {        
        
        if (query instanceof SimpleAndQuery) {
            SimpleAndQuery q = (SimpleAndQuery) query;
            String key = store.getPrimaryKey();
            // With "dname" as primary key, the alias comes from the dname index. It is null when
            // no certificate has that subject name.
            if (key != null && key.equals("dname")) {
                String dname = (String) q.getSingleValue();
                Principal principal = PrincipalFactory.createPrincipal(dname);
                PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo(principal);
                String alias = getAlias(dname);
                // Single-object results carry the certificate and private key. Search results
                // carry only alias and dname.
                return Collections.singletonList(createObjectFromPersonalInfo(alias, persInfo, true));
            } else {            
                String alias = (String)q.getSingleValue();
                PersonalInfo persInfo = CertStore.getInstance().getPersonalInfoByAlias(alias);
                return Collections.singletonList(createObjectFromPersonalInfo(alias, persInfo, true));
            }
        } else if (query instanceof ContainsQuery) {
            ContainsQuery cq = (ContainsQuery) query;
            String filter = cq.getValue();
            
            List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
            
            int index = 0;
            
            for (Map.Entry<String, PersonalInfo> entry : CertStore.getInstance().getAliasToInfo().entrySet()) {
                if (!match(filter, entry.getKey())) {
                    continue;
                }
                // start and end are both inclusive positions among matching aliases. start 2, end
                // 4 returns the third to fifth matches, then the loop stops.
                if ((index >= start) && (index <= end)) {
                    result.add(createObjectFromPersonalInfo(entry.getKey(), entry.getValue(), false));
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
        // Counts every alias, whatever filter a query used.
        return CertStore.getInstance().getAliasToInfo().size();
    }
    
    private Map<String, Object> createObjectFromPersonalInfo(String alias, PersonalInfo persInfo, boolean isGet) {        
        
        Map<String, Object> result = new HashMap<String, Object>();
        
        result.put("alias", alias);
        result.put("dname", persInfo.certificate.getSubjectDN().getName());
        if (isGet) {
            result.put("certificate", persInfo.certificate);
            result.put("privateKey", persInfo.privateKey);
        }
        
        return result;                                                
    }
    
    // Static lock, since the index is shared by all transactions.
    private static synchronized String getAlias(String dname) {
        // For duplicate subject names, the first alias in iteration order wins.
        if (dnameToAlias == null) {
            dnameToAlias = new HashMap<String, String>();
            
            for (Map.Entry<String, PersonalInfo> entry : CertStore.getInstance().getAliasToInfo().entrySet()) {
                String alias = entry.getKey();
                PersonalInfo info = (PersonalInfo)entry.getValue();
                
                String dn = info.certificate.getSubjectDN().getName();
                
                if (!dnameToAlias.containsKey(dn)) {
                    dnameToAlias.put(dn, alias);
                } else {
                    Trace.debug("Generating dname index for certs. Ignoring duplicate dname: " + dn + ", with alias: " + alias);
                }
            }
        }

        return dnameToAlias.get(dname);
    }
    
    private boolean match(String filter, String alias) {    
        // A null filter matches every alias. Otherwise this is a case-insensitive substring test:
        // filter "Srv" matches "my-srv-1".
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
