/*
 * Turns every gateway in EmtTopology's registry into one JSON string for the topology logger. All
 * records from one call share a single timestamp taken up front. A gateway with a blank parent
 * host ID or a core count of zero or less is traced as an error and skipped. A record that fails
 * to serialize is also traced and dropped. The result is a list of JSON lines, empty when nothing
 * passes.
 */
package com.fenlefen.api.topology.emt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.StringWriter;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class EmtDomain {

    /**
     * Jackson serializes its public final fields by default, so the field names here become the
     * JSON keys, and the product fields are constant in every record.
     */
    private static class TopologyLogRecord {

        public final String time;
        public final String product = "apim";
        public final String productVersion = "7.7.0";
        /**
         * Read from the node manager Service singleton each time a record is built, not once per
         * batch.
         */
        public final String domainId = Service.getInstance().getDomainID();
        public final String hostId;
        public final int hostCores;
        public final String groupName;
        public final String instanceId;
        public final String instanceAddress;
        public final List<String> licensedFeatures;
        public final long transactions;

        TopologyLogRecord(String time, GatewayDetails gw) {
            this.time = time;
            this.hostId = gw.getParentHostID();
            this.hostCores = gw.getParentCpuCores();
            this.groupName = gw.getGroupName();
            this.instanceId = gw.getInstanceID();
            this.instanceAddress = gw.getHostAddress();
            // A null feature list becomes an empty one, so the JSON always holds an array rather
            // than null.
            this.licensedFeatures = gw.getLicensedFeatures()==null ? new ArrayList<>() : gw.getLicensedFeatures();
            // The transaction figure comes from getAndClearTransactions on the live registry
            // details, not from a copy.
            this.transactions = gw.getAndClearTransactions();
        }
    }

    static List<String> getLogRecords(TopologyLoggerConfig topLogConfig, EmtTopology emtTopology) {
        List<String> logRecords = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();

        // Taken once before the loop so every record in this batch carries the same time. The X
        // pattern letter writes the zone offset, e.g. "Z" for UTC.
        String time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").format(ZonedDateTime.now());

        // Iteration over the ConcurrentHashMap values is weakly consistent, so gateways registered
        // or removed during the loop may or may not appear.
        for (EmtTopology.RegistryEntry registryEntry : emtTopology.gatewayRegistry.values()) {

            GatewayDetails gw = registryEntry.getGatewayDetails();

            // Validation runs before the record is built, so a rejected gateway's transaction
            // count is not read here.
            if (validate(gw)) {

                TopologyLogRecord logRecord = new TopologyLogRecord(time, gw);

                // serialize to JSON
                StringWriter sw = new StringWriter();
                try {
                    mapper.writeValue(sw, logRecord);
                    logRecords.add(sw.toString());
                } catch (IOException e) {
                    Trace.error("Error generating JSON for topology log record", e);
                }
            }
        }
        return logRecords;
    }

    /**
     * Returns false on the first failing check, so one bad gateway yields one error trace naming
     * its instance ID.
     */
    private static boolean validate(GatewayDetails gw) {
        if (StringUtils.isBlank(gw.getParentHostID())) {
            Trace.error("Topology logging error: no host ID supplied for instance '" + gw.getInstanceID() + "'");
            return false;
        }

        if (gw.getParentCpuCores() <= 0) {
            Trace.error("Topology logging error: invalid number of CPU cores for instance '" + gw.getInstanceID() + "': " + gw.getParentCpuCores());
            return false;
        }

        return true;
    }
}
