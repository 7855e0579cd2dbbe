package com.fenlefen.api.servicemanager.model;

import com.fenlefen.api.configuration.model.DeploymentResult;
import com.fenlefen.api.servicemanager.model.confio.DeployBridge;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.EntityStoreFactory;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.store.util.PassphraseTest;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.io.FileUtils;

/**
 * Keeps one workspace per user name: a directory under the install directory's conf/workspace
 * folder holding a configuration fetched for a gateway, an ESDAO opened on it, and in-memory
 * caches of its services and templates. createConf fetches the configuration into conf/fed, then
 * connects and validates the entity store, saves the passphrase in storeMeta.properties and fills
 * the caches. getStore reopens the store later from that file. Methods that change the store lock
 * on the esdao object and then update the caches, so the store must be open first. purge undoes
 * createConf.
 */
public class Workspace {
    /**
     * Shared by all threads; get reads and fills it under the class lock, so each user name maps
     * to one instance.
     */
    private static Map<String, Workspace> workspaces = new HashMap<String, Workspace>();

    public final String user;
    private File workspaceLoc;
    private File confLoc;
    private Properties props;
    private ESDAO esdao;
    /**
     * Set by validate to the last HTTP transport entity found; cleared by purge.
     */
    private Entity defaultTransport;

    private static final String storeMeta = "storeMeta.properties";

    private Services services = new Services();
    private ServiceTemplates templates = new ServiceTemplates();

    private Workspace(String user) {
        this.user = user;
        // Creating a workspace creates its directory but not its conf folder; the store is opened
        // only when a conf folder already exists.
        workspaceLoc = genDir(user);
        confLoc = new File(workspaceLoc, "conf");
        if (hasConf()) {
            esdao = getStore();
        }
    }

    /**
     * Rejects null or empty names. The same name returns the same object, so its state is shared
     * across callers.
     */
    public final static synchronized Workspace get(String user) {
        if (user == null || user.length() == 0)
            throw new IllegalArgumentException("User must be specified");

        Workspace ws = workspaces.get(user);
        if (ws == null) {
            ws = new Workspace(user);
            workspaces.put(user, ws);
        }
        return ws;
    }

    private File genDir(String user) {
        // The base is the VINSTDIR system property: with VINSTDIR "/opt/gw" and user "u1" the
        // result is "/opt/gw/conf/workspace/u1". mkdir creates only one level, so each level is
        // checked in turn.
        File f = new File(System.getProperty("VINSTDIR"), "conf");
        f = new File(f, "workspace");
        if (!f.exists())
            f.mkdir();
        f = new File(f, user);
        if (!f.exists())
            f.mkdir();
        return f;
    }

    public boolean hasConf() {
        return confLoc.exists();
    }

    public void createConf(String groupID, String gatewayID, String passphrase, HttpHeaders headers) throws Throwable {
        File confDir = new File(workspaceLoc, "conf");
        confDir = new File(confDir, "fed");
        DeployBridge.retrieve(headers, gatewayID, confDir);
        try {
            // init connects and validates the store before ESDAO is built. A wrong passphrase or a
            // configuration with no HTTP transport therefore fails here and reaches the cleanup
            // below.
            esdao = new ESDAO(this, init(passphrase), new PasswordCipher(passphrase));
            esdao.prepStore();

            props = new Properties();
            // The passphrase is written to storeMeta.properties so that getStore can reopen the
            // store when no ESDAO is held.
            props.put("passphrase", passphrase);
            FileWriter fw = new FileWriter(new File(confLoc, storeMeta));
            props.store(fw, "EntityStore meta info");
            fw.close();
            esdao.init(services, templates);
        } catch (Throwable t) {
            // Any failure disposes a partly built ESDAO and deletes the whole conf folder, so
            // hasConf is false again; the error is then rethrown unchanged.
            if (esdao != null)
                esdao.dispose();
            esdao = null;
            FileUtils.deleteDirectory(confLoc);
            throw t;
        }
    }

    private void validate(EntityStore es, String passphrase) throws EntityStoreException {
        // TODO more sophisticated validations. Things that may be checked might be LDAPs of endpoints are resolvable,
        // that routes have members, etc.

        if (!PassphraseTest.validPassphrase(es, passphrase))
            throw new EntityStoreException("Invalid passphrase");

        // Every entity matching the shorthand path is walked, and defaultTransport ends as the
        // last one: with three HTTP transports it is the third.
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(es);
        List<Entity> ts = shkf.getEntities("/[NetService]name=Service/[HTTP]");
        if (ts.size() == 0)
            throw new EntityStoreException("Configuration must have at least one transport on which services may listen");
        for (Entity e : ts) {
            defaultTransport = e;
            List<Entity>ie =  shkf.getEntities(e.getPK(),"[InetInterface]");
            for (Entity i : ie) {
                if (i.getBooleanValue("enabled")) break;
            }

        }
    }

    public Entity getDefaultTransport() {
        return defaultTransport;
    }

    public DeploymentResult deployConf(String groupID, String gatewayID, String comment, HttpHeaders headers) throws Exception {
        File confDir = new File(workspaceLoc, "conf");
        confDir = new File(confDir, "fed");
        // Sends the conf/fed folder that createConf filled; the in-memory caches are not touched.
        return DeployBridge.deploy(headers, confDir, groupID, gatewayID, comment);
    }

    public ESDAO getStore() {
        // Loads lazily. With a conf folder and no open ESDAO, it reads the passphrase back,
        // reopens and revalidates the store and refills the caches. Without a conf folder it
        // returns the current esdao, which is null after purge or before createConf.
        if (hasConf() && esdao == null) {
            try {
                FileReader fr = new FileReader(new File(confLoc, storeMeta));
                props = new Properties();
                props.load(fr);
                fr.close();

                String passphrase = props.getProperty("passphrase");

                esdao = new ESDAO(this, init(passphrase), new PasswordCipher(passphrase));
                esdao.init(services, templates);
            } catch (Throwable t) {
                Trace.error(t);
                // Any failure, including a bad saved passphrase, is logged and rethrown unchecked,
                // so the constructor needs no throws clause.
                throw new RuntimeException("Unable to load configuration", t);
            }
        }
        return esdao;
    }

    private EntityStore init(String passphrase) throws EntityStoreException {
        // The store is read from fed/configs.xml inside the conf folder, the same fed folder that
        // createConf fills and deployConf sends.
        String url = "federated:file:///" + confLoc + "/fed/configs.xml";
        Trace.info("Connecting to workspace at: " + url);
        EntityStore es = EntityStoreFactory.getInstance().getEntityStoreForURL(url);
        es.connect(url, new Properties());

        validate(es, passphrase);

        return es;
    }


    /**
     * Returns the workspace to its state before createConf: the store is closed, the conf folder
     * deleted and the caches emptied. The Workspace itself stays in the shared map.
     */
    public void purge() throws Throwable {
        if (esdao != null)
            esdao.dispose();
        esdao = null;
        props = null;
        defaultTransport = null;
        FileUtils.deleteDirectory(confLoc);
        services.removeAll();
        templates.removeAll();

    }

    public Services getServices() {
        return services;
    }

    public ServiceTemplates getTemplates() {
        return templates;
    }

    public void deleteService(String id) throws Throwable {
        // This method and the ones below lock on the esdao object, so they need an open store;
        // with esdao null, entering synchronized throws NullPointerException.
        synchronized (esdao) {
            esdao.deleteService(id);
            Service s = services.removeService(id);
            String templateID = s.getServiceTemplate();
            // deleteTemplate takes the esdao lock again, which works because Java monitors are
            // reentrant. The service's template is removed from the store and the cache after the
            // service.
            deleteTemplate(templateID);
        }
    }

    public Collection<Service> generateWSDL(String wsdlURI) throws Throwable {
        synchronized (esdao) {
            Collection<Service> svcs = esdao.generateWSDL(wsdlURI);
            for (Service s : svcs) {
                // Each generated service gets its own template, named after it and wired to it
                // before both enter the caches.
                ServiceTemplate st = esdao.generateTemplate(s.getName(), "Auto-generated Service Template for Service '" + s.getName() + "'");
                esdao.wireUp(s, st);
                services.addService(s);
                templates.addTemplate(st);

            }
            return svcs;
        }
    }

    public Service generateREST(String name, String destination) throws Throwable {
        synchronized (esdao) {
            // Names are unique across the cached services; a clash fails before anything is
            // created.
            if (services.getServiceByName(name) !=null) {
                throw new RuntimeException("Service already exists.");
            }
            ServiceTemplate st = null;
            try {
                st = esdao.generateTemplate(name, "Auto-generated Service Template for Service '" + name + "'");
                Service s = esdao.generateREST(name, destination, st);
                templates.addTemplate(st);
                services.addService(s);
                return s;
            } catch (Throwable t) {
                // If generateREST fails after the template was made, the template is deleted from
                // the store and the cache so no orphan is left.
                if (st != null) deleteTemplate(st.getId());
                throw t;
            }
        }
    }

    public Collection<Transport> getTransports(TransportType t) throws Throwable {
        synchronized (esdao) {
            return esdao.getTransports(t);
        }
    }

    public Collection<String> getAllServiceTags() {
        return services.getTagNames();
    }

    public void touchTag(Service service, Tag tag) throws Throwable {
        synchronized (esdao) {
            esdao.touchTag(service, tag);
        }
    }

    public void deleteTag(Service service, String tagName) throws Throwable {
        synchronized (esdao) {
            esdao.deleteTag(service, tagName);
        }
    }

    public void updateTag(Service service, String name, List<String> values) throws Throwable {
        synchronized (esdao) {
            esdao.updateTag(service, name, values);
        }

    }

    public void updateListener(Service service, Listener listener) throws Throwable {
        synchronized (esdao) {
            esdao.updateListener(service, listener);
        }

    }

    public void updateService(Service service, String name, String enabled, String destURL) throws Throwable {
        synchronized (esdao) {
            // The new name must not belong to any other existing service.
            Service existing = services.getServiceByName(name);
            // Compares by identity, so renaming a service to its own current name passes.
            if (existing != null && existing != service) {
                throw new RuntimeException("Service name already exists.");
            }
            // esdao.updateService takes destURL before enabled, the reverse of this method's
            // parameter order.
            esdao.updateService(service, name, destURL, enabled);
        }

    }

    public ServiceTemplate generateTemplate(String name, String description) throws Throwable {
        synchronized (esdao) {
            ServiceTemplate t = esdao.generateTemplate(name, description);
            templates.addTemplate(t);
            return t;
        }
    }

    public void deleteTemplate(String id) throws Throwable {
        synchronized (esdao) {
            esdao.deleteTemplate(id);
            templates.removeTemplate(id);
        }
    }
    public List<PolicyPackage> getPolicyPackages() throws Throwable {
        synchronized (esdao) {
            return esdao.getPolicyPackages();
        }
    }

    public StepInstruction createInstruction(ServiceTemplate st, Step step, StepInstruction si) throws Throwable {
        synchronized (esdao) {
            return esdao.createInstruction(st, step, si);
        }
    }

    public StepInstruction updateInstruction(StepInstruction oldSI, StepInstruction newSI) throws Throwable {
        synchronized (esdao) {
            return esdao.updateInstruction(oldSI, newSI);
        }
    }

    public void deleteInstruction(StepInstruction si) throws Throwable {
        synchronized (esdao) {
            esdao.deleteInstruction(si);
        }
    }

    public void updateMonitoring(Service service, Monitoring monitoring) throws Throwable {
        synchronized (esdao) {
            esdao.updateMonitoring(service, monitoring);
        }

    }
}
