/*
 * Turns each WebServicePlugin that refers to a WebService in the repository into XMLFirewall
 * entities, one for each path the plugin serves. migrate() returns early unless the store knows
 * the ResourceRepository type. It then calls prepTypes(), which can switch off the web service
 * pass. For each WebService it collects the referring entities whose type is WebServicePlugin and
 * hands them to replaceWebServicePluginsWithXmlFirewalls. That method gets the paths from
 * getPaths, adds a firewall under the plugin's parent, points export metadata at it and grafts the
 * plugin's children under it. The store, query helper and flags it uses are inherited fields
 * shared by all of these methods.
 */
package com.fenlefen.upgrade.es;

import com.fenlefen.es.DuplicateKeysException;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityBranch;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityType;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.es.Value;
import com.fenlefen.es.xes.PortableESPK;
import com.fenlefen.es.xes.PortableESPKFactory;
import com.fenlefen.store.util.EntityNamingUtil;
import com.fenlefen.trace.Trace;
import com.fenlefen.ws.SystemWSPolicies;
import com.fenlefen.ws.WebService;
import com.fenlefen.wsdl.WSDLDocument;
import com.fenlefen.wsdl.WSDLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MigrateWebServicePluginToXMLFirewall extends MigrateToRR {

    /**
     * Prefix handed to the key-naming helper when a uriprefix collides; the report step tests
     * whether the stored uriprefix starts with it to decide between CRITICAL and MINOR severity.
     */
    private final static String PATH_CONFLICT_STEM = "/*** Path conflict *** ";

    @Override
    public void migrate() throws EntityStoreException {

        try {
            // Only used as a probe: an UnknownTypeException means the store has no resource
            // repository, so there is nothing to migrate.
            es.getTypeForName("ResourceRepository");
        } catch (UnknownTypeException e) {
            return; // nothing to do
        }
        
        report("Migrating WebServicePlugin to XMLFirewall");
        
        // Must run before the doWebServices check, because it clears that flag when the store has
        // no WebService type.
        prepTypes();

        if (!doWebServices) {
            return;
        }
        
        PortableESPKFactory factory = PortableESPKFactory.newInstance();
                
        /* find the web services in the repository */
        List<Entity> wses = new ArrayList<Entity>();

        wses.addAll(shkf.getEntities("/[WebServiceRepository]/[WebServiceGroup]**/[WebService]"));

        /* handle each web service */
        for (Entity ws : wses) {
            // check if this has a web service plugin connected to it
            String wsname = friendly(ws);
            log("Considering WebService: " + wsname);
            
            // The WebService key is turned into its XML form and back into a portable key, and
            // that portable key is used for the referring-entity lookup.
            Collection<ESPK> referringPks = es.findReferringEntities(factory.createPortableESPK(factory.convertESPKToXML(es, ws.getPK())));
            
            EntityType wspType = es.getTypeForName("WebServicePlugin");
            
            Collection<ESPK> webServicePluginPks = new ArrayList<ESPK>();
            
            for (ESPK referringPk : referringPks) {
                // Keeps only referrers whose type equals WebServicePlugin; other referrers of the
                // web service are ignored.
                if( es.getEntity(referringPk).getType().equals(wspType) ) {
                    webServicePluginPks.add(referringPk);
                }
            }
            
            // If there is a Web Service Plugin, wire in an XMLFirewall in its place
            if (webServicePluginPks.size() > 0) {
                replaceWebServicePluginsWithXmlFirewalls(ws, webServicePluginPks); 
            }

        }

    }

    @Override
    protected void prepTypes() throws EntityStoreException {

        if ( !es.hasType("WebService") )
            doWebServices = false;

        initRR();
        
    }
    
    /**
     * For each plugin, creates one XMLFirewall per path, copies the plugin's settings onto it and
     * wires it into the store. Children of the plugin are copied under every firewall and then
     * removed from the plugin.
     */
    private void replaceWebServicePluginsWithXmlFirewalls(Entity ws, Collection<ESPK> webServicePluginPks) {
        for (ESPK webServicePluginPk : webServicePluginPks) {
            
            Entity webServicePluginEntity = es.getEntity(webServicePluginPk);
            
            // A set, so a path listed twice in the WSDL still produces only one firewall.
            Collection<String> uniquePaths = getPaths(ws,webServicePluginEntity);
            Trace.debug("Migrate WebServicePlugin to XMLFirewall: WebService: " + ws 
                    + " paths: " + uniquePaths + " WebServicePlugin: " + webServicePluginEntity);
            
            for (String path : uniquePaths) {
                EntityType xmlFirewallType = es.getTypeForName("XMLFirewall");
                Entity xmlFirewallEntity = new Entity(xmlFirewallType);
                xmlFirewallEntity.setStringField("uriprefix", path);
                xmlFirewallEntity.setStringField("corsUsage", webServicePluginEntity.getStringValue("corsUsage"));
                xmlFirewallEntity.setStringField("httpMethod", webServicePluginEntity.getStringValue("httpMethod"));
                xmlFirewallEntity.setStringField("pathMatching", webServicePluginEntity.getStringValue("pathMatching"));
                xmlFirewallEntity.setIntegerField("logMask", webServicePluginEntity.getIntegerValue("logMask"));
                xmlFirewallEntity.setIntegerField("payloadMask", webServicePluginEntity.getIntegerValue("payloadMask"));
                xmlFirewallEntity.setBooleanField("enabled", webServicePluginEntity.getBooleanValue("enabled"));
                xmlFirewallEntity.setBooleanField("evaluate", webServicePluginEntity.getBooleanValue("evaluate"));
                // The firewall runs the same filter circuit as the plugin, so request handling
                // continues through the same policy.
                xmlFirewallEntity.setReferenceField("filterCircuit", webServicePluginEntity.getReferenceValue("filterCircuit"));
                
                boolean complete = false;
                ESPK xmlFirewallPk = null;
                // Retries until addEntity and the metadata rewiring both succeed. Each
                // DuplicateKeysException swaps in a new uriprefix before the next attempt.
                while (!complete) {
                    try {
                        xmlFirewallPk = es.addEntity(webServicePluginEntity.getParentPK(), xmlFirewallEntity);

                        // If the Web Service Plugin is referenced from export metadata, point that
                        // metadata at the XMLFirewall instead
                        Collection<ESPK> refs = es.findReferringEntities(webServicePluginPk);
                        // Only the first referring entity is examined, and it is rewired only when
                        // its type name is MetaRef.
                        if (refs.size() > 0) {
                            Entity ref = es.getEntity(refs.iterator().next());
                            if (ref.getType().getName().equals("MetaRef")) {
                                Trace.debug("Detected Policy upgrade - rewiring export nodes in meta to use XMLFirewall instead of WebServicePlugin");
                                Value[] vals = ref.getField("refs").getValues();
                                for (int i = 0; i < vals.length; i++) {
                                    // Each slot of the refs array that holds the plugin key is
                                    // replaced with the new firewall key; other slots keep their
                                    // values.
                                    if (webServicePluginPk.equals(vals[i].getRef())) {
                                        vals[i] = new Value(xmlFirewallPk);
                                    }
                                }
                                // The edited array must be written back with setField and
                                // persisted with updateEntity, or the change stays in memory only.
                                ref.setField("refs", vals);
                                es.updateEntity(ref);
                            }
                        }

                        complete = true;
                        
                    }catch (DuplicateKeysException e){
                        
                        Trace.debug(e);
                        
                        /*
                         * The path is already in use, so rename the uriprefix
                         * of the xmlfirewall using the conflict stem and retry
                         */
                        String newName = EntityNamingUtil.getAppropriateKey(es, webServicePluginEntity.getParentPK(), "uriprefix", xmlFirewallEntity.getStringValue("uriprefix"),
                                PATH_CONFLICT_STEM, xmlFirewallType);
                        // The key comes from the current uriprefix, the conflict stem and the
                        // XMLFirewall type under the same parent. On the next pass, addEntity
                        // tries again with that name.
                        xmlFirewallEntity.setStringField("uriprefix", newName);
                        
                        Trace.debug("Try adding XMLFirewall again with uriprefix set to '"+newName+"' to avoid conflict");

                    }  
                }
                
                /* Add an @UPGRADE element for the resolver
                   1. If the path was changed due to a conflict, mark it as a conflict
                   2. Otherwise, mark it as minor to remind the user to confirm its accuracy
                   3. Own policy = LABEL of WebService
                */
                String pathInES = xmlFirewallEntity.getStringValue("uriprefix");
                // The uriprefix read back is the one that was actually stored, so a rename made in
                // the retry loop is reported as CRITICAL together with the original path.
                if (pathInES.startsWith(PATH_CONFLICT_STEM)) {
                    Trace.always("@UPGRADE(@LABEL(" + ws.getStringValue("name") + ")@TYPE(WEBSERVICE_FORMAT)," +
                            "@SEVERITY(CRITICAL),@DESC(Migrated resolver on path '" + path + "' was renamed to '" + pathInES + "' due to a conflict. " +
                                    "Please update appropriately.))@ESPK(" + PortableESPK.toPortableKey(es, xmlFirewallPk).toShorthandString() + "))");
                } else {
                    Trace.always("@UPGRADE(@LABEL(" + ws.getStringValue("name") + ")@TYPE(WEBSERVICE_FORMAT)," +
                            "@SEVERITY(MINOR),@DESC(Migrated resolver on path '" + path + "'. Confirm path is correct.))@ESPK(" + PortableESPK.toPortableKey(es, xmlFirewallPk).toShorthandString() + "))");
                }
                

                // Move any filters from the Web Service Plugin to the XMLFirewall
                Collection<ESPK> childPks = es.listChildren(webServicePluginEntity.getPK(), null);
                // Each child subtree is grafted under every firewall; the plugin's children are
                // deleted once all firewalls have their copy.
                for (ESPK childPk : childPks) {
                    // Each child subtree is copied as a branch into the new firewall, so every
                    // firewall gets its own copy of the filters.
                    EntityBranch b = new EntityBranch(es, childPk);
                    b.graftTo(es, xmlFirewallPk, null, null);
                }
            }
            // Deletion happens only after all paths are handled. With no paths no firewall was
            // made, so the children stay on the plugin.
            if (!uniquePaths.isEmpty()) {
                for (ESPK childPk : es.listChildren(webServicePluginEntity.getPK(), null)) {
                    es.deleteEntity(childPk);
                }
            }
            
        } 
        
    }

    /**
     * Returns the set of paths the plugin answers on. If resolverMode is "specifiedURL", the set
     * holds just the specifiedURL value; for example "/svc" gives {"/svc"}. Any other value,
     * including null, reads the paths from the web service's WSDL.
     */
    private Collection<String> getPaths(Entity ws, Entity webServicePluginEntity) {
        Set<String> uniquePaths = new HashSet<String>();
        
        String resolverMode = webServicePluginEntity.getStringValue("resolverMode");
        if (resolverMode != null && resolverMode.equals("specifiedURL")) {
            uniquePaths.add(webServicePluginEntity.getStringValue("specifiedURL"));
        } else {
        
            // The paths that apply to this Web Service can be extracted from the WSDL
            WebService webService = new WebService(resourceCache, es, ws.getPK(), new SystemWSPolicies());
            WSDLDocument doc = webService.getWSDLDocument();
        
            uniquePaths.addAll(WSDLUtils.getPathsFromWSDL(doc));
        }
       
        return (uniquePaths);
    }

}
