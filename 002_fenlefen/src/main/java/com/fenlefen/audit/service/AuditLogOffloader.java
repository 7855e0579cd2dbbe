/*
 * Owns the Quartz scheduler that runs AuditLogOffloadJob and keeps its schedule, remote host entry
 * and upload circuit in step with the stored audit settings. configure must run first: it saves
 * the config context, builds and starts the scheduler from a packaged quartz.properties and
 * schedules the job. onAuditSettingsChanged repeats that scheduling step later, and unload shuts
 * the scheduler down. Each step reloads the settings, replaces the dynamic remote host taken from
 * the URL, deletes the old job and, when offloading is enabled, schedules a new one carrying a
 * one-filter circuit plus the target URI and verb.
 */
package com.fenlefen.audit.service;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.domain.controller.AuditSettingsDistributedConfig;
import com.fenlefen.audit.AuditSettings;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.SyntheticCircuit;
import com.fenlefen.circuit.cert.CRLRetriever;
import com.fenlefen.circuit.net.AuthnConnectionHandler;
import com.fenlefen.circuit.net.BasicAuthNConnectionHandler;
import com.fenlefen.circuit.net.ConnectionContext;
import com.fenlefen.circuit.net.ConnectionProcessor;
import com.fenlefen.circuit.vapi.RemoteHostConfig;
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
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ShorthandKeyFinder;
import com.fenlefen.security.ssl.SSLContext;
import com.fenlefen.trace.Trace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class AuditLogOffloader implements LoadableModule
{
    /**
     * When this toggle is enabled, parseRemoteHostPort returns null, so no remote host entry is
     * created or deleted.
     */
    private final ProductionToggle noDynamicRemoteHost = new ProductionToggle("auditLogOffloadSuppressDynamicRemoteHost", "auditLogOffloadSuppressDynamicRemoteHost");
    /**
     * Fixed id, so the entry added for one set of settings can be found and deleted when the
     * settings change.
     */
    private static final String AUDITOFFLOAD_REMOTEHOST_ID = "AUDITOFFLOAD_REMOTE_HOST_d1218639-5387-4efc-b370-d3ae2e95f256";
    /**
     * Job and trigger identities are constant, so deleting by JobKey before scheduling replaces
     * any previously scheduled offload job.
     */
    private static final String JOB_GROUP = "Circuit schedulers";
    private static final String JOB_NAME = "Audit log offloading job";
    private static final String TRIGGER_GROUP = "Circuit cron triggers";
    private static final String TRIGGER_NAME = "Default audit log offloading trigger";
    private static final String SCHEDULER_DESC = "audit log offloading scheduler";
    /**
     * Shorthand key of the preconfigured connect filter that createCircuit loads and wraps; its
     * container must be a ConnectionProcessor, or the casts in createCircuit throw.
     */
    private static final String SHK_CONNECT_FILTER =
            "/[CircuitContainer]name=Management Services"
            + "/[FilterCircuit]name=Upload Domain Audit"
            + "/[ConnectToURLFilter]name=Connect To Backup Server";
    /**
     * Default Quartz cron, firing at second 0 of every fifth minute; the auditLogOffloadCron
     * system property overrides it.
     */
    private static final String AUDIT_LOG_OFFLOAD_CRON = "0 0/5 * ? * * *";
    /**
     * Also sent by AuditLogOffloadJob with its per-instance reset requests.
     */
    static final MultivaluedMap<String, String> DEFAULTHEADERS = ApiUtil.createDefaultHeaders();
    /**
     * Settings applied by the most recent scheduling step; read and replaced only inside the
     * synchronized updateJobScheduleQuiet.
     */
    private AuditSettings currentSettings = null;
    private final AtomicReference<Scheduler> scheduler = new AtomicReference<Scheduler>();
    /**
     * Config context saved by configure and later used for the entity store when adding remote
     * hosts and building the circuit, so scheduling needs configure to have run.
     */
    private final AtomicReference<ConfigContext> sp = new AtomicReference<>();
    /**
     * Set in load; getInstance returns null until then.
     */
    private static AuditLogOffloader instance = null;
    
    public static AuditLogOffloader getInstance()
    {
        return instance;
    }

    @Override
    public void load(LoadableModule parent, String entityType) throws FatalException
    {
        instance = this;
        // re-save the audit settings with the new cipher whenever the cipher changes
        Service.getInstance().addListener(new DweServiceListener()
                                          {
                                            @Override
                                            public void onCipherChanged(PasswordCipher oldCipher)
                                            {
                                                // Settings are decrypted with the old cipher, then
                                                // saved through a config object built without one.
                                                AuditSettings as = new AuditSettingsDistributedConfig(oldCipher).loadSettings();
                                                new AuditSettingsDistributedConfig().saveSettings(as);
                                            }

                                            @Override
                                            public String getDescription()
                                            {
                                                return SCHEDULER_DESC;
                                            }
                                        });
    }

    @Override
    public void unload()
    {
        try
        {
            // Waits for running jobs to finish; if no scheduler was ever set, the resulting
            // exception is caught and traced below.
            scheduler.get().shutdown(true);
            Trace.info("Stopped " + SCHEDULER_DESC);
            if (Trace.isDebugEnabled())
            {
                SchedulerMetaData metaData = scheduler.get().getMetaData();
                Trace.debug("The " + SCHEDULER_DESC + " executed " + metaData.getNumberOfJobsExecuted() + " jobs.");
            }
            scheduler.set(null);
        }
        catch(Exception ex)
        {
            Trace.error("Error stopping " + SCHEDULER_DESC, ex);
        }
    }

    @Override
    public void configure(ConfigContext pack, Entity object) throws EntityStoreException, FatalException
    {
        try
        {
            // Stored before the job is scheduled, because updateJobScheduleQuiet reaches the store
            // through sp.
            sp.set(pack);
            this.scheduler.set(createScheduler());
            scheduler.get().getListenerManager().addJobListener(new CRLRetriever.TraceJobListener());
            scheduler.get().start();
            updateJobScheduleQuiet();
            Trace.info("Started " + SCHEDULER_DESC);
        }
        catch(Exception ex)
        {
            // Failures are only traced and no exception reaches the caller; the job stays
            // unscheduled until a later onAuditSettingsChanged succeeds.
            handleErrorSchedulingJob(ex);
        }
    }
    
    /**
     * Reschedules from freshly loaded settings and returns the settings in force before the call;
     * the result is null when scheduling threw or no settings had been applied before.
     */
    public AuditSettings onAuditSettingsChanged()
    {
        AuditSettings result = null;
        try
        {
            result = updateJobScheduleQuiet();
        }
        catch(Exception ex)
        {
            handleErrorSchedulingJob(ex);
        }
        return result;
    }
    
    /**
     * Synchronized so concurrent configure and settings-change calls cannot interleave the
     * delete-then-schedule sequence or the swap of currentSettings. The old job is deleted whether
     * or not offloading is enabled, so disabling simply leaves nothing scheduled.
     */
    private synchronized AuditSettings updateJobScheduleQuiet() throws ParseException, 
                                                                       SchedulerException,
                                                                       InstantiationException,
                                                                       IllegalAccessException,
                                                                       ClassNotFoundException, 
                                                                       CertificateException,
                                                                       FileNotFoundException
    {
        final AuditSettings oldSettings = currentSettings;
        // Replaced before any scheduler work, so if scheduling later throws, currentSettings and
        // the remote host already reflect the new settings.
        currentSettings = new AuditSettingsDistributedConfig().loadSettings();
        updateRemoteHostUnsafe(oldSettings, currentSettings);
        scheduler.get().deleteJob(new JobKey(JOB_NAME, JOB_GROUP));
        Trace.trace(JOB_NAME + " has been unscheduled", currentSettings.isEnabled() ? 5 : 3);
        if (currentSettings.isEnabled())
        {
            JobDetail job = JobBuilder.newJob(AuditLogOffloadJob.class).withIdentity(JOB_NAME, JOB_GROUP).build(); 
            job.getJobDataMap().put("ciruitField", createCircuit(currentSettings));
            job.getJobDataMap().put(AuditLogOffloadJob.EXTRA_MSG_ATTRIBUTES_FIELD, getAttributes(currentSettings));
            job.getJobDataMap().put("executionCount", 1);
            // For example, -DauditLogOffloadCron="0 0 * * * ?" would run the job hourly instead of
            // every five minutes.
            String schedule = System.getProperty("auditLogOffloadCron");
            if (schedule == null)
            {
                schedule = AuditLogOffloader.AUDIT_LOG_OFFLOAD_CRON;
            }
            final CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(TRIGGER_NAME, TRIGGER_GROUP)
                                                    .forJob(JOB_NAME, JOB_GROUP)
                                                    .withSchedule(CronScheduleBuilder.cronSchedule(schedule)).build();
            // scheduleJob returns the first fire time, which the trace below reports.
            Date time = scheduler.get().scheduleJob(job, trigger);
            Trace.info(JOB_NAME + " has been scheduled to run at: " + time + " and repeat based on expression: "+ trigger.getCronExpression());
        }
        return oldSettings;
    }
    
    /**
     * The old entry is deleted only when the old settings were enabled and their URL parsed, the
     * same condition under which one is added. Both checks expand the URL again, so the toggle or
     * a parse error skips the matching step.
     */
    private void updateRemoteHostUnsafe(AuditSettings oldSettings, AuditSettings newSettings)
    {
        if (null != oldSettings && oldSettings.isEnabled() && (null != parseRemoteHostPort(oldSettings.getUrl())))
        {
            RemoteHostConfig.deleteRemoteHost(AUDITOFFLOAD_REMOTEHOST_ID);
        }
        if (null != newSettings && newSettings.isEnabled())
        {
            final Pair<String, Integer> newHostPort = parseRemoteHostPort(newSettings.getUrl());
            if (null != newHostPort)
            {
                Trace.debug("Creating dynamic remote host for audit offload: host=" + newHostPort.left + ", port=" + newHostPort.right);
                final VApiRemoteHost rh = new VApiRemoteHost();
                rh.id = AUDITOFFLOAD_REMOTEHOST_ID;
                rh.name = newHostPort.left;
                rh.port = newHostPort.right;
                RemoteHostConfig.addRemoteHost(sp.get().getStore(), rh);
            }
        }
    }

    /**
     * Returns host and port, or null when suppressed or when the URL cannot be expanded or parsed.
     * The selector is expanded against an empty dictionary, so only parts that need no message
     * values resolve. A missing port falls back to the scheme default, e.g. an https URL without a
     * port gives 443, while one with :8443 gives 8443.
     */
    private Pair<String, Integer> parseRemoteHostPort(String urlSel)
    {
        Pair<String, Integer> result = null;
        if (noDynamicRemoteHost.isEnabled())
        {
            Trace.info("Dynamic remote host for audit offload suppressed");
        }
        else
        {
            String expanded = null;
            try
            {
                expanded = new Selector<String>(urlSel, String.class).substitute(Dictionary.empty);
                URL url = new URL(expanded);
                result = new Pair<String, Integer>(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            }
            catch(Exception ex)
            {
                Trace.debug("", ex);
                Trace.error("Error parsing host and port from URL selector " + urlSel + " expanded to " + expanded + ": " + ex.getMessage());
            }
        }
        return result;
    }
    
    /**
     * Copied into each job message by createMsg; the URI stays unexpanded here and is substituted
     * per message there.
     */
    private Map<String, Object> getAttributes(AuditSettings auditSettings)
    {
        Map<String, Object> result = new HashMap<>();
        result.put("http.request.uri", auditSettings.getUrl());
        result.put("http.request.verb", "POST");
        return result;
    }
    
    /**
     * Builds a circuit holding only the configured connect filter, extended with basic
     * authentication and with the trusted CA certificates from the settings; malformed PEM throws
     * CertificateException, which aborts that scheduling step.
     */
    private Circuit createCircuit(AuditSettings auditSettings) throws InstantiationException, 
                                                                      IllegalAccessException, 
                                                                      ClassNotFoundException,
                                                                      CertificateException,
                                                                      FileNotFoundException
    {
        final ConfigContext pack = sp.get();
        List<FilterContainerImpl> processors = new ArrayList<>();
        ShorthandKeyFinder shkf = new ShorthandKeyFinder(pack.getStore());
        Entity connectEntity = shkf.getEntity(SHK_CONNECT_FILTER);
        FilterContainerImpl impl = pack.createFilterContainer(connectEntity);
        impl.configureFilter(pack, connectEntity);
        setAuthNHandler(auditSettings, (ConnectionProcessor) impl);
        setCaCertificates(((ConnectionProcessor) impl).getConnectionContext(), auditSettings);
        processors.add(impl);
        return new SyntheticCircuit(getClass().getSimpleName(), processors.toArray(SyntheticCircuit.EMPTY_CONTAINER_ARRAY));
    }
    
    private void setAuthNHandler(AuditSettings auditSettings, ConnectionProcessor connectProcessor)
    {
        // Basic auth is added only when the filter has no connection handler of its own and a
        // username is set; an empty username leaves the filter unchanged.
        if (null == connectProcessor.getConnectionHandler() && StringUtils.isNotEmpty(auditSettings.getUsername()))
        {
            AuthnConnectionHandler auth = new BasicAuthNConnectionHandler(new BasicAuthNConnectionHandler.HandlerConfig(
                    "basic",
                    auditSettings.getUsername(),
                    auditSettings.getPassword(),
                    "1"));
            connectProcessor.configureAuthenticationProfile(auth);
        }
    }

    private void setCaCertificates(ConnectionContext ctx, AuditSettings auditSettings) throws CertificateException, FileNotFoundException
    {
        SSLContext sslCtx = ctx.getSslContext();
        // Certificates are added to the filter's existing SSL context, which keeps any CA
        // certificates it already holds.
        for (X509Certificate each: loadCerts(auditSettings))
        {
            sslCtx.addCaCertificate(each);
        }
    }

    /**
     * Scheduler properties come from a resource on the context class loader; try-with-resources
     * closes the stream after loading.
     */
    private Scheduler createScheduler() throws IOException, SchedulerException
    {
        Properties props = new Properties();
        final ClassLoader loader = Thread.currentThread().getContextClassLoader(); 
        try(InputStream stream = loader.getResourceAsStream(getQuartzPropertiesResourceName()))
        {
            props.load(stream);
        }
       final StdSchedulerFactory factory = new StdSchedulerFactory(props);
       return factory.getScheduler();
    }
    
    private String getQuartzPropertiesResourceName()
    {
        // For example, this resolves to com/fenlefen/audit/service/quartz.properties on the context
        // class loader.
        return getClass().getPackage().getName().replace('.', '/') + "/quartz.properties";
    }
    
    private void handleErrorSchedulingJob(Exception ex)
    {
        // Only the message goes to the error trace; the full exception is traced at debug level.
        Trace.error("Error scheduling " + JOB_NAME + ". " + ex.getMessage());
        Trace.debug(ex);
    }

    private Collection<X509Certificate> loadCerts(AuditSettings settings) throws CertificateException, FileNotFoundException
    {
        // The PEM text may hold several certificates, and generateCertificates reads them all. A
        // CertificateException from malformed text propagates to the caller; only an IOException
        // yields an empty list, which leaves the CA list unchanged.
        try (InputStream cert = IOUtils.toInputStream(settings.getTrustedPem(), Charset.defaultCharset()))
        {
            return (Collection<X509Certificate>)CertificateFactory.getInstance("X.509").generateCertificates(cert);
        }
        catch (IOException e) 
        {
            Trace.error("Cannot configure CA certificate for Audit Logs offloader", e);
            return Collections.emptyList();
        }
    }
}
