/*
 * Reads externally managed topology settings from environment variables into static fields. When
 * ANM hosts and a positive poll interval are present, it starts periodic gateway registration.
 * configure calls loadEnvVariables before building NotifyNodeManagerAction, because that action
 * reads the host list and image id from these statics through the package getters. Registration
 * runs on a one-thread scheduled executor, and unload cancels the task and shuts the executor
 * down.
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

public class ExternallyManagedTopology implements LoadableModule {
    public static final String EMT_GROUP_DIR = "emt-group";
    public static final String EMT_SERVICE_DIR = "emt-service";

    /**
     * Names of the environment variables read by loadEnvVariables; EMT_POLL_INTERVAL holds a
     * number of seconds.
     */
    private static final String EMT_ENABLED = "EMT_ENABLED";
    private static final String EMT_DEPLOYMENT_ENABLED = "EMT_DEPLOYMENT_ENABLED";
    private static final String EMT_IMAGE = "EMT_IMAGE_ID";
    private static final String EMT_ANM_HOSTS = "EMT_ANM_HOSTS";
    private static final String EMT_POLL_INTERVAL_SECS = "EMT_POLL_INTERVAL";
    private static final String EMT_TRACE_LEVEL = "EMT_TRACE_LEVEL";

    /**
     * The first registration waits 15 seconds. Runs are 30 seconds apart unless overridden, and an
     * override is capped at 86400 seconds, one day.
     */
    private static final int INITIAL_DELAY_SECS = 15;
    private static final int DEFAULT_POLL_INTERVAL_SECS = 30;
    private static final int MAX_POLL_INTERVAL_SECS = 24 * 60 * 60;

    /**
     * Static state shared across instances and across configure calls; only loadEnvVariables
     * assigns these fields.
     */
    private static boolean emtEnabled = false;
    private static boolean emtDeploymentEnabled = false;
    private static String emtImage = "";
    private static List<String> emtAnmHosts = new ArrayList<String>();
    private static int emtPollIntervalSecs = DEFAULT_POLL_INTERVAL_SECS;
    private static ScheduledExecutorService scheduler;
    private static ScheduledFuture<?> pingActionHandler;

    public static boolean isEmtEnabled() {
        return emtEnabled;
    }

    /**
     * Reads the environment on every call, whereas isEmtEnabled returns the value cached by
     * configure. BooleanUtils accepts forms such as "true", "yes" or "on", and treats an unset
     * variable as false.
     */
    public static boolean checkEmtEnabled() {
        return BooleanUtils.toBoolean(System.getenv(EMT_ENABLED));
    }

    public static boolean isDeploymentEnabled() {
        return emtDeploymentEnabled;
    }

    /**
     * When the variable is unset, the trace level is left unchanged. A name that Trace rejects
     * with IllegalArgumentException is logged, and the level also stays unchanged.
     */
    public static void setTraceLevel() {
        String traceLevel = System.getenv(EMT_TRACE_LEVEL);
        Trace.debug(EMT_TRACE_LEVEL + ": " + traceLevel);
        if (traceLevel != null) {
            try {
                int level = Trace.getLevelForName(traceLevel);
                Trace.setLevel(level);
            } catch (IllegalArgumentException e) {
                Trace.error("Invalid value for environment variable " + EMT_TRACE_LEVEL + ": '" + traceLevel + "'");
            }
        }
    }

    static String getImageId() {
        return emtImage;
    }

    /**
     * Returns the live static list, which loadEnvVariables clears and refills.
     */
    static List<String> getAnmHosts() {
        return emtAnmHosts;
    }

    @Override
    public void load(LoadableModule cfg, String protoName) {
    }

    @Override
    public void configure(ConfigContext cc, Entity e) throws EntityStoreException {
        Trace.debug("ExternallyManagedTopology configure");

        loadEnvVariables();

        // Registration needs at least one host and a positive interval. EMT_POLL_INTERVAL=0 or a
        // negative value disables it, because the cap in loadEnvVariables only limits values from
        // above.
        if (emtAnmHosts.size() > 0 && emtPollIntervalSecs > 0) {
            String mgmtPort = e.getStringValue("mgmtPort");

            NotifyNodeManagerAction pingAction = new NotifyNodeManagerAction(mgmtPort);

            // The action drops host entries that fail to parse as URLs, so no thread is started
            // when none survive.
            if (pingAction.getNmUrlList().size() > 0) {
                Trace.debug("Starting periodic registration with ANM");
                scheduler = Executors.newScheduledThreadPool(1, new ThreadUtil.DaemonThreadFactory());
                // With a fixed delay, the next run starts 30 seconds (or the configured interval)
                // after the previous one ends, so slow registrations never overlap.
                pingActionHandler =
                        scheduler.scheduleWithFixedDelay(pingAction, INITIAL_DELAY_SECS, emtPollIntervalSecs, TimeUnit.SECONDS);
            }
        } else {
            Trace.debug("Periodic registration with ANM is disabled");
        }
    }

    private void loadEnvVariables() {
        if (checkEmtEnabled()) {
            emtEnabled = true;

            EmtRequestFilter.setEmtEnabled(true);

            String s = System.getenv(EMT_DEPLOYMENT_ENABLED);
            Trace.debug(EMT_DEPLOYMENT_ENABLED + ": " + s);
            emtDeploymentEnabled = BooleanUtils.toBoolean(s);

            s = System.getenv(EMT_IMAGE);
            Trace.debug(EMT_IMAGE + ": " + s);
            if (s != null) {
                emtImage = s.trim();
            }

            s = System.getenv(EMT_ANM_HOSTS);
            Trace.debug(EMT_ANM_HOSTS + ": " + s);
            // Cleared before refilling so that a repeated configure does not duplicate hosts. "a,
            // b" yields "a" and "b" after trimming, and StringTokenizer skips the empty token in
            // "a,,b".
            emtAnmHosts.clear();
            if (s != null) {
                StringTokenizer tokens = new StringTokenizer(s, ",");
                while (tokens.hasMoreTokens()) {
                    emtAnmHosts.add(tokens.nextToken().trim());
                }
            }

            s = System.getenv(EMT_POLL_INTERVAL_SECS);
            Trace.debug(EMT_POLL_INTERVAL_SECS + ": " + s);
            if (s != null) {
                try {
                    int i = Integer.parseInt(s);
                    // An interval of 100000 is reduced to 86400; a non-numeric value is logged and
                    // the previous interval kept.
                    emtPollIntervalSecs = Math.min(i, MAX_POLL_INTERVAL_SECS);
                } catch (NumberFormatException e) {
                    Trace.error("Invalid format for environment variable " + EMT_POLL_INTERVAL_SECS + ": " + s);
                }
            }

            setTraceLevel();

            s = emtDeploymentEnabled ? "" : "not ";
            Trace.info("EMT mode enabled, deployment " + s + "permitted, source image: " + emtImage);
        } else {
            Trace.debug("EMT mode disabled");
        }
    }

    @Override
    public void unload() {
        Trace.debug("ExternallyManagedTopology unload ");

        if (pingActionHandler != null) {
            // cancel(false) lets a registration that is already running finish; shutdown then
            // stops the executor from starting further runs.
            pingActionHandler.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
