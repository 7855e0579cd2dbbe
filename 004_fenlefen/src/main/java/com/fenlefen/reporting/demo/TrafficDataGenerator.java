/*
 * Simulates gateway traffic and writes it as metrics in 5-minute time windows, first replaying
 * history from a configured start and then keeping pace with the wall clock. run calls setup once,
 * which builds a VirtualGateway of services, remote hosts, methods and clients, then loops over
 * generate. generate pulses the gateway once per 5-minute step, flushes every virtual entity's
 * values into the shared static metrics cache, writes that cache to the database and clears it. On
 * hour boundaries it also asks the aggregator to roll up the finished hour. Message payloads are
 * filled from ${KEY} templates, and some requests are logged as audit entries or build alerts.
 */
package com.fenlefen.reporting.demo;

import com.fenlefen.alert.AlertEntry;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.api.common.TimeSpan;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.el.Selector;
import com.fenlefen.log.LogMessage;
import com.fenlefen.metrics.aggregate.MetricsTimeWindowAggregator;
import com.fenlefen.metrics.eventlog.reader.EventWindow;
import com.fenlefen.metrics.eventlog.reader.TimeWindow;
import com.fenlefen.metrics.generator.DatabaseMetricTypesCache;
import com.fenlefen.metrics.generator.InProgressTimeWindows;
import com.fenlefen.metrics.generator.MetricsDatabaseManager;
import com.fenlefen.metrics.generator.MetricsDatabaseStats;
import com.fenlefen.metrics.generator.MetricsGenerator;
import com.fenlefen.metrics.generator.cache.ActiveMetric;
import com.fenlefen.metrics.generator.cache.AverageMetric;
import com.fenlefen.metrics.generator.cache.CounterMetric;
import com.fenlefen.metrics.generator.cache.MaxMetric;
import com.fenlefen.metrics.generator.cache.Metric;
import com.fenlefen.metrics.generator.cache.MetricGroup;
import com.fenlefen.metrics.generator.cache.MetricGroupKey;
import com.fenlefen.metrics.generator.cache.MetricsCache;
import com.fenlefen.metrics.generator.cache.MinMetric;
import com.fenlefen.metrics.generator.cache.WatermarkMetric;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.rtm.SystemMonitor;
import com.fenlefen.trace.Trace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.sigar.SigarException;

/**
 * Runs on its own thread: run keeps calling generate until shutdown sets done. The wait between
 * calls uses this object's monitor, so shutdown can wake it early.
 */
public class TrafficDataGenerator implements Runnable
{
    /**
     * Milliseconds to wait between generate calls while historical windows are still being
     * replayed, so the catch-up runs quickly.
     */
    private static final int THREAD_SLEEP = 50;
    /**
     * Milliseconds to wait between generate calls once the simulated clock has reached the current
     * wall-clock window.
     */
    private static final int REALTIME_THREAD_SLEEP = 1000;
    /**
     * Window length and simulation step, in seconds (300). Multiplied by 1000L it gives the 300000
     * ms used to floor timestamps to a window boundary.
     */
    private static final int TW_INTERVAL_SECS = 5 * 60;

    /**
     * Static and set from the demo.apiMgr system property in setup. When true, client names are
     * UUIDs and each client belongs to a random organisation.
     */
    private static boolean generateDataForApiManager = false;

    /**
     * Set by shutdown under the monitor. The run loop checks it after each generate call and wait.
     */
    private boolean done = false;

    private int numServices = 0;
    private int numClientsPerService = 0;
    private int numMethodsPerService = 0;

    /**
     * The simulated clock. It starts at a window boundary moved back by demo.hours and advances
     * 300 seconds per step inside generate.
     */
    private Calendar calendar = new GregorianCalendar();
    /**
     * End of the window being filled. It starts 300 seconds after calendar and moves forward by
     * one window each time a window is written or skipped.
     */
    private Calendar calendarNextTw = new GregorianCalendar();
    /**
     * Turns true once the simulated clock reaches the current wall-clock window and never turns
     * back. It only changes the wait between generate calls.
     */
    private boolean realtime = false;

    /**
     * Windows to replay, used only for the progress bar. For example, demo.hours=24 gives 86400 /
     * 300 = 288.
     */
    private int totalHistoricalWindows;
    private int historicalWindowsWritten;

    /**
     * Outcome of one simulated request. pulse picks it, and it decides which success, failure or
     * exception counters are bumped.
     */
    private enum VirtualRequestState {
        Success,
        Fail,
        Exception
    };

    /**
     * Maps a placeholder key to the values it may be replaced with. setup rebuilds it, and pulse
     * keeps overwriting DATE, HOST and HOSTNAME before each message is built.
     */
    private static Map<String, String[]> replacements = new HashMap<String, String[]>();
    /**
     * Collects metric groups for one window. addMetric and VirtualClient.clientKey fill it, and
     * generate clears it after every window, whether that window was written or skipped.
     */
    private static MetricsCache metricsCache = new MetricsCache();
    /**
     * Metric type caches fetched in setup and passed to every writeMetrics call.
     */
    private static DatabaseMetricTypesCache typeCaches;
    private static MetricsDatabaseManager dbMgr;
    /**
     * Group type mapped to its prototype metrics. addMetric searches it by name to learn which
     * metric class to instantiate.
     */
    private static Map<String, Set<Metric>> metricGroupTypeToMetricsMap;
    /**
     * Rolls 5-minute windows up into 1-hour windows. It is used only on hour boundaries.
     */
    private static MetricsTimeWindowAggregator aggregator;

    /**
     * Percent chances from 0 to 100, checked through testProbability. The setters overwrite these
     * statics for every instance. CHANCE_A_SERVICE_IS_ACTIVE is read when each VirtualService is
     * built, so it must be set before setup runs.
     */
    private static int CHANCE_A_SERVICE_IS_ACTIVE = 20;
    private static int CHANCE_A_SERVICE_DOES_NOT_SUCCEED = 5;
    private static int CHANCE_A_SERVICE_ALERTS = 5;
    private static int CHANCE_A_SERVICE_ALERT_IS_SLA = 10;
    private static int CHANCE_A_SERVICE_AUDITS_A_MESSAGE = 10;

    /**
     * Name lists stay null until their setter gets a non-empty string. generate skips null arrays.
     * organization_names must be set when demo.apiMgr is true, because setup indexes it directly.
     * Every template uses ${FUNCTION}, so message_functions must be set as well.
     */
    private static String [] organization_names = null;
    private static String [] message_functions = null;
    private static String [] service_names = null;
    private static String [] service_prefix = null;
    private static String [] service_root = null;
    private static String [] service_suffix = null;

    /**
     * Texts for non-SLA alerts, chosen uniformly at random.
     */
    private static final String [] alert_messages = {
        "Authentication service down",
        "Too many failed login attempts",
        "Repeat nonce",
        "Replay attack",
        "Remote server is down: Timeout"
    };

    /**
     * Index 0 raises an SLA alert and index 1 clears it. pulse alternates between them through
     * slaAlerted and substitutes ${sla.name} and ${sla.time}.
     */
    private static final Selector<?> [] alert_sla_messages = {
            new Selector("Raising a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Percentage: 12%. Time: ${sla.time}.", String.class),
            new Selector("Clearing a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Current Percentage: 2%. Clearance Time: ${sla.time}.", String.class)
    };

    /**
     * Audit rows for level 1 (info) log entries. Each row gives category, filter type, filter name
     * and log text, read by position in logMessage.
     */
    private static final String [] [] filter_audit_messages = {
        // filter category,  filter type,    filter name, filter message
        { "content-filtering", "LogMessagePayload", "Log Message Payload",  "The filter 'Log Message Payload' logged the message payload" },
        { "authentication", "HttpBasicFilter", "HTTP Basic",  "HTTP basic authentication succeeded" },
        { "authentication", "HttpDigestFilter", "HTTP Basic",  "HTTP digest authentication succeeded" },
        { "security", "DecryptFilter", "Decrypt Message",  "Successfully decrypted message" },
        { "security", "VerifySignatureFilter", "Verify Signature",  "Successfully verifyied signature" },
        { "authorization", "AuthorizationFilter", "Authorization Filter",  "Successfully authorized user" },
        { "content-filtering", "IPAddressFilter", "IP Address Filter",  "Successfully authorized IP address" },
        { "content-filtering", "JSONAttributeFilter", "JSON Attribute Filter",  "Successfully parseed JSON request" },
        { "authorization", "AuthorizationFilter", "Authorization Filter",  "Successfully authorized IP address" },
        { "content-filtering", "VirusFilter", "Virus Filter",  "No virus found in message" },
        // SSL (2-Way TLS) filter is used
        { "security", "SSLFilter", "SSL Filter", "SSL authentication passed" },
        // X.509 Authentication Filter
        { "security", "X509Filter", "X509 Filter", "X.509 Authorization passed" },
        { "security", "CRLFilter", "CRL Filter", "X.509 Certificate not revoked" },
        // Digital Signature (KeyInfo) Extra Filter is used
        { "security", "XMLIntegrityFilter", "XML Integrity Filter", "Signature verification passed" },
        // Web Service Authentication Filter is used
        { "authentication", "WebServiceAuthFilter", "Web Service Authentication Filter", "Authenticated using the WS Username token" }
    };

    /**
     * Audit rows for level 2 (error) log entries, in the same four-column layout as
     * filter_audit_messages.
     */
    private static final String [] [] filter_audit_error_messages = {
 
            // filter category,  filter type,    filter name, filter message
            { "authentication", "HttpBasicFilter", "HTTP Basic", "HTTP basic authentication failed" },
            { "authentication", "HttpDigestFilter", "HTTP Basic", "HTTP digest authentication failed" },
            { "security", "DecryptFilter", "Decrypt Message", "Failed to decrypt message" },
            { "security", "VerifySignatureFilter", "Verify Signature", "Failed to verify signature" },
            { "authorization", "AuthorizationFilter", "Authorization Filter", "Failed to authorize user" },
            { "content-filtering", "IPAddressFilter", "IP Address Filter", "IP-address filtering passed" },
            { "content-filtering", "JSONAttributeFilter", "JSON Attribute Filter", "Failed to parse JSON request" },
            { "security", "ReplayFilter", "Replay Filter", "Message failed; replay" },
            { "content-filtering", "VirusFilter", "Virus Filter",  "Message contains macro, scanner will stop" },
            // SSL (2-Way TLS) filter is used
            { "security", "SSLFilter", "SSL Filter", "SSL authentication failed" },
            // X.509 Authentication Filter
            { "security", "X509Filter", "X509 Filter", "X.509 Authorization failed" },
            { "security", "CRLFilter", "CRL Filter", "X.509 Certificate revoked" },
            // Digital Signature (KeyInfo) Extra Filter is used
            { "security", "XMLIntegrityFilter", "XML Integrity Filter", "Signature verification failed" },
            // Web Service Authentication Filter is used
            { "authentication", "WebServiceAuthFilter", "Web Service Authentication Filter", "Failed to authenticate using the WS Username token" }
    };

    /**
     * Client names are built as letter + letter + surname, for example "j" + "k" + "smith" gives
     * "jksmith".
     */
    private static final String [] alphabet = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
    private static final String [] surnames = { "smith", "walsh", "walker", "moore", "lynch", "schmidt", "meyer", "weber", "becker", "hoffman", "schulz", "salo", "laine", "lane", "niemi",
        "markel", "joel", "simon", "olsen", "lee", "eder", "auer", "wolf", "hofer", "lang", "reiter", "reed", "thomas", "morel", "mitchel", "gallo", "mcfee", "rizzo", "rossi", "russo", "oakley",
        "jackson", "martin", "brown", "roy", "wilson", "clark", "johnson", "white", "cote", "taylor", "campbell", "cooper", "jones", "lambert", "hernandez", "garcia", "lopez", "florez", "alvarez",
        "cruz", "santo", "williams", "harris", "robinson", "baker", "adams", "carter", "regan", "reagan", "hill", "torres", "parker", "collins", "steward", "evans", "king", "lewis", "ross", "perry",
        "butler", "fisher", "fletcher", "foster", "myers", "barnes", "long", "ortiz", "cook", "edwards", "peterson", "nelson"
    };
    /**
     * First part of each generated method name, followed by pieces from the service prefix, root
     * and suffix lists.
     */
    private static final String [] method_prefix = { "Get", "Set", "Update", "Delete" };

    /**
     * Candidate values for the ${QUERY} placeholder. The arrays below feed ${SOAPVERSION}, ${ID},
     * ${CATEGORY}, ${LANG} and ${USERAGENT} in the same way.
     */
    private static final String [] message_query = {
        "s=xxx&x=100,y=100",
        "p=1&q=0&id=1234", 
        "article=181023",
        "loc=1&page=3",
        "loc=2&page=4",
        "scale=1",
        "s=text",
        "t=txt",
        "t=xml",
        "t=json",
        "t=pdf",
        "t=jpg"
    };

    private static final String [] message_soap_versions = { "11", "12" };
    private static final String [] message_random_ids = { "1183", "2138", "732", "22", "1996", "2011", "A12ZX", "38713", "972345", "951213", "61821", "3113", "13432", "233", "134", "913AER", "9132-1234", "3112-123134", "1", "2", "3", "44", "98" };
    private static final String [] message_categories = { "Sales", "Marketing", "Audit", "Finance", "Users", "Domains", "Groups", "Accounts", "Payrole", "Development" };
    private static final String [] message_language = { "en-gb", "en-us", "en-ie", "fr", "de", "es", "ja", "zh" };
    private static final String [] message_user_agents = {
        "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0) Gecko/20100101 Firefox/8.0",
        "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.121 Safari/535.2",
        "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)",
        "Traffic-Generator/1.0" };
    
    /**
     * Built in setup and used only from the generating thread.
     */
    private VirtualGateway gateway;

    /**
     * Asks the metrics DAO whether a window starting at this timestamp already exists. Callers
     * pass type 1 for 5-minute windows and type 2 for hourly ones. Any failure becomes a
     * RuntimeException, which leaves generate and is logged by run's loop, and the loop then
     * continues.
     */
    private static boolean timeWindowExists(long startTimestamp, int timeWindowTypeID)  {
        try {
            return dbMgr.getMetricsDataDAO().timeWindowExists(startTimestamp, timeWindowTypeID);
        } catch (Exception e) {
            throw new RuntimeException("Error checking if time window exists in database", e);
        }
    }

    /**
     * Creates a fresh metric of the same class as the named prototype for this group type, using
     * its one-String constructor. It sets or adds the value according to the metric kind, then
     * stores it in the cache group for the key. The "Unknown metric" exception is thrown inside
     * the try, so it is caught and rewrapped as "Failed to initialize metric" with the first
     * exception as cause.
     */
    private static void addMetric(MetricGroupKey groupKey, String metricName, int value) {
        // A new instance is needed for each group, so you can't just clone. When a new group is populated in
        // the cache, the same cached metric should not be used, otherwise values will be over-written.
        Metric metric = null;
        try {
            for (Metric m : metricGroupTypeToMetricsMap.get(groupKey.type)) {
                if (m.getName().equals(metricName)) {
                    metric = m.getClass().getConstructor(String.class).newInstance(metricName);
                    break;
                }
            }
            if (metric == null) {
                throw new RuntimeException("Unknown metric: groupName=" + groupKey.name +
                                           ", groupType=" + groupKey.type +
                                           ", metricName=" + metricName);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize metric: groupName=" + groupKey.name +
                                       ", groupType=" + groupKey.type +
                                       ", metricName=" + metricName, e);
        }
        // Gauge-like kinds take the value as it is, counters add it, and active metrics ignore it.
        // Any other class stops the write with an exception.
        if (metric instanceof AverageMetric ||
            metric instanceof MaxMetric ||
            metric instanceof MinMetric ||
            metric instanceof WatermarkMetric) {
            metric.setValue(value);
        } else if (metric instanceof CounterMetric) {
            metric.increment(value);
        } else if (metric instanceof ActiveMetric) {
            // nothing to do
        } else {
            throw new RuntimeException("Unknown metric class: " + metric.getClass());
        }

        if (Trace.isDebugEnabled()) {
            Trace.debug("metric{" +
                "groupName:" + groupKey.name + ", " +
                "groupType:" + groupKey.type + ", " +
                "metricName:" + metricName + ", " +
                "metricType=" + metric.getClass().getSimpleName() + ", " +
                "value:" + value +
                "}");
        }
        // The metric goes into the group held by the shared cache, which generate clears after
        // each window.
        MetricGroup group = metricsCache.get(groupKey);
        group.putMetric(metricName, metric);
    }

    /**
     * Counts are read only in setup, so these setters must be called before the thread starts.
     */
    public void setNumServices(int num) { numServices = num; }
    public void setNumClientsPerService(int num) { numClientsPerService = num; }
    public void setNumMethodsPerService(int num) { numMethodsPerService = num; }
    /**
     * Splits on a single space or comma. Input "a, b" yields "a", "", "b": the empty piece stays
     * in the array. An empty string leaves the previous array in place.
     */
    public void setOrganizationNames(String names) { if (names.length() > 0) { organization_names = names.split("[ ,]"); } }
    public void setFunctionNames(String names) { if (names.length() > 0) { message_functions = names.split("[ ,]"); } }
    public void setServiceNames(String names) { if (names.length() > 0) { service_names = names.split("[ ,]"); } }
    public void setServicePrefixNames(String names) { if (names.length() > 0) { service_prefix = names.split("[ ,]"); } }
    public void setServiceRootNames(String names) { if (names.length() > 0) { service_root = names.split("[ ,]"); } }
    public void setServiceSuffixNames(String names) { if (names.length() > 0) { service_suffix = names.split("[ ,]"); } }
    /**
     * Chance setters take a percentage. 0 disables the event, and 100 or more makes it certain.
     */
    public void setChanceServiceIsActive(int chance) { CHANCE_A_SERVICE_IS_ACTIVE = chance; }
    public void setChanceServiceDoesNotSucceed(int chance) { CHANCE_A_SERVICE_DOES_NOT_SUCCEED = chance; }
    public void setChanceServiceAlerts(int chance) { CHANCE_A_SERVICE_ALERTS = chance; }
    public void setChanceServiceAlertIsSLA(int chance) { CHANCE_A_SERVICE_ALERT_IS_SLA = chance; }
    public void setChanceServiceAudits(int chance) { CHANCE_A_SERVICE_AUDITS_A_MESSAGE = chance; }

    /**
     * Builds each name by concatenating one random element from each non-null array. An empty
     * result, or one that still repeats a listed name after 100 picks, is not added but still uses
     * up one of count. Returns the last name built, or null when count <= 0.
     */
    private static String generate(int count, List<String> names, String [ ] ... arrays) {
        String name = null;
        while (count > 0) {
            int tries = 0;
            // Rebuilds a name from random parts while it collides with a name already in the list,
            // bounded by the tries counter.
            do {
                name = "";
                for (String [] array : arrays) {
                    if (array != null) {
                        name += array[rand.nextInt(array.length)];
                    }
                }
            } while (names.contains(name) && ++tries < 100);
            count--;
            if (name.length() > 0 && !names.contains(name)) {
                names.add(name);
            }
        }
        return name;
    }

    private void setup()
    {
        try {
            // Any failure while getting the database manager, caches or aggregator rethrows. run
            // does not catch it, so the thread ends before generating anything.
            dbMgr = MetricsGenerator.getMetricsDatabaseManager();

            //  Caches to reduce DB calls.
            typeCaches = dbMgr.getMetricTypeCaches(1);

            metricGroupTypeToMetricsMap =  MetricsGenerator.getMetricGroupTypeToMetricsMap();

            // Aggregates 5-minute windows into 1-hour windows.
            aggregator = new MetricsTimeWindowAggregator(TimeWindow.TimeWindowUnitType.Minute, 5, TimeWindow.TimeWindowUnitType.Hour, 1);
        } catch (Exception e) {
            Trace.error("Traffic generation setup failed - exiting");
            throw new RuntimeException(e);
        }

        String demoApiMgr = System.getProperty("demo.apiMgr");
        try {
            // parseBoolean does not throw. A missing value, or anything other than "true" in any
            // case, gives false.
            generateDataForApiManager = Boolean.parseBoolean(demoApiMgr);
        } catch (Exception e) {
            Trace.error("Invalid value for demo.apiMgr: " + demoApiMgr);
        }

        // Set Calendar to last metrics timewindow
        long millis = calendar.getTimeInMillis();
        // Floors to a 5-minute boundary, for example 10:07:42 becomes 10:05:00.
        millis = millis - (millis % (1000L * TW_INTERVAL_SECS));
        calendar.setTimeInMillis(millis);

        int hours = 0;
        // A value of only digits is a number of hours to go back. Anything else is parsed as a
        // date expression whose start becomes the clock, used without the 5-minute flooring, and
        // hours stays 0. A missing property makes matches throw on null, which is logged, and
        // generation starts at the current window.
        String demoHours = System.getProperty("demo.hours");
        try {
            if (demoHours.matches("^[0-9]+$")) {
                hours = Integer.parseInt(demoHours);
            } else {
                TimeSpan span = new TimeSpan(new WebDate(demoHours), new WebDate("now"));
                calendar = span.getStartCalendar();
            }
        } catch (Exception ex) {
            Trace.error("Invalid date expression: " + demoHours);
        }
        // With hours 0 this changes nothing. With 24, the clock moves back one day.
        calendar.add(Calendar.HOUR, -1 * hours);

        // The first window ends one interval after the starting clock, for example start 10:05:00
        // gives a window end of 10:10:00.
        calendarNextTw.setTime(calendar.getTime());
        calendarNextTw.add(Calendar.SECOND, TW_INTERVAL_SECS);

        totalHistoricalWindows = (hours * 60 * 60) / TW_INTERVAL_SECS;
        historicalWindowsWritten = 0;

        // DATE here holds the setup time and is refreshed on every pulse. HOST and HOSTNAME are
        // added later in pulse, once a target host is picked.
        replacements = new HashMap<String, String[]>();
        replacements.put("USERAGENT", message_user_agents);
        replacements.put("FUNCTION", message_functions);
        replacements.put("SOAPVERSION", message_soap_versions);
        replacements.put("QUERY", message_query);
        replacements.put("ID", message_random_ids);
        replacements.put("LANG", message_language);
        replacements.put("USERNAME", surnames);
        replacements.put("CATEGORY", message_categories);
        replacements.put("DATE", new String [ ] { new Date().toString() });

        gateway = new VirtualGateway();
        List<String> serviceNames = new ArrayList<String>();

        // Configured service names come first, capped at numServices. Generated names then fill
        // the remaining slots.
        if (service_names != null) {
            for (String name: service_names) {
                serviceNames.add(name);
                if (serviceNames.size() >= numServices) { break; }
            }
        }

        int numToGenerate = numServices - serviceNames.size();
        if (numToGenerate > 0) {
            generate(numToGenerate, serviceNames, service_prefix, service_root, service_suffix);
        }

        for (String serviceName : serviceNames) {
            gateway.addService(serviceName);

            String host = "http://www." + serviceName.replaceAll("[^\\w+]", "").toLowerCase() + ".com";
            gateway.addRemoteHost(serviceName, host);

            List<String> clientNames = new ArrayList<String>();
            List<String> clientOrgNames = new ArrayList<String>();
            List<String> clientDisplayNames = new ArrayList<String>();

            // For API manager data, each client gets a random UUID, a random organisation and a
            // display name such as "Org: smithApp".
            if (generateDataForApiManager) {
                for (int i=0; i<numClientsPerService; i++) {
                    // The client name is a randomly generated UUID
                    clientNames.add(UUID.randomUUID().toString());

                    // For now, pick a random organization name
                    String org = organization_names[rand.nextInt(organization_names.length)];
                    clientOrgNames.add(org);

                    // For the app name, append Surname + App to the organization name
                    clientDisplayNames.add(org + ": " + surnames[rand.nextInt(surnames.length)] + "App");
                }
            } else {
                // Otherwise client names come from generate, and every client has organisation
                // "None" and no display name.
                generate(numClientsPerService, clientNames, alphabet, alphabet, surnames);
                for (int i=0; i<numClientsPerService; i++) {
                    clientOrgNames.add("None");
                    clientDisplayNames.add(null);
                }
            }

            List<String> methods = new ArrayList<String>();
            // Method names join a verb prefix with whichever service name lists are set. Null
            // lists add nothing.
            generate(numMethodsPerService, methods, method_prefix, service_prefix, service_root, service_suffix);

            // Every client is paired with every method of the service. For example, 3 clients and
            // 4 methods give 12 method-client pairs.
            for (int i=0; i<numClientsPerService; i++) {
                for (String method : methods) {
                    gateway.addMethodClient(serviceName, method, clientNames.get(i), clientOrgNames.get(i), clientDisplayNames.get(i));
                }
            }
        }
    }

    /**
     * Holds the monitor so that notify can wake a thread waiting in run. That thread then sees
     * done and leaves its loop.
     */
    public void shutdown() {
        synchronized (this) {
            done = true;
            notify();
        }
    }

    /**
     * Logs the configured services, then loops. Exceptions from generate are logged and the loop
     * goes on. setup failures are not caught here.
     */
    public void run() {
        setup();

        for (String serviceName : gateway.services.keySet()) {
            Trace.info("Configured service for generation: " + serviceName);
        }

        while (!done) {
            try {
                generate();
            }
            catch (Exception ex)
            {
                Trace.error("Failed to generate metrics. The error was: " + ex.getMessage());
                Trace.error(ex);
            }

            synchronized (this) {
                // Timed wait between steps. Catching up waits 50 ms and real time waits 1000 ms.
                // shutdown's notify ends the wait early.
                try { wait(realtime ? REALTIME_THREAD_SLEEP : THREAD_SLEEP); }
                catch (InterruptedException ex) { }
            }
        }
    }

    /**
     * Each call pulses the gateway up to the current window end, then writes that window once it
     * is not in the future. In real time this gives one pulse per wall-clock window. Trace: clock
     * 10:05, window end 10:10 and current window 10:05 gives a pulse and moves the clock to 10:10.
     * The window is written only when the current window reaches 10:10.
     */
    protected void generate() {
        // Start of the current wall-clock window. Data is never generated beyond it.
        Date rtTimeWindow = currentTimeWindowStart();

        // The switch happens once the simulated clock reaches the current window start. It only
        // lengthens the wait in run.
        if (!realtime && calendar.getTime().compareTo(rtTimeWindow) >= 0) {
            Trace.info("*** Generating real-time data now: " + rtTimeWindow);
            realtime = true;
        }

        Date next = calendarNextTw.getTime();

        // Steps the clock 300 seconds at a time until it reaches the window end. Normally that is
        // one step, because the end is one interval ahead.
        while (calendar.getTime().compareTo(next) < 0) {
            // ts, rt and nt are in seconds. rt is how far the clock lags the current window and nt
            // how far it is from the window end. Both are used for logging, and rt also gates
            // pulsing.
            long ts = calendar.getTime().getTime() / 1000;
            long rt = (rtTimeWindow.getTime() / 1000) - ts;
            long nt = (next.getTime() / 1000) - ts;

            // Pulses only when the clock is not past the current window and the window ending at
            // next is not stored yet. The clock advances either way.
            if (rt >= 0 && !timeWindowExists(next.getTime(), 1)) {
                Trace.info("Timewindow: " + calendar.getTime() + ": generating data; next timewindow in: " + nt + "s; realtime in: " + rt + "s");
                gateway.pulse(calendar);
            }

            calendar.add(Calendar.SECOND, TW_INTERVAL_SECS);
        }

        // Writes only when the window end is not in the future and the clock has caught up to it.
        if (next.compareTo(rtTimeWindow) <= 0 && calendar.getTime().compareTo(next) >= 0) {

            // Returns -1 when the window already exists. Otherwise it returns how many metrics
            // were pushed into the cache.
            int numMetricsWritten = gateway.writeTimeWindow(calendarNextTw.getTime());

            if (numMetricsWritten >= 0) {
                try {
                    // Now update the database with the aggregated metrics
                    EventWindow eventWindow = new EventWindow(calendarNextTw.getTime(), "TestDomainId-1234", "www.gateway-host.example", "group-2", "Group1", "instance-1", "APIGateway1");
                    dbMgr.initializeForEventLog(eventWindow);
                    dbMgr.writeMetrics(eventWindow, metricsCache, typeCaches, new MetricsDatabaseStats());
                    Trace.info("Timewindow: " + calendarNextTw.getTime() + ": " + numMetricsWritten + " metrics written to database; realtime in: " + ((rtTimeWindow.getTime() - calendarNextTw.getTime().getTime()) / 1000) + "s");
                } catch (Exception e) {
                    throw new RuntimeException("Failed to write 5-minute metrics to database", e);
                }
            } else {
                Trace.info("Skipping generation of 5-minute timewindow - already exists: " + calendarNextTw.getTime());
            }
 
            // Cleared whether the window was written or skipped, so the next window starts from an
            // empty cache.
            metricsCache.clear();

            // The progress bar is logged only while historical windows remain, for example 144 of
            // 288 logs 50%.
            if (historicalWindowsWritten < totalHistoricalWindows) {
                Trace.info(progressBar(++historicalWindowsWritten, totalHistoricalWindows));
            }
            
            // Run the aggregator, if we have 5-min data, create 1-hr aggregates, etc
            if (calendarNextTw.get(Calendar.MINUTE) == 0 && calendarNextTw.get(Calendar.SECOND) == 0) {
                // For aggregation, we require a timestamp in the hour being rolled up, not the one after it
                Date fiveMinutesAgo = new Date(calendarNextTw.getTimeInMillis() - (5 * 60 * 1000));
                // At a window end of 11:00:00, fiveMinutesAgo is 10:55 and oneHourAgo is 10:00,
                // which is the hour being rolled up.
                Date oneHourAgo = new Date(calendarNextTw.getTimeInMillis() - (60 * 60 * 1000));

                try {
                    // Now update the database with the aggregated metrics
                    EventWindow eventWindow = new EventWindow(fiveMinutesAgo, "TestDomainId-1234", "www.gateway-host.example", "group-2", "Group1", "instance-1", "APIGateway1");
                    dbMgr.initializeForEventLog(eventWindow);

                    // N.B. this is the timestamp of the hour itself, minutes and seconds must be zero
                    if (timeWindowExists(oneHourAgo.getTime(), 2)) {
                        Trace.info("Skipping 1h aggregation - timewindow already exists");
                    } else if (aggregator.endEventToDbAggregation(eventWindow, new InProgressTimeWindows(), dbMgr)) {
                        Trace.info("Aggregating 1h - success");
                    } else {
                        Trace.error("*** Aggregating 1h - FAILED!");
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Failed to write 1-hour metrics to database", e);
                }
            }

            // Moves to the next window end whether this window was written or skipped, so skipped
            // windows are not retried.
            calendarNextTw.add(Calendar.SECOND, TW_INTERVAL_SECS);
        }
    }

    /**
     * Floors the wall clock to a 300000 ms boundary, for example 10:13:20 becomes 10:10:00.
     */
    private Date currentTimeWindowStart() {
        Date d = new Date();
        long millis = d.getTime();
        millis -= (millis % (1000L * TW_INTERVAL_SECS));
        d.setTime(millis);
        return d;
    }

    /**
     * Draws 50 segments, each worth 2%. For 144 of 288, percentComplete is 50, so segments i=0..48
     * print '=' (25 of them) and the other 25 print '-', followed by " 50%". Zero total windows
     * shows "[] 100%", and an overrun count is capped at the total.
     */
    private String progressBar(int windowsWritten, int totalWindows) {

        if (totalWindows <= 0) {
            return "[] 100%";
        }

        if (totalWindows < windowsWritten) {
            windowsWritten = totalWindows;
        }

        // 50 segments, each marking 2%
        int percentComplete = (int) Math.floor( (windowsWritten * 100.0) / totalWindows);
        StringBuilder sb = new StringBuilder("[");
        for (int i=0; i<100; i+=2) {
            if (i<percentComplete) {
                sb.append("=");
            } else {
                sb.append("-");
            }
        }
        sb.append("] ").append(percentComplete).append("%");
        
        return sb.toString(); 
    }

    /**
     * Running total, count, minimum and maximum for one metric in the current window. A value of
     * -1 means no sample yet.
     */
    private static class MinMaxAvgValue
    {
        public int count = 0;
        public int total = 0;
        public int min = -1;
        public int max = -1;

        public void clear()
        {
            this.total = 0;
            this.count = 0;
            this.max = -1;
            this.min = -1;
        }
    }

    /**
     * Holds name-to-int metric values for one group key during one window. writeTimeWindow pushes
     * them into the shared cache through addMetric, and nextTimewindow empties them for the next
     * window.
     */
    private static abstract class VirtualEntity
    {
        public VirtualEntity(MetricGroupKey groupKey)
        {
            this.groupKey = groupKey;
        }

        /**
         * Returns how many metrics were pushed. The gateway sums these counts for its log line.
         */
        public int writeTimeWindow()
        {
            for (Entry<String, Integer> metric : metrics.entrySet()) {
                addMetric(groupKey, metric.getKey(), metric.getValue());
            }
            return metrics.size();
        }

        public void setMetricValue(String metric, int value)
        {
            // Make sure we only set system metrics on VirtualSystemOverview
            if (metric.equals("systemMemoryUsed") && !groupKey.name.equals("System overview")) {
                Trace.error("Wha?");
            }

            // Overwrites any earlier value of the metric in this window.
            metrics.put(metric, value);
        }

        /**
         * Keeps running statistics and publishes them as metric + "Min", "Max" and "Avg" with an
         * integer average. A zero value creates the entry but is otherwise ignored. Example:
         * samples 300, 500, 0 and 250 give min 250, max 500 and avg 1050 / 3 = 350.
         */
        public void setMinMaxAvgValueMetricValue(String metric, int value)
        {
            MinMaxAvgValue minMaxAvgValue = null;

            if (!metricsMinMaxAvg.containsKey(metric)) {
                metricsMinMaxAvg.put(metric, new MinMaxAvgValue());
            }

            if (value == 0) {
                return;
            }

            minMaxAvgValue = metricsMinMaxAvg.get(metric);

            minMaxAvgValue.total += value;
            minMaxAvgValue.count++;
            minMaxAvgValue.min = (minMaxAvgValue.min == -1) ? value : Math.min(minMaxAvgValue.min, value);
            minMaxAvgValue.max = (minMaxAvgValue.max == -1) ? value : Math.max(minMaxAvgValue.max, value);

            setMetricValue(metric + "Min", minMaxAvgValue.min);
            setMetricValue(metric + "Max", minMaxAvgValue.max);
            setMetricValue(metric + "Avg", minMaxAvgValue.total / minMaxAvgValue.count);
        }

        /**
         * Adds to the current value, or starts from value when the metric is absent. For example,
         * two calls with 1 leave 2.
         */
        public void incrementMetricValue(String metric, int value)
        {
            if (metrics.containsKey(metric)) {
                metrics.put(metric, value + metrics.get(metric));
            } else {
                metrics.put(metric, value);
            }
        }

        /**
         * Drops all values and resets the running statistics in place, so the metric names stay
         * registered.
         */
        public void nextTimewindow()
        {
            metrics.clear();

            for (Entry<String, MinMaxAvgValue> pair : metricsMinMaxAvg.entrySet()) {
                // Re-use the pair object to store min / max / avg values
                pair.getValue().clear();
            }
        }

        private Map<String, Integer> metrics = new HashMap<String, Integer>();
        private Map<String, MinMaxAvgValue> metricsMinMaxAvg = new HashMap<String, MinMaxAvgValue>();
        protected MetricGroupKey groupKey;
    };

    /**
     * A single instance per gateway. It records the active flag, readings from SystemMonitor, and
     * success, failure, exception and SLA breach counts across all services.
     */
    private static class VirtualSystemOverview extends VirtualEntity
    {
        private final SystemMonitor systemMonitor = new SystemMonitor();

        /**
         * Time of the last SystemMonitor read. Null forces a read on the first pulse.
         */
        private Date lastTime = null;

        private int cpuUsed = 0;
        private int systemCpu = 0;
        private int memoryUsed = 0;
        private int systemMemoryUsed =0;
        private int diskUsedPercent = 0;
        private int systemMemoryTotal = 0;
        private int systemMemoryUsedPercent = 0;

        public VirtualSystemOverview() { super(new MetricGroupKey("SystemOverview", "System overview")); }

        /**
         * Called once per pulse. The monitor is read only when more than 1000 ms have passed since
         * the last read, and otherwise earlier readings are reused. A SigarException skips the
         * rest of this call, but "active" has already been set.
         */
        public void incrementActive()
        {
            setMetricValue("active", 1);

            // Only refresh these metrics once per second
            try {
                Date now = new Date();
                if ( (lastTime == null) || (now.getTime() - lastTime.getTime()) > 1000 ) {
                    cpuUsed = systemMonitor.getCpuUsedPercent();
                    systemCpu = systemMonitor.getSystemCpuUsedPercent();

                    // Integers get too big for system stats
                    systemMemoryUsed = (int) systemMonitor.getSystemMemoryUsedKB();
                    systemMemoryTotal = (int) systemMonitor.getSystemMemoryTotal();
                    systemMemoryUsedPercent = (int) systemMonitor.getSystemMemoryUsedPercent();
                    memoryUsed = (int) systemMonitor.getMemoryUsedKB();

                    diskUsedPercent = systemMonitor.getFileSystemUsedPercent();

                    lastTime = now;
                }

                // CPU use goes through the min/max/avg helper, so a zero reading does not count as
                // a sample.
                setMinMaxAvgValueMetricValue("cpuUsed", cpuUsed);
                setMetricValue("systemCpuAvg", systemCpu);

                setMetricValue("memoryUsedAvg", memoryUsed);
                setMetricValue("systemMemoryUsed", systemMemoryUsed);
                setMetricValue("systemMemoryTotal", systemMemoryTotal);
                setMetricValue("systemMemoryUsed", systemMemoryUsedPercent);

                setMetricValue("diskUsedPercent", diskUsedPercent);
            } catch (SigarException ex) {}
        }

        /**
         * Counters bumped from VirtualService.incrementNumMessages for every request, whichever
         * service handled it.
         */
        public void incrementSuccesses() { incrementMetricValue("successes", 1); }
        public void incrementFailures() { incrementMetricValue("failures", 1); }
        public void incrementExceptions() { incrementMetricValue("exceptions", 1); }
        public void incrementNumSLABreaches() { incrementMetricValue("numSLABreaches", 1); }
    }

    /**
     * Its key is a Client group under an Organization parent group. It is used only to build
     * method-client keys.
     */
    private static class VirtualClient extends VirtualEntity
    {
        public VirtualClient(String name, String orgName, String displayName) {
            super(clientKey(name, orgName, displayName));
        }

        /**
         * Static because it runs inside the super(...) call, before the instance exists. It also
         * calls metricsCache.get on the new key before returning it.
         */
        private static MetricGroupKey clientKey(String name, String orgName, String displayName) {
            MetricGroupKey groupKey = new MetricGroupKey("Client", name, displayName, new MetricGroupKey("Organization", orgName));
            metricsCache.get(groupKey);
            return groupKey;
        }
    }

    /**
     * One instance per distinct host:port, shared by every service that maps to that host. It
     * counts transactions and bytes and tracks response time statistics in respTime, where 0 means
     * "no sample yet" for the minimum.
     */
    private static class VirtualTargetServer extends VirtualEntity
    {
        private Map<String, Integer> respTime = new HashMap<String, Integer>();

        public VirtualTargetServer(String name) {
            super(new MetricGroupKey("TargetServer", name));
            respTime.put("respTimeCount", 0);
            respTime.put("respTimeTotal", 0);
            respTime.put("respTimeMin", 0);
            respTime.put("respTimeMax", 0);
        }

        /**
         * Example: responses of 400, 250 and 600 give min 250, max 600 and avg 1250 / 3 = 416.
         */
        public void incrementNumMessages(VirtualRequestState state, int respTime, int respCode, int volumeBytesIn, int volumeBytesOut)
        {
            incrementMetricValue("numTransactions", 1);
            incrementMetricValue("volumeBytesIn", volumeBytesIn);
            incrementMetricValue("volumeBytesOut", volumeBytesOut);

            int respTimeCount = this.respTime.get("respTimeCount");
            int respTimeTotal = this.respTime.get("respTimeTotal");
            int respTimeMin = this.respTime.get("respTimeMin");
            int respTimeMax = this.respTime.get("respTimeMax");

            respTimeTotal += respTime;
            respTimeCount++;
            respTimeMin = (respTimeMin == 0) ? respTime : Math.min(respTimeMin, respTime);
            respTimeMax = Math.max(respTimeMax, respTime);

            this.respTime.put("respTimeCount", respTimeCount);
            this.respTime.put("respTimeTotal", respTimeTotal);
            this.respTime.put("respTimeMin", respTimeMin);
            this.respTime.put("respTimeMax", respTimeMax);

            setMetricValue("respTimeMin", respTimeMin);
            setMetricValue("respTimeMax", respTimeMax);
            setMetricValue("respTimeAvg", respTimeTotal / respTimeCount);

        }

        /**
         * The base class clears published values, and the running statistics are zeroed here.
         */
        public void nextTimewindow() {
            super.nextTimewindow();

            this.respTime.put("respTimeTotal", 0);
            this.respTime.put("respTimeCount", 0);
            this.respTime.put("respTimeMin", 0);
            this.respTime.put("respTimeMax", 0);
        }
    }

    /**
     * One per service name. The protocol is picked at random when the service is built.
     * responseTimeMean falls in 200..1199 ms, and chanceServiceIsActive is drawn around the
     * configured chance with a standard deviation of 6, so a chance of 20 mostly gives 14 to 26.
     */
    private static class VirtualService extends VirtualEntity
    {
        public MessageGenerator.Protocol proto;

        private VirtualGateway gw;
        private List<VirtualMethodClient> methodClients = new ArrayList<VirtualMethodClient>();
        private List<VirtualTargetServer> vhosts = new ArrayList<VirtualTargetServer>();

        private int responseTimeMean = rand.nextInt(1000) + 200;
        private int chanceServiceIsActive = (int)nextGaussian((double)CHANCE_A_SERVICE_IS_ACTIVE, 6);
        private double responseTimeStdDev = 30;

        public VirtualService(VirtualGateway gw, String name) {
            super(new MetricGroupKey("Service", name));
            this.gw = gw;

            this.proto = MessageGenerator.Protocol.values()[rand.nextInt(MessageGenerator.Protocol.values().length)];
        }

        public void addVirtualHost(VirtualTargetServer vhost) {
            vhosts.add(vhost);
        }

        /**
         * Each call creates a new method and client entity even for repeated names. Only their
         * keys are kept, inside the new method-client pair.
         */
        public void addMethodClient(String method, String clientName, String clientOrgName, String clientDisplayName) {
            VirtualMethod vMethod = new VirtualMethod(method, this);
            VirtualClient vClient = new VirtualClient(clientName, clientOrgName, clientDisplayName);
            methodClients.add(new VirtualMethodClient(vMethod, vClient));
        }

        /**
         * Picks a host uniformly at random. It returns null when none was attached, for example
         * when the service URL was malformed or pointed at localhost.
         */
        public VirtualTargetServer getNextVirtualRemoteHost()
        {
            if (vhosts.size() > 0) {
                int index = rand.nextInt(vhosts.size());
                return vhosts.get(index);
            }
            return null;
        }

        /**
         * Charges each message to a random method-client pair. It needs at least one pair, since
         * Random.nextInt(0) throws IllegalArgumentException, which ends the current generate call.
         */
        public void incrementNumMessages(VirtualTargetServer vhost, VirtualRequestState state, int respTime, int respCode, int volumeBytesIn, int volumeBytesOut)
        {
            VirtualMethodClient methodClient = methodClients.get(rand.nextInt(methodClients.size()));

            methodClient.incrementNumMessages();
            // The response time also feeds processingTime Min, Max and Avg on the pair.
            methodClient.setMinMaxAvgValueMetricValue("processingTime", respTime);

            if (state == VirtualRequestState.Success) {
                gw.getVirtualSystemOverview().incrementSuccesses();
                methodClient.incrementSuccesses();
            }
            else if (state == VirtualRequestState.Fail) {
                gw.getVirtualSystemOverview().incrementFailures();
                methodClient.incrementFailures();
            }
            else if (state == VirtualRequestState.Exception) {
                gw.getVirtualSystemOverview().incrementExceptions();
                methodClient.incrementExceptions();
            }

            if (vhost != null) {
                vhost.incrementNumMessages(state, respTime, respCode, volumeBytesIn, volumeBytesOut);
            }
        }

        public byte [] generateMessage(Map<String, String[]> replacements)
        {
            return MessageGenerator.generate(proto, replacements);
        }

        public int generateResponseTime() {
            // Absolute value of a normal draw. For example, mean 700 with a standard deviation of
            // 30 mostly gives 640 to 760.
            return Math.abs((int)nextGaussian(responseTimeMean, responseTimeStdDev));
        }

        public boolean generateIsActive(Calendar calendar) {
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // On a Saturday or Sunday, use 1/4 the probability that the service is active. On Monday and Friday, use the chance * 0.8,
            // and on the other weekdays the full chance. Return whether a random probability matches.
            if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                // Integer division, so a chance of 21 becomes 5 on weekends. On Monday or Friday,
                // 21 * 0.8 truncates to 16.
                return testProbability(chanceServiceIsActive / 4);
            } else if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.FRIDAY) {
                return testProbability((int)(chanceServiceIsActive * 0.8));
            }

            return testProbability(chanceServiceIsActive);
        }

        /**
         * The returned count comes only from the method-client pairs. The service's own values map
         * is not pushed.
         */
        public int writeTimeWindow()
        {
            int count = 0;
            for (VirtualMethodClient methodClient : methodClients) {
                count += methodClient.writeTimeWindow();
            }
            return count;
        }

        public void nextTimewindow()
        {
            super.nextTimewindow();

            for (VirtualMethodClient methodClient : methodClients) {
                methodClient.nextTimewindow();
            }
        }
    }

    /**
     * Used only for its key: a Method group whose parent is the service's key.
     */
    private static class VirtualMethod extends VirtualEntity
    {
        public VirtualMethod(String name, VirtualService parent) { 
            super(new MetricGroupKey("Method", name, null, parent.groupKey));
        }
    }

    /**
     * Its key is a MethodClient group named and displayed as the client, with the method's key as
     * parent. This links client, method and service, while the client's Organization parent is not
     * part of this key.
     */
    private static class VirtualMethodClient extends VirtualEntity
    {
        public VirtualMethodClient(VirtualMethod method, VirtualClient client) {
            super(new MetricGroupKey("MethodClient", client.groupKey.name, client.groupKey.displayName, method.groupKey));
        }

        public void incrementNumMessages() { incrementMetricValue("numMessages", 1); }

        public void incrementSuccesses() { incrementMetricValue("successes", 1); }
        public void incrementFailures() { incrementMetricValue("failures", 1); }
        public void incrementExceptions() { incrementMetricValue("exceptions", 1); }
    }

    /**
     * Owns every virtual entity. It pulses them with simulated requests, writes their values per
     * window and resets them afterwards.
     */
    private static class VirtualGateway
    {
        private VirtualSystemOverview virtualSystemOverview = new VirtualSystemOverview();
        private Map<String, VirtualTargetServer> remoteHosts = new HashMap<String, VirtualTargetServer>();
        private Map<String, VirtualService> services = new HashMap<String, VirtualService>();

        /**
         * Shared by all services. The first SLA alert raises and the next one clears, alternating
         * whichever service triggers it.
         */
        private boolean slaAlerted = false;

        public VirtualSystemOverview getVirtualSystemOverview() {
            return virtualSystemOverview;
        }

        /**
         * A repeated service name is ignored, so the first VirtualService stays in place.
         */
        public void addService(String serviceName) {
            if (!services.containsKey(serviceName)) {
                services.put(serviceName, new VirtualService(this, serviceName));
            }
        }

        public void addRemoteHost(String serviceName, String remoteHostUrl) {
            String remoteHost = null;

            try {
                URL rurl = new URL(remoteHostUrl);

                if (rurl.getHost().toLowerCase().compareTo ("localhost") != 0) {
                    remoteHost = rurl.getHost ();
                    remoteHost += ':';

                    if (rurl.getPort() > 0) {
                        remoteHost += String.valueOf(rurl.getPort());
                    } else {
                        remoteHost += "80";
                    }
                }
            }
            catch (MalformedURLException ex) {
                return;
            }

            if (remoteHost == null) {
                return;
            }

            VirtualTargetServer vhost = null;
            if (remoteHosts.containsKey(remoteHost)) {
                vhost = remoteHosts.get(remoteHost);
            } else {
                vhost = new VirtualTargetServer(remoteHost);
                remoteHosts.put(remoteHost, vhost);
            }

            VirtualService vservice = null;
            if (services.containsKey(serviceName)) {
                vservice = services.get(serviceName);
                vservice.addVirtualHost(vhost);
            }
        }

        /**
         * Calls for an unregistered service are ignored.
         */
        public void addMethodClient(String serviceName, String methodName, String clientName, String clientOrgName, String clientDisplayName) {
            if (services.containsKey(serviceName)) {
                services.get(serviceName).addMethodClient(methodName, clientName, clientOrgName, clientDisplayName);
            }
        }

        public void nextTimewindow() {
            virtualSystemOverview.nextTimewindow();

            for (Entry<String, VirtualTargetServer> entry : remoteHosts.entrySet()) {
                entry.getValue().nextTimewindow();
            }

            for (Entry<String, VirtualService> entry : services.entrySet()) {
                entry.getValue().nextTimewindow();
            }
        }

        /**
         * When the window already exists, all values are reset and -1 is returned so the caller
         * skips the database write. Otherwise every entity pushes into the cache before the reset,
         * which must come afterwards or the values would be lost.
         */
        public int writeTimeWindow(Date timestamp) {
            long ts = timestamp.getTime();
            if (timeWindowExists(ts, 1)) {
                nextTimewindow();
                return -1;
            }

            int count = virtualSystemOverview.writeTimeWindow();

            for (Entry<String, VirtualTargetServer> entry : remoteHosts.entrySet()) {
                count += entry.getValue().writeTimeWindow();
            }

            for (Entry<String, VirtualService> entry : services.entrySet()) {
                count += entry.getValue().writeTimeWindow();
            }

            nextTimewindow();

            return count;
        }

        /**
         * Simulates one burst of traffic for a window step. Only services that pass their
         * weekday-adjusted activity chance send messages.
         */
        public void pulse(Calendar calendar) {
            virtualSystemOverview.incrementActive();
            // DATE is refreshed with wall-clock time, not the simulated clock.
            replacements.put("DATE", new String [ ] { new Date().toString() });

            for (Entry<String, VirtualService> entry : services.entrySet()) {

                VirtualService vservice = entry.getValue();

                if (!vservice.generateIsActive(calendar)) {
                    continue;
                }

                // Messages per active service follow a normal draw with mean 6 and standard
                // deviation 5, truncated. For example, 7.8 gives 7, and a draw of 0.9 or less
                // gives none.
                int numMessages = (int)nextGaussian(6.0, 5.0);

                while (numMessages > 0) {
                    numMessages--;

                    VirtualRequestState state = VirtualRequestState.Success;
                    int respTime = 0;
                    int respCode = 200;
                    int volumeBytesIn = 0;
                    int volumeBytesOut = 0;

                    VirtualTargetServer vhost = vservice.getNextVirtualRemoteHost();

                    if (vhost != null) {
                        // HOST and HOSTNAME keep their last values when a service has no host.
                        // Before any host is picked, they are absent and the placeholders stay as
                        // written.
                        replacements.put("HOST", new String [ ] { vhost.groupKey.name });
                        replacements.put("HOSTNAME", new String [ ] { vhost.groupKey.name.split(":")[0] });
                    }

                    byte [] payload = vservice.generateMessage(replacements);

                    // One correlation id per message, disposed at the end of the iteration after
                    // its log entry.
                    CorrelationID correlationId = new CorrelationID(null);
                    String messageId = "Id-" + correlationId.toString();

                    // For a non-successful request, a normal draw with standard deviation 0.5 that
                    // falls outside -1..1 (two standard deviations, about 4.6% of draws) makes it
                    // an exception with code 200. Otherwise it is a failure with code 500.
                    if (testProbability(CHANCE_A_SERVICE_DOES_NOT_SUCCEED)) {

                        double gfail = nextGaussian(0.0, 0.5);

                        if (gfail < -1 || gfail > 1) {
                            state = VirtualRequestState.Exception;
                            respCode = 200;
                        }
                        else {
                            state = VirtualRequestState.Fail;
                            respCode = 500;
                        }

                        // Builds an alert id of 8 hex digits, ':', 11 hex digits, ":-" and 4 hex
                        // digits, 25 characters in all.
                        String id = genRandomString(8);
                        id += ':';
                        id += genRandomString(11);
                        id += ":-";
                        id += genRandomString(4);

                        if (vhost != null) {
                            // Alerts are only considered for audited failures that have a host.
                            // With the default chances of 10 and 5, about 0.5% of such requests
                            // reach alerting, and 10% of those take the SLA path.
                            if (testProbability(CHANCE_A_SERVICE_AUDITS_A_MESSAGE)) {
                                logMessage(calendar, correlationId, 2, vhost, entry.getValue().groupKey.name, payload); // 2 == error
                                if (testProbability(CHANCE_A_SERVICE_ALERTS)) {
                                    String alert_message = null;
                                    AlertEntry alert = null;

                                    if (!testProbability(CHANCE_A_SERVICE_ALERT_IS_SLA)) {
                                        // Alert level 2 for failures and level 1 for exceptions.
                                        int alertState = 2; // error
                                        if (state == VirtualRequestState.Exception) {
                                            alertState = 1; // warning for an exception
                                        }
                                        int index = rand.nextInt(alert_messages.length);
                                        alert_message = alert_messages[index];
                                        alert = new AlertEntry(id,
                                                calendar.getTimeInMillis(),
                                                alertState,
                                                messageId,
                                                alert_message,
                                                null,
                                                null,
                                                null
                                                );
                                    }
                                    else {
                                        @SuppressWarnings("unchecked")
                                        Selector<String> template = null;
                                        // Only a raise counts as an SLA breach on the system
                                        // overview, and a clear does not.
                                        if (!slaAlerted) {
                                            slaAlerted = true;
                                            template = (Selector<String>)alert_sla_messages[0];
                                            virtualSystemOverview.incrementNumSLABreaches();
                                        } else {
                                            slaAlerted = false;
                                            template = (Selector<String>)alert_sla_messages[1];
                                        }

                                        Map<String, Object> props = new HashMap<String, Object>();
                                        props.put("sla.name", entry.getValue().groupKey.name);
                                        props.put("sla.time", new Date().toString());

                                        // Fills the template with the service name and the
                                        // wall-clock time.
                                        alert_message = template.substitute(new Dictionary.MapAs(props));

                                        alert = new SlaBreachAlertMessage(  id,
                                                alert_message,
                                                null /* duration */,
                                                null /* expiry */);
                                    }
                                }
                            }
                        }
                    } else {
                        if (vhost != null) {
                            if (testProbability(CHANCE_A_SERVICE_AUDITS_A_MESSAGE)) {
                                // Successful requests with a host are audited at level 1 with the
                                // same audit chance.
                                logMessage(calendar, correlationId, 1, vhost, entry.getValue().groupKey.getName(), payload); // 1 == info
                            }
                        }
                    }

                    // Bytes in is the payload size. Bytes out is a normal draw around 400 with a
                    // standard deviation of 15.
                    respTime = vservice.generateResponseTime();
                    volumeBytesIn = payload.length;
                    volumeBytesOut = (int)nextGaussian(400.0, 15.0);

                    // Records the request on a method-client pair, the system overview and the
                    // host, if one was picked.
                    vservice.incrementNumMessages(vhost, state, respTime, respCode, volumeBytesIn, volumeBytesOut);
                    correlationId.dispose();
                }
            }
        }
    }

    /**
     * Produces request text for a protocol by picking one of its templates and filling ${KEY}
     * placeholders from the replacements map.
     */
    public static class MessageGenerator
    {
        public enum Protocol {
            HTTP,
            SOAP,
            REST
        }

        /**
         * Rows follow the order of Protocol (HTTP, SOAP, REST) because generate indexes them by
         * ordinal. A new protocol constant needs a matching row here.
         */
        private static final String [][] message_formats = {
            // HTTP messages
            { "GET /${FUNCTION}?${QUERY} HTTP/1.1\r\n"
                + "Content-Type: text/html\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n"
                + "Accept-Language: ${LANG},en;q=0.5\r\n"
                + "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n"
                + "Accept-Encoding: gzip, deflate\r\n"
                + "Host: api-gateway.example:8080\r\n"
                + "Connection: keep-alive\r\n\r\n",

                "POST /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n"
                + "Accept-Language: ${LANG},en;q=0.5\r\n"
                + "Accept-Encoding: gzip, deflate\r\n"
                + "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n"
                + "Host: api-gateway.example:8080\r\n"
                + "Connection: keep-alive\r\n\r\n"
                + "name=${USERNAME}&${QUERY}" },

                // SOAP messages
                { "POST /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\n"
                + "User-Agent: Gateway\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n"
                + "<soap12:Body>\r\n"
                + "<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\"/>\r\n"
                + "</soap12:Body>\r\n"
                + "</soap12:Envelope>\r\n",

                "POST /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\n"
                + "User-Agent: Gateway\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n"
                + "<soap12:Body>\r\n"
                + "<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\">\r\n"
                + "<tns:ID>${ID}</tns:ID>\r\n"
                + "</tns:${FUNCTION}>\r\n"
                + "</soap12:Body>\r\n"
                + "</soap12:Envelope>\r\n" },

                // REST messages
                { "POST /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/json\r\n"
                + "Accept: application/json,application/xml\r\n"
                + "Date: ${DATE}\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n"
                + "{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",
 
                "PUT /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/json\r\n"
                + "Accept: application/json,application/xml\r\n"
                + "Date: ${DATE}\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n"
                + "{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",
 
                "GET /${FUNCTION}/${ID} HTTP/1.1\r\n"
                + "Content-Type: application/json\r\n"
                + "Date: ${DATE}\r\n"
                + "Accept: application/json,application/xml\r\n"
                + "Content-Type: application/json\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n",

                "DELETE /${FUNCTION}/${ID} HTTP/1.1\r\n"
                + "Date: ${DATE}\r\n"
                + "Accept: application/json,application/xml\r\n"
                + "Content-Type: application/json\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n",

                "POST /${FUNCTION} HTTP/1.1\r\n"
                + "Content-Type: application/json\r\n"
                + "Accept: application/json,application/xml\r\n"
                + "Date: ${DATE}\r\n"
                + "User-Agent: ${USERAGENT}\r\n"
                + "Host: api-gateway.example:8080\r\n\r\n"
                + "{\"date\": \"${DATE}\", "
                + "\"index\":\"${ID}\"}" }
        };

        /**
         * Picks a template uniformly within the protocol's row and encodes the filled text with
         * the platform default charset.
         */
        public static byte [] generate (Protocol proto, Map<String, String[]> replacements)
        {
            String [] formats = message_formats[proto.ordinal()];
            int msg = rand.nextInt(formats.length);

            String format = formats[msg];
            String message = replace(format, replacements);

            return message.getBytes();
        }

        /**
         * Group 1 is the whole ${KEY} and group 2 is the key made of word characters.
         */
        private static Pattern pattern = Pattern.compile("(\\$\\{(\\w+)\\})");

        /**
         * Copies the text between matches and substitutes known keys. A key takes one random value
         * per message, so "${FUNCTION}/${ID}/${FUNCTION}" repeats the same function. Unknown keys
         * are copied back unchanged, and a key mapped to a null array throws.
         */
        private static String replace(final String source, final Map<String, String[]> replacements) {

            Matcher matcher = pattern.matcher(source);
            int i = 0;

            StringBuilder builder = new StringBuilder();

            // A replacement item must be associated with the same value,
            // throughout one message, so that authority replacements will
            // provide the same message ID and tokens, etc.
            Map<String, String> map = new HashMap<String, String>();

            while (matcher.find()) {

                String key = matcher.group(2);

                // Append the source, between matches, untouched
                builder.append(source.substring(i, matcher.start()));

                if (replacements.containsKey(key)) {

                    String value = null;
                    if (map.containsKey(key)) {
                        value = map.get(key);
                    } else {
                        String [] options = replacements.get(key);
                        value = options[rand.nextInt(options.length)];
                        map.put(key, value);
                    }

                    builder.append(value);
                } else {

                    // Nothing to substitute, return what was matched, e.g.
                    // append: '${same}'
                    builder.append(matcher.group(1));
                }

                i = matcher.end();
            }

            // Appends whatever follows the last placeholder.
            builder.append(source.substring(i, source.length()));

            return builder.toString();
        }

    }

    /**
     * Parses generated request text into message properties: verb, version, request URI and a body
     * built from the headers and the rest of the payload.
     */
    public static class PayloadMessage extends Message
    {
        private static final long serialVersionUID = -3668405195108191368L;

        public PayloadMessage(CorrelationID correlationId, byte [] payload) throws FenlefenException {

            super(correlationId, payload);

            try {
                StringReader reader = new StringReader(new String(payload));
                BufferedReader buffered = new BufferedReader(reader);
                String line = null;
                String path = null;
                String host = null;
                String url = null;

                int index = 0;

                while ( (line = buffered.readLine()) != null)
                {

                    // The first line is the request line. "GET /x HTTP/1.1" gives verb GET, path
                    // /x and version "1.1". Line length plus 2 for the CRLF means index 17 there.
                    if (index == 0) {

                        String [] parts = line.split(" ");

                        // [POST] /path [HTTP/1.1]

                        put ("http.request.verb", parts[0]);
                        path = parts[1];

                        if (parts[2].startsWith("HTTP/")) {
                            String version = parts[2].split("/")[1];
                            put ("http.request.version", version);
                        }

                        index += line.length() + 2;
                        continue;
                    }

                    if (line.startsWith("Host:")) {
                        // Splits on ':' and keeps the second piece, so "Host:
                        // api-gateway.example:8080" gives api-gateway.example without its port. A
                        // later Host line overrides an earlier one.
                        host = line.split(":")[1].trim();
                        continue;
                    }

                    if (line.startsWith("Content-Type:") && line.contains("action=")) {
                        int start = line.indexOf("action=") + 8;
                        int end = line.indexOf('"', start);
                        url = line.substring(start, end);
                    }
                }

                // Create an inputStream from the payload, skipping the request line
                ByteArrayInputStream ins = new ByteArrayInputStream(payload);
                ins.skip(index);

                // A SOAP action URL takes precedence over the Host line plus the request path.
                if (url != null) {
                    URI uri = new URI(url);
                    put ("http.request.uri", uri);
                }
                else {

                    // path is null only when the payload had no lines at all.
                    if (path == null) {
                        throw new FenlefenException("Missing path");
                    }

                    URI uri = new URI("http://" + host + path);
                    put ("http.request.uri", uri);
                }

                HeaderSet headers = new HeaderSet();
                headers.parseMIME (ins);

                ContentType ct = (ContentType)headers.getParsed(ContentType.parser);

                if (ct == null) {
                    // Defaults to the XML UTF-8 content type when no Content-Type header was
                    // parsed.
                    ct = Body.CT_TEXT_XML_UTF8;
                }

                ContentSource cs = new InputStreamContentSource(ins);
                Body body = Body.create(headers, ct, cs);

                put ("content.body", body);
            }
            catch (IOException e) {
                throw new FenlefenException ("Failed to create Message", e);
            }
            catch (URISyntaxException ex) {
                throw new FenlefenException ("Failed to create Message", ex);
            }
        }
    }

    /**
     * Builds an audit log entry for a simulated request. Level 1 draws from the success rows and
     * any other level from the error rows, and the entry is stamped with simulated time. Message
     * construction failures are printed, and a message that was created is always completed.
     */
    @SuppressWarnings("deprecation")
    private static void logMessage(Calendar calendar, CorrelationID correlationId, int level, VirtualTargetServer vhost, String circuitName, byte [] payload)
    {
        Message msg = null;

        String [] audit_message = null;

        if (level == 1) {
            int index = rand.nextInt(filter_audit_messages.length);
            audit_message = filter_audit_messages[index];
        } else {
            int index = rand.nextInt(filter_audit_error_messages.length);
            audit_message = filter_audit_error_messages[index];
        }

        String filterCategory = audit_message[0];
        String filterType = audit_message[1];
        String filterName = audit_message[2];
        String message = audit_message[3];

        try {
            msg = new PayloadMessage(correlationId, payload);
            // Marks the message so that it is not monitored.
            msg.put("monitoring.enabled", false);

            // The LogMessage constructor needs a processor, and this one does nothing and returns
            // false.
            MessageProcessor proc = new MessageProcessor() {
                public boolean invoke(Circuit c, Message m) throws CircuitAbortException { return false; }
            };

            LogMessage logMessage = new LogMessage(level, msg, proc, circuitName);
            logMessage.setLogText(message);
            logMessage.setFilterName(filterName);
            logMessage.setFilterType(filterType);
            logMessage.setCategory(filterCategory);
            logMessage.setPayload(payload);
            // The timestamp comes from the simulated clock, so the entry falls inside the window
            // being generated.
            logMessage.setTimeStamp (calendar.getTimeInMillis ());
        }
        catch (FenlefenException e) {
            e.printStackTrace();
        } finally {
            if (msg != null) {
                msg.complete();
            }
        }
    }

    /**
     * Draws 0..99 and passes when the draw is below chance. Chance 5 passes on 0..4, which is 5
     * outcomes in 100. A chance of 0 never passes, and 100 or more always passes.
     */
    public static boolean testProbability(int chance) {
        int value = rand.nextInt(100);
        return value < chance;
    }

    /**
     * Takes the hex form of a random double's bits, up to 16 digits. It is cut to the requested
     * length, or extended recursively with another such string. For example, length 11 takes the
     * first 11 digits of one draw.
     */
    private static String genRandomString(int length) {
        String str = Long.toHexString(Double.doubleToLongBits(rand.nextDouble()));
        int strlen = str.length();
        if (length < strlen) {
            return str.substring(0, length);
        }
        if (length > strlen) {
            str += genRandomString(length - strlen);
        }
        return str;
    }

    /**
     * Normal draw scaled by the standard deviation and shifted by the mean, for example mean 6 and
     * sd 5 with a raw draw of 0.4 give 8.0.
     */
    private static double nextGaussian(double mean, double stddev) {
        return mean + stddev * rand.nextGaussian();
    }

    /**
     * One random source shared by every method and nested class. It has no fixed seed, so each run
     * differs.
     */
    private static Random rand = new Random();
}
