package com.fenlefen.kps.storeImpl;

import com.fenlefen.kps.query.KeyQuery;
import com.fenlefen.security.cert.PersonalInfo;
import com.fenlefen.security.cert.PrincipalFactory;
import com.fenlefen.store.cert.CertStore;
import com.fenlefen.trace.Trace;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves CertInfo objects from the CertStore singleton instead of a database. It supports lookup
 * by alias or by dname, and substring search over aliases.
 */
class CertStoreTransactionImpl extends AbstractTransaction {

    /**
     * Built on first dname lookup and never rebuilt here. Certificates added to CertStore later
     * are not found by dname.
     */
    private static Map<String, String> dnameToAlias = null;

    public CertStoreTransactionImpl(AbstractStore abstractStore) {
        super(abstractStore);
    }

    @Override
    protected Map<String, Object> getInternal(KeyQuery query) {
        String key = store.getPrimaryKey();
        // With "dname" as primary key, the alias comes from the dname index. It is null when
        // no certificate has that subject name.
        if (key != null && key.equals("dname")) {
            String dname = (String) query.getValues().get(0);
            Principal principal = PrincipalFactory.createPrincipal(dname);
            PersonalInfo persInfo = CertStore.getInstance().getPersonalInfo(principal);
            String alias = getAlias(dname);
            // Single-object results carry the certificate and private key. Listed objects
            // carry only alias and dname.
            return createObjectFromPersonalInfo(alias, persInfo, true);
        } else {
            String alias = (String) query.getValues().get(0);
            PersonalInfo persInfo = CertStore.getInstance().getPersonalInfoByAlias(alias);
            return createObjectFromPersonalInfo(alias, persInfo, true);
        }
    }

    @Override
    protected Iterator<Map<String, Object>> iteratorInternal() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, PersonalInfo> entry : CertStore.getInstance().getAliasToInfo().entrySet()) {
            result.add(createObjectFromPersonalInfo(entry.getKey(), entry.getValue(), false));
        }
        return result.iterator();
    }

    public int getCount() {
        // Counts every alias, whatever filter a query used.
        return CertStore.getInstance().getAliasToInfo().size();
    }
    
    private Map<String, Object> createObjectFromPersonalInfo(String alias, PersonalInfo persInfo, boolean isGet) {        
        
        Map<String, Object> result = new HashMap<String, Object>();
        
        if (persInfo == null) {
            return null;
        }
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
                PersonalInfo info = entry.getValue();
                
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
