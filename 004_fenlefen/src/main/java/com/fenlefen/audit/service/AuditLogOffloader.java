package com.fenlefen.audit.service;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.domain.controller.AuditSettingsDistributedConfig;
import com.fenlefen.audit.AuditSettings;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.SyntheticCircuit;
import com.fenlefen.circuit.cert.CRLRetriever;
import com.fenlefen.circuit.net.AuthnConnectionHandler;
import com.fenlefen.circuit.net.BasicAuthNConnectionHandler;
import com.fenlefen.circuit.vapi.RemoteHostConfig;
import com.fenlefen.circuit.vapi.VApiConnectToURLFilter;
import com.fenlefen.circuit.vapi.VApiConnectToURLProcessor;
import com.fenlefen.circuit.vapi.VApiRemoteHost;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.Pair;
import com.fenlefen.common.ProductionToggle;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.DweServiceListener;
import com.fenlefen.dwe.Service;
import com.fenlefen.el.Selector;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Loadable module that keeps one Quartz job in step with the persisted audit settings, and keeps
 * the dynamic remote host used by the connect filter in step with them too. The last loaded
 * instance is exposed through getInstance.
 */
public class AuditLogOffloader implements LoadableModule {

    /**
     * To disable the dynamic remote host which is automatically created, set the
     * system property to true: -DauditLogOffloadSuppressDynamicRemoteHost=true
     * Setting the system property to false, or not setting it, will automatically
     * create the remote host entity referred to by the Connect To Backup Server
     * connect filter based on the configured URL for the backup service.
     */
    private final ProductionToggle noDynamicRemoteHost = new ProductionToggle("auditLogOffloadSuppressDynamicRemoteHost",
            "auditLogOffloadSuppressDynamicRemoteHost");

    /**
     * Fixed id, so the host added for one set of settings is the same entity deleted on the next
     * update before a new one is added.
     */
    private static final String AUDITOFFLOAD_REMOTEHOST_ID = "AUDITOFFLOAD_REMOTE_HOST_d1218639-5387-4efc-b370-d3ae2e95f256";

    private static final String JOB_GROUP = "Circuit schedulers";

    private static final String JOB_NAME = "Audit log offloading job";

    private static final String TRIGGER_GROUP = "Circuit cron triggers";

    private static final String TRIGGER_NAME = "Default audit log offloading trigger";

    private static final String SCHEDULER_DESC = "audit log offloading scheduler";

    private static final String SHK_CONNECT_FILTER = "/[CircuitContainer]name=Management Services/[FilterCircuit]name=Upload Domain Audit/[ConnectToURLFilter]name=Connect To Backup Server";

    /**
     * Quartz cron with a leading seconds field and a trailing year field. It fires at second 0 of
     * every fifth minute, e.g. 10:00:00, 10:05:00. The auditLogOffloadCron system property
     * overrides it.
     */
    private static final String AUDIT_LOG_OFFLOAD_CRON = "0 0/5 * ? * * *";

    static final MultivaluedMap<String,String> DEFAULTHEADERS = ApiUtil.createDefaultHeaders();

    private AuditSettings currentSettings = null;

    private final AtomicReference<Scheduler> scheduler = new AtomicReference<>();
    private final AtomicReference<ConfigContext> sp = new AtomicReference<>();

    /**
     * Null until load runs; unload does not clear it.
     */
    private static AuditLogOffloader instance = null;

    public static AuditLogOffloader getInstance() {
        return instance;
    }

    public AuditLogOffloader() {
    }

    /**
     * @see LoadableModule#load(LoadableModule,String)
     */
    public void load(LoadableModule parent, String entityType) throws LoadableModule.FatalException {
        instance = this;
        Service.getInstance().addListener(new DweServiceListener() {
            @Override
            public String getDescription() {
                return "audit log offloading scheduler";
            }

            @Override
            public void onCipherChanged(PasswordCipher oldCipher) {
                /*
                 * When password cipher changes, we must re-encrypt password field on all entities
                 * that it is currently encoded with oldCipher, replacing with the current cipher. Do this
                 * by loading settings with the old cipher and saving with the current cipher set.
                 */
                AuditSettings as = new AuditSettingsDistributedConfig(oldCipher).loadSettings();
                // The order matters: read with the old cipher first, then write with the current
                // one. Reversing it would read values with the wrong cipher.
                new AuditSettingsDistributedConfig().saveSettings(as);
            }
        });
    }

    /**
     * @see LoadableModule#unload()
     */
    public void unload() {
        try {
            // Waits for a running job to finish before returning. If configure never stored a
            // scheduler, get() is null and the catch below only logs it.
            scheduler.get().shutdown(true);
            Trace.info("Stopped " + SCHEDULER_DESC);
            if (Trace.isDebugEnabled()) {
                SchedulerMetaData metaData = scheduler.get().getMetaData();
                Trace.debug("The " + SCHEDULER_DESC + " executed " + metaData.getNumberOfJobsExecuted() + " jobs.");
            }
            // Cleared only when shutdown and the metadata read both succeed.
            scheduler.set(null);
        } catch (Exception ex) {
            Trace.error("Error stopping " + SCHEDULER_DESC, ex);
        }
    }

    /**
     * @see LoadableModule#configure(ConfigContext,Entity)
     * @see #scheduler
     */
    public void configure(ConfigContext pack, Entity object) throws EntityStoreException, LoadableModule.FatalException {
        try {
            // Must be set before scheduling, because the remote host and circuit code read the
            // context from sp.
            sp.set(pack);
            scheduler.set(createScheduler());
            scheduler.get().addJobListener(new CRLRetriever.TraceJobListener());
            // Started before the first schedule update, which needs a non-null scheduler.
            scheduler.get().start();
            updateJobScheduleQuiet();
            Trace.info("Started " + SCHEDULER_DESC);
        } catch (Exception ex) {
            // Errors are only logged, so the module still loads, with no job scheduled.
            handleErrorSchedulingJob(ex);
        }
    }

    /**
     * This must be called whenever the audit settings are changed.
     * @see #updateJobScheduleQuiet()
     */
    public AuditSettings onAuditSettingsChanged() {
        // Null both when the update fails and when no settings were loaded before.
        AuditSettings result = null;
        try {
            result = updateJobScheduleQuiet();
        } catch (Exception ex) {
            handleErrorSchedulingJob(ex);
        }
        return result;
    }

    /**
     * Updates the scheduling of the audit log offloading job from the currently persisted
     * {@link AuditSettings AuditSettings}.
     *
     * @return The audit settings prior to this update, or null if there were none previously.
     *
     * @throws ParseException If there is an error parsing <code>auditLogOffloadCron</code> system property
     * @throws SchedulerException If there is an error re-scheduling the {@link #scheduler scheduler}
     * @throws InstantiationException If the creation of the service {@link Circuit Circuit} can not be created
     * @throws IllegalAccessException If the creation of the service {@link Circuit Circuit} can not be created
     * @throws ClassNotFoundException If the creation of the service {@link Circuit Circuit} can not be created
     * @throws CertificateException If the creation of the service {@link Circuit Circuit} can not be created
     * @throws FileNotFoundException If the creation of the service {@link Circuit Circuit} can not be created
     */
    private synchronized AuditSettings updateJobScheduleQuiet() throws ParseException, SchedulerException,
        InstantiationException, IllegalAccessException, ClassNotFoundException, CertificateException, FileNotFoundException {

        // Synchronized so concurrent updates cannot interleave the settings swap with the remote
        // host delete and create.
        AuditSettings oldSettings = currentSettings;
        currentSettings = new AuditSettingsDistributedConfig().loadSettings();
        // The previous settings are needed here to know whether a host was created before.
        updateRemoteHostUnsafe(oldSettings, currentSettings);
        // Always deleted first, which also removes its trigger. Disabled settings then leave no
        // job, and enabled ones get a fresh trigger under the same name.
        scheduler.get().deleteJob(JOB_NAME, JOB_GROUP);
        Trace.trace(JOB_NAME + " has been unscheduled", currentSettings.isEnabled() ? 5 : 3);

        if (currentSettings.isEnabled()) {
            JobDetail job = new JobDetail(JOB_NAME, JOB_GROUP, AuditLogOffloadJob.class);
            // One circuit is built per reschedule and shared by every run of the job until the
            // next update.
            job.getJobDataMap().put("ciruitField", createCircuit(currentSettings));
            job.getJobDataMap().put("extraMsgAttributesField", getAttributes(currentSettings));
            // Reset to 1 on every reschedule.
            job.getJobDataMap().put("executionCount", 1);

            // Read again on each update. An invalid expression makes the CronTrigger constructor
            // throw ParseException, which callers only log.
            String schedule = System.getProperty("auditLogOffloadCron");
            if (schedule == null) {
                schedule = AUDIT_LOG_OFFLOAD_CRON;
            }

            CronTrigger trigger = new CronTrigger(TRIGGER_NAME, TRIGGER_GROUP, JOB_NAME, JOB_GROUP, schedule);

            // Returns the first fire time.
            Date time = scheduler.get().scheduleJob(job, trigger);

            Trace.info(JOB_NAME + " has been scheduled to run at: " + time
                    + " and repeat based on expression: " + trigger.getCronExpression());
        }

        return oldSettings;
    }

    /**
     * Create, delete or leave alone the dynamic remote host for the audit
     * offload connect filter.  This is safe only when called from the
     * synchronized {@link #updateJobScheduleQuiet()}.
     * @param oldSettings Previous settings, used to determine if a remote host exists
     * @param newSettings Current setting, used to determine if remote host needs to be created
     */
    private void updateRemoteHostUnsafe(AuditSettings oldSettings, AuditSettings newSettings) {
        // Deletes only if the old settings would have created a host: enabled, and a URL that
        // parses. While suppression is on, parsing yields null, so nothing is deleted.
        if (null != oldSettings && oldSettings.isEnabled() && null != parseRemoteHostPort(oldSettings.getUrl())) {
            RemoteHostConfig.deleteRemoteHost(AUDITOFFLOAD_REMOTEHOST_ID);
        }
        if (null != newSettings && newSettings.isEnabled()) {
            Pair<String, Integer> newHostPort = parseRemoteHostPort(newSettings.getUrl());
            if(null != newHostPort) {
                Trace.debug("Creating dynamic remote host for audit offload: host="+newHostPort.left+", port="+newHostPort.right);
                VApiRemoteHost rh = new VApiRemoteHost();
                rh.id = AUDITOFFLOAD_REMOTEHOST_ID;
                rh.name = newHostPort.left;
                rh.port = newHostPort.right;
                RemoteHostConfig.addRemoteHost(sp.get().getStore(), rh);
            }
        }
    }

    /**
     * Construct a {@link Pair} instance where the first element of the pair is the
     * host name part of the URL given as an argument, and 2nd element of pair is the
     * port from the URL.  See the discussion of {@link #noDynamicRemoteHost} above.
     *
     * @param urlSel A dynamic parameter as per documentation for {@link Selector} with
     * an expansion that results in a URL.
     * @return Pair containing the first element as the URL's host, and
     * the second element as the URL's port, or null if suppressed or unparsable.
     */
    private Pair<String, Integer> parseRemoteHostPort(String urlSel) {
        Pair<String, Integer> result = null;

        if(noDynamicRemoteHost.isEnabled()) {
            Trace.info("Dynamic remote host for audit offload suppressed");
        } else {
            // calculate the expansion of dynamic parameter
            String expanded = null;
            try {
                // Expanded against an empty dictionary, so only selectors that need no message
                // attributes resolve to a usable URL.
                expanded = new Selector<String>(urlSel, String.class).substitute(Dictionary.empty);
                URL url = new URL(expanded);
                result = new Pair<>(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            } catch (Exception ex) {
                Trace.debug("", ex);
                Trace.error("Error parsing host and port from URL selector " + urlSel + " expanded to " + expanded + ": " + ex.getMessage());
            }
        }

        return result;
    }

    /**
     * Request attributes handed to the job: the configured URL as URI, and a fixed POST verb.
     */
    private Map<String, Object> getAttributes(AuditSettings auditSettings) {
        Map<String, Object> result = new HashMap<>();
        result.put("http.request.uri", auditSettings.getUrl());
        result.put("http.request.verb", "POST");
        return result;
    }

    private Circuit createCircuit(AuditSettings auditSettings) throws InstantiationException, IllegalAccessException, ClassNotFoundException, CertificateException, FileNotFoundException {
        ConfigContext pack = sp.get();
        List processors = new ArrayList();

        VApiConnectToURLFilter connectFilter = new VApiConnectToURLFilter();
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(pack.getStore());
        // The connect filter comes from the stored entity at this shorthand key. Its settings then
        // receive the authentication and CA additions below.
        Entity connectEntity = shkf.getEntity(SHK_CONNECT_FILTER);
        connectFilter.configure(pack, connectEntity);
        VApiConnectToURLProcessor connectProcessor =
                (VApiConnectToURLProcessor)FilterContainerImpl.createFilterContainer(connectFilter.getMessageProcessorClass(), connectFilter, EntityStore.ES_NULL_PK);
        connectProcessor.filterAttached(pack, connectFilter.getEntity());

        // Both calls act on this processor only, so they run again each time the job is
        // rescheduled.
        setAuthNHandler(auditSettings, connectProcessor);
        setCaCertificates(connectProcessor, auditSettings);

        processors.add(connectProcessor);
        return new SyntheticCircuit(getClass().getSimpleName(), (FilterContainerImpl[]) processors.toArray(SyntheticCircuit.EMPTY_CONTAINER_ARRAY));
    }

    private void setAuthNHandler(AuditSettings auditSettings, VApiConnectToURLProcessor connectProcessor) {
        // A handler already configured on the filter takes precedence over the settings' username.
        if (null != connectProcessor.getConnectionHandler()) {
            return;
        }
        // A null or empty username adds no authentication.
        if (StringUtils.isNotEmpty(auditSettings.getUsername())) {
            AuthnConnectionHandler auth = new BasicAuthNConnectionHandler(new BasicAuthNConnectionHandler.HandlerConfig("basic", auditSettings.getUsername(), auditSettings.getPassword(), "1"));
            connectProcessor.setAuthnConnectionHandler(auth);
        }
    }

    private void setCaCertificates(VApiConnectToURLProcessor connectProcessor, AuditSettings auditSettings) throws CertificateException, FileNotFoundException {
        SSLContext sslCtx = connectProcessor.getSslContext();
        // Every certificate in the trusted PEM becomes a CA certificate of the filter's SSL
        // context.
        for (X509Certificate c : loadCerts(auditSettings)) {
            sslCtx.addCaCertificate(c);
        }
    }

    private Scheduler createScheduler() throws IOException, SchedulerException {
        Properties props = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // If the resource is missing the stream is null, and Properties.load throws
        // NullPointerException.
        try (InputStream stream = loader.getResourceAsStream(getQuartzPropertiesResourceName())) {
            props.load(stream);
        }
        return new StdSchedulerFactory(props).getScheduler();
    }

    private String getQuartzPropertiesResourceName() {
        // For this package this gives "com/fenlefen/audit/service/quartz.properties".
        return getClass().getPackage().getName().replace('.', '/') + "/quartz.properties";
    }

    private void handleErrorSchedulingJob(Exception ex) {
        Trace.error("Error scheduling " + AuditLogOffloader.JOB_NAME + ". " + ex.getMessage());
        Trace.debug(ex);
    }

    private Collection<X509Certificate> loadCerts(AuditSettings settings) throws CertificateException, FileNotFoundException {
        // generateCertificates returns every certificate in the PEM text, not only the first.
        return (Collection<X509Certificate>) CertificateFactory
                .getInstance("X.509")
                .generateCertificates(IOUtils.toInputStream(settings.getTrustedPem()));
    }
}
