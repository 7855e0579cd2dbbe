/*
 * Reads the topology logging settings from environment variables once, at construction, into final
 * fields that TopologyLogger consults: whether logging is on, the interval, which of the two
 * destinations to write to, and the directory for the topology log. It then traces a one-line
 * summary of the result.
 */
package com.fenlefen.api.topology.emt;

import com.fenlefen.emt.EmtUtils;
import com.fenlefen.trace.Trace;

import java.nio.file.Paths;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * All configuration is set by common environment variables.
 *
 * Logging will be written to the topology log if
 * EMT_TOPOLOGY_LOG_DEST is 1 or 3 (default=1)
 *
 * Logging will be written to the Gateway trace log if
 * EMT_TOPOLOGY_LOG_DEST is 2 or 3 (default=1)
 *
 */
class TopologyLoggerConfig {

    static final String EMT_TOPOLOGY_LOG_ENABLED = "EMT_TOPOLOGY_LOG_ENABLED";
    static final String EMT_TOPOLOGY_LOG_INTERVAL = "EMT_TOPOLOGY_LOG_INTERVAL";
    static final String EMT_TOPOLOGY_LOG_DEST = "EMT_TOPOLOGY_LOG_DEST";
    static final String EMT_TOPOLOGY_LOG_DIR = "EMT_TOPOLOGY_LOG_DIR";

    static final int EMT_TOPOLOGY_LOG_INTERVAL_DEFAULT_SECS = 60;
    static final int EMT_TOPOLOGY_LOG_INTERVAL_MAX_SECS = 3600;
    static final int EMT_TOPOLOGY_LOG_DEST_DEFAULT = 1;                                 // 1=topology log, 2=trace log, 3=both
    static final String EMT_TOPOLOGY_LOG_DIR_DEFAULT = Paths.get(System.getProperty("VDISTDIR"), "/logs").toAbsolutePath().toString();

    /**
     * True only when the variable holds a value BooleanUtils.toBoolean accepts, such as true, yes
     * or on in any case; unset means false.
     */
    final boolean enabled;
    final int logIntervalSecs;
    final boolean writeToTopologyLog;
    final boolean writeToTraceLog;
    final String topologyLogDir;

    TopologyLoggerConfig() {
        this.enabled = BooleanUtils.toBoolean(EmtUtils.getenv(EMT_TOPOLOGY_LOG_ENABLED));
        // The default is 60 seconds, with bounds 1 and 3600 passed to the helper.
        this.logIntervalSecs = EmtUtils.getIntFromEnv(EMT_TOPOLOGY_LOG_INTERVAL, EMT_TOPOLOGY_LOG_INTERVAL_DEFAULT_SECS, 1, EMT_TOPOLOGY_LOG_INTERVAL_MAX_SECS);
        final int topLogDest = EmtUtils.getIntFromEnv(EMT_TOPOLOGY_LOG_DEST, EMT_TOPOLOGY_LOG_DEST_DEFAULT, 1, 3);   // 1=topology log, 2=trace log, 3=both
        // The destination code maps to two flags: 1 sets only writeToTopologyLog, 2 sets only
        // writeToTraceLog, and 3 sets both.
        this.writeToTopologyLog = ((topLogDest == 1) || (topLogDest == 3));
        this.writeToTraceLog = ((topLogDest == 2) || (topLogDest == 3));
        final String topologyLogDirEnv = EmtUtils.getenv(EMT_TOPOLOGY_LOG_DIR);
        // An unset, empty or whitespace-only value falls back to the logs folder under VDISTDIR.
        this.topologyLogDir = StringUtils.isBlank(topologyLogDirEnv) ? EMT_TOPOLOGY_LOG_DIR_DEFAULT : topologyLogDirEnv;
        // For destination 3 and interval 60 the summary reads: EMT topology logging enabled,
        // writing to topology log and trace log every 60 seconds.
        if (this.enabled) {
            String msg = "EMT topology logging enabled, writing to ";
            if (this.writeToTopologyLog) {
                msg += "topology log";
                if (this.writeToTraceLog) {
                    msg += " and ";
                }
            }
            if (this.writeToTraceLog) {
                msg += "trace log";
            }
            msg += " every " + this.logIntervalSecs + " seconds";
            Trace.info(msg);
        }
        else {
            Trace.info("EMT topology logging disabled");
        }
    }
}
