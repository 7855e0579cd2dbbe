/*
 * Reads the gateway's EMT settings from environment variables when the module is configured. If
 * EMT is enabled and Admin Node Manager hosts are listed, it starts one daemon thread that runs a
 * NotifyNodeManagerAction at intervals to register with each of them. The settings live in a
 * static EmtConfig that configure replaces as a whole, so the static getters return defaults
 * before the first configure and the newest values after it. unload stops the schedule, sends one
 * last report and closes the action's HTTP client.
 */
package com.fenlefen.emt;

import com.fenlefen.api.configuration.EmtRequestFilter;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class ExternallyManagedTopology implements LoadableModule
{
	public static final String EMT_GROUP_DIR = "emt-group";
	public static final String EMT_SERVICE_DIR = "emt-service";

	/**
	 * Names read through EmtUtils.getenv, which reads the map given to EmtUtils.setEnvironment
	 * instead of the process environment when one has been set.
	 */
	private static final String EMT_ENABLED = "EMT_ENABLED";
	private static final String EMT_DEPLOYMENT_ENABLED = "EMT_DEPLOYMENT_ENABLED";
	private static final String EMT_IMAGE = "EMT_IMAGE_ID";
	private static final String EMT_ANM_HOSTS = "EMT_ANM_HOSTS";
	private static final String EMT_POLL_INTERVAL_SECS = "EMT_POLL_INTERVAL";
	private static final String EMT_POLL_TIMEOUT_MS = "EMT_POLL_TIMEOUT";
	private static final String EMT_PARENT_HOST = "EMT_PARENT_HOST";
	private static final String EMT_HEALTHCHECK_PORT = "EMT_HEALTHCHECK_PORT";
	private static final String EMT_HEALTHCHECK_PATH = "EMT_HEALTHCHECK_PATH";

	private static final int INITIAL_DELAY_SECS   = 15;
	private static final int DEFAULT_POLL_INTERVAL_SECS = 30;
	private static final int DEFAULT_POLL_TIMEOUT_MS = 20 * 1000;
	private static final int DEFAULT_HEALTHCHECK_PORT = 8080;
	private static final String DEFAULT_HEALTHCHECK_PATH = "/healthcheck";

	/**
	 * Shared by the whole class: emtConfig starts with default values so the getters work before
	 * configure, and the other three stay null unless configure starts periodic registration.
	 */
	private static EmtConfig emtConfig = new EmtConfig();
	private static NotifyNodeManagerAction pingAction;
	private static ScheduledExecutorService scheduler;
	private static ScheduledFuture<?> pingActionHandler;

    public static boolean isEmtEnabled() { return emtConfig.emtEnabled; }

    /**
     * Reads EMT_ENABLED on each call rather than from emtConfig; BooleanUtils.toBoolean gives true
     * for values such as "true", "yes" or "on" in any case, and false for null or anything else.
     */
    public static boolean checkEmtEnabled() {
        return BooleanUtils.toBoolean(EmtUtils.getenv(EMT_ENABLED));
    }

    public static boolean isDeploymentEnabled() { return emtConfig.emtDeploymentEnabled; }

    public static String getHealthCheckPath() { return emtConfig.emtHealthcheckPath; }

    public static int getHealthCheckPort() { return emtConfig.emtHealthcheckPort; }

    @Override
	public void load(LoadableModule parent, String typeName)
	{
	}

    @Override
	public void configure(ConfigContext ctx, Entity entity)
			throws EntityStoreException
	{
		Trace.debug("ExternallyManagedTopology configure");

        emtConfig = loadConfig();

        if (!emtConfig.emtEnabled) return;

		if (!emtConfig.emtAnmHosts.isEmpty()) {
			// This entity value is what the action reports to each ANM as the gateway's hostPort.
			String mgmtPort = entity.getStringValue("mgmtPort");
			pingAction = new NotifyNodeManagerAction(emtConfig, mgmtPort);
			// The host list can be non-empty yet give no usable address, because
			// NotifyNodeManagerAction drops entries whose URL cannot be built.
			if (pingAction.anmListProvided()) {
				// only start the scheduler if at least one valid Node Manager address was given
				Trace.debug("Starting periodic registration with ANM");
				scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
				// With a fixed delay, each wait counts from the end of the previous run, so runs
				// never overlap; with the defaults the first run starts at 15 s and each later one
				// 30 s after the last finishes.
				pingActionHandler = scheduler.scheduleWithFixedDelay(pingAction, INITIAL_DELAY_SECS, emtConfig.emtPollIntervalSecs, TimeUnit.SECONDS);
			}
		}
	}

    private EmtConfig loadConfig()
    {
        EmtConfig config = new EmtConfig();

        if (!checkEmtEnabled())
        {
            Trace.debug("EMT mode disabled");
            return config;
        }

        config.emtEnabled = true;
        // Nothing shown here sets this back to false.
        EmtRequestFilter.setEmtEnabled(true);

        String s = EmtUtils.getenv(EMT_DEPLOYMENT_ENABLED);
        config.emtDeploymentEnabled = BooleanUtils.toBoolean(s);

        s = EmtUtils.getenv(EMT_IMAGE);
        if (!StringUtils.isBlank(s)) config.emtImage = s.trim();

        s = EmtUtils.getenv(EMT_ANM_HOSTS);
        if (StringUtils.isBlank(s))
        {
            Trace.info("No ANMs specified with env variable " + EMT_ANM_HOSTS + " - periodic registration with ANM is disabled");
        }
        else
        {
            // StringTokenizer skips empty fields, so "a,,b" gives two hosts, and each token is
            // trimmed: "anm1:8090, anm2" gives [anm1:8090, anm2].
            StringTokenizer tokens = new StringTokenizer(s, ",");
            while (tokens.hasMoreTokens()) config.emtAnmHosts.add(tokens.nextToken().trim());
        }

        int oneDayInSecs = 86400;
        // getIntFromEnv keeps the default for blank, non-numeric or out-of-range values: interval
        // 1 s to one day (default 30 s), timeout 1000 to 120000 ms (default 20000 ms).
        config.emtPollIntervalSecs = EmtUtils.getIntFromEnv(EMT_POLL_INTERVAL_SECS, DEFAULT_POLL_INTERVAL_SECS, 1, oneDayInSecs);
        config.emtPollTimeoutMs = EmtUtils.getIntFromEnv(EMT_POLL_TIMEOUT_MS, DEFAULT_POLL_TIMEOUT_MS, 1000, 120000);

        s = EmtUtils.getenv(EMT_PARENT_HOST);
        if (!StringUtils.isBlank(s)) config.emtParentHost = s.trim();

        s = EmtUtils.getenv(EMT_HEALTHCHECK_PATH);
        if (!StringUtils.isBlank(s))
        {
            // The '/' check runs on the untrimmed value, so " /status" is rejected and the default
            // kept, while "/status " is accepted and stored as "/status".
            if (!s.startsWith("/"))
            {
                Trace.error("Invalid healthcheck path: " + s + ". Path must begin with '/' character.\nUsing default healthcheck path: " + DEFAULT_HEALTHCHECK_PATH);
            }
            else
            {
                config.emtHealthcheckPath = s.trim();
            }
        }

        // Only ports 1024 to 65535 are accepted. NotifyNodeManagerAction uses this port together
        // with the path to leave healthcheck requests out of its transaction count.
        config.emtHealthcheckPort = EmtUtils.getIntFromEnv(EMT_HEALTHCHECK_PORT, DEFAULT_HEALTHCHECK_PORT, 1024, 65535);

        // Applied after the variables above are read, so their debug trace follows the previous
        // level, while the config dump below follows the new one.
        EmtUtils.setTraceLevel();

        Trace.debug(config.toString());

        s = config.emtDeploymentEnabled ? "" : "not ";
        Trace.info("EMT mode enabled, deployment " + s + "permitted, source image: " + config.emtImage);

        return config;
    }

	@Override
	public void unload()
	{
	    Trace.debug("ExternallyManagedTopology unload ");
        if (pingActionHandler != null)
        {
            // cancel(false) does not interrupt a run already in progress; it only stops later
            // runs.
            pingActionHandler.cancel(false);
        }
        if (scheduler != null)
        {
            scheduler.shutdown();
        }
        if (pingAction != null)
        {
            // One synchronous run reports the transactions counted since each ANM's last accepted
            // report, before the client is closed. Clearing the field makes a second unload skip
            // this step.
            pingAction.run();
            pingAction.shutdown();
            pingAction = null;
        }
	}

	/**
	 * Container for EMT-specific config settings specified in environment variables
	 */
    static final class EmtConfig
    {
        /**
         * Defaults that stay in place when EMT is disabled or a variable is missing or invalid;
         * loadConfig adds to emtAnmHosts in place.
         */
        boolean emtEnabled = false;
        boolean emtDeploymentEnabled = false;
        String emtImage = "";
        List<String> emtAnmHosts = new ArrayList<>();
        int emtPollIntervalSecs = DEFAULT_POLL_INTERVAL_SECS;
        int emtPollTimeoutMs = DEFAULT_POLL_TIMEOUT_MS;
        String emtParentHost = "<UNKNOWN>";
        String emtHealthcheckPath = DEFAULT_HEALTHCHECK_PATH;
        int emtHealthcheckPort = DEFAULT_HEALTHCHECK_PORT;

        @Override
        public String toString()
        {
            return "EmtConfig{"
                    + "emtEnabled=" + emtEnabled
                    + ", emtDeploymentEnabled=" + emtDeploymentEnabled
                    + ", emtImage=" + emtImage
                    + ", emtAnmHosts=" + emtAnmHosts
                    + ", emtPollIntervalSecs=" + emtPollIntervalSecs
                    + ", emtPollTimeoutMs=" + emtPollTimeoutMs
                    + ", emtParentHost=" + emtParentHost
                    + ", emtHealthcheckPath=" + emtHealthcheckPath
                    + ", emtHealthcheckPort=" + emtHealthcheckPort
                    + "}";
        }
    }
}
