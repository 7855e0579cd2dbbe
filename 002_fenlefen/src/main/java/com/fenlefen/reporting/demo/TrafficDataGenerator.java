/*
 * Simulates gateway traffic so a metrics database fills with demo data. It first backfills past
 * 5-minute windows quickly and then keeps pace with the wall clock. setup builds a VirtualGateway
 * of services, target servers, methods and clients from the configured name lists and chance
 * settings, and run then calls generate repeatedly until shutdown. Each generate call pulses the
 * gateway for one simulated window, which draws random messages and adds counts, response times
 * and sizes to the virtual entities. Finished windows are pushed through the entities into the
 * static metricsCache and on to the database, with an hourly aggregation at each hour boundary.
 * Chance settings, name arrays, the replacements map and the cache are static and shared by all
 * instances, so the setters must run before run, because setup reads them.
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
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.hyperic.sigar.SigarException;

public class TrafficDataGenerator implements Runnable 
{
	/**
	 * One unseeded generator drives every random choice in the class, so successive runs produce
	 * different data.
	 */
	private static final Random RAND = new Random();
	/**
	 * Pause in milliseconds between generate calls while backfilling past windows;
	 * REALTIME_THREAD_SLEEP is used once the simulation has caught up with the clock.
	 */
	private static final int THREAD_SLEEP = 50;
	private static final int REALTIME_THREAD_SLEEP = 1000;
	
	/**
	 * Length of one time window in seconds (300). Calendars are rounded down to multiples of this
	 * and advanced by it.
	 */
	private static final int TW_INTERVAL_SECS = 5 * 60;
	/**
	 * The chance defaults are percentages fed to testProbability, which passes when a draw from
	 * 0..99 falls below the value.
	 */
	private static final int DEFAULT_CHANCE_A_SERVICE_IS_ACTIVE  			= 20;
	private static final int DEFAULT_CHANCE_A_SERVICE_DOES_NOT_SUCCEED 		=  5;
	private static final int DEFAULT_CHANCE_A_SERVICE_ALERTS 				=  5;
	private static final int DEFAULT_CHANCE_A_SERVICE_ALERT_IS_SLA 			= 10;
	private static final int DEFAULT_CHANCE_A_SERVICE_AUDITS_A_MESSAGE 		= 10;
	/**
	 * Built in setup; holds every simulated entity and is what generate pulses and writes.
	 */
	private VirtualGateway gateway;
	
	private enum VirtualRequestState {Success, Fail, Exception};
	
	/**
	 * Set by shutdown under this object's lock; the run loop exits after the current pass once it
	 * sees true.
	 */
	private boolean done = false;
	
	private int numServices = 0;
	private int numClientsPerService = 0;
	private int numMethodsPerService = 0;
	
	/**
	 * Start of the next simulated window to pulse. After setup it lies on a 300-second boundary
	 * when demo.hours is numeric.
	 */
	private Calendar calendar = new GregorianCalendar();
	/**
	 * Time stamp of the window awaiting its database write, kept one interval ahead of where
	 * calendar started.
	 */
	private Calendar calendarNextTw = new GregorianCalendar();
	/**
	 * Becomes true once calendar reaches the current wall-clock window; it only selects the longer
	 * sleep in run.
	 */
	private boolean realtime = false;
	/**
	 * Progress counters for the backfill log; the total is only nonzero when demo.hours is a plain
	 * number of hours.
	 */
	private int totalHistoricalWindows;
	private int historicalWindowsWritten;
	
	/**
	 * Read from the demo.apiMgr system property in setup. It decides whether clients get UUID
	 * names and organizations or generated names under organization "None".
	 */
	private static boolean generateDataForApiManager = false;
	
	/**
	 * Placeholder name to candidate values for MessageGenerator. setup rebuilds it, and pulse
	 * rewrites DATE, HOST and HOSTNAME as it goes.
	 */
	private static Map<String, String[]> replacements = new HashMap<String, String[]>();
	
	/**
	 * Collects the metric groups for the window being written. generate clears it after each
	 * write, so it only ever holds one window.
	 */
	private static MetricsCache metricsCache = new MetricsCache();
	/**
	 * These four are filled in setup from MetricsGenerator and used when writing windows and
	 * aggregating hours.
	 */
	private static DatabaseMetricTypesCache typeCaches;
	private static MetricsDatabaseManager dbMgr;
	private static Map<String, Set<Metric>> metricGroupTypeToMetricsMap;
	private static MetricsTimeWindowAggregator aggregator;
	
	/**
	 * Static and shared by all instances. Each VirtualService copies the active chance once at
	 * construction, so changing it after setup has no effect on existing services.
	 */
	private static int chanceAServiceIsActive = DEFAULT_CHANCE_A_SERVICE_IS_ACTIVE;
	private static int chanceAServiceDoesNotSucceed = DEFAULT_CHANCE_A_SERVICE_DOES_NOT_SUCCEED;
	private static int chanceAServiceAlerts = DEFAULT_CHANCE_A_SERVICE_ALERTS;
	private static int chanceAServiceAlertIsSLA = DEFAULT_CHANCE_A_SERVICE_ALERT_IS_SLA;
	private static int chanceAServiceAuditsAMessage = DEFAULT_CHANCE_A_SERVICE_AUDITS_A_MESSAGE;
	
	/**
	 * Null until the matching setter gets a non-empty string. generate skips null arrays, so unset
	 * parts simply drop out of built names.
	 */
	private static String[] organizationNames = null;
	private static String[] messageFunctions = null;
	
	private static String[] serviceNames = null;
	private static String[] servicePrefix = null;
	private static String[] serviceRoot = null;
	private static String[] serviceSuffix = null;
	
	private static final String[] ALERT_MESSAGES = new String[] {
		"Authentication service down",
		"Too many failed login attempts",
		"Repeat nonce",
		"Replay attack",
		"Remote server is down: Timeout" };
	
	/**
	 * Index 0 raises and index 1 clears an SLA alert. ${sla.name} and ${sla.time} are filled from
	 * the props map in pulse.
	 */
	@SuppressWarnings("rawtypes")
	private static final Selector[] ALERT_SLA_MESSAGES = new Selector[] { 
		new Selector("Raising a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Percentage: 12%. Time: ${sla.time}.", String.class),
		new Selector("Clearing a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Current Percentage: 2%. Clearance Time: ${sla.time}.", String.class)
	};
	
	/**
	 * Rows hold filter category, filter type, filter display name and log text, in that order.
	 * logMessage picks from this table at level 1 and from the error table at level 2.
	 */
	private static final String[][] FILTER_AUDIT_MESSAGES = new String[][] { 
		{ "content-filtering", "LogMessagePayload", "Log Message Payload", "The filter 'Log Message Payload' logged the message payload" },
		{ "authentication", "HttpBasicFilter", "HTTP Basic", "HTTP basic authentication succeeded" },
		{ "authentication", "HttpDigestFilter", "HTTP Basic", "HTTP digest authentication succeeded" },
		{ "security", "DecryptFilter", "Decrypt Message", "Successfully decrypted message" },
		{ "security", "VerifySignatureFilter", "Verify Signature", "Successfully verifyied signature" },
		{ "authorization", "AuthorizationFilter", "Authorization Filter", "Successfully authorized user" },
		{ "content-filtering", "IPAddressFilter", "IP Address Filter", "Successfully authorized IP address" },
		{ "content-filtering", "JSONAttributeFilter", "JSON Attribute Filter", "Successfully parseed JSON request" },
		{ "authorization", "AuthorizationFilter", "Authorization Filter", "Successfully authorized IP address" },
		{ "content-filtering", "VirusFilter", "Virus Filter", "No virus found in message" },
		{ "security", "SSLFilter", "SSL Filter", "SSL authentication passed" }, 
		{ "security", "X509Filter", "X509 Filter", "X.509 Authorization passed" },
		{ "security", "CRLFilter", "CRL Filter", "X.509 Certificate not revoked" },
		{ "security", "XMLIntegrityFilter", "XML Integrity Filter", "Signature verification passed" },
		{ "authentication", "WebServiceAuthFilter", "Web Service Authentication Filter", "Authenticated using the WS Username token" } 
	};
	
	private static final String[][] FILTER_AUDIT_ERROR_MESSAGES = new String[][] { 
		{ "authentication", "HttpBasicFilter", "HTTP Basic", "HTTP basic authentication failed" },
		{ "authentication", "HttpDigestFilter", "HTTP Basic", "HTTP digest authentication failed" },
		{ "security", "DecryptFilter", "Decrypt Message", "Failed to decrypt message" },
		{ "security", "VerifySignatureFilter", "Verify Signature", "Failed to verify signature" },
		{ "authorization", "AuthorizationFilter", "Authorization Filter", "Failed to authorize user" },
		{ "content-filtering", "IPAddressFilter", "IP Address Filter", "IP-address filtering passed" },
		{ "content-filtering", "JSONAttributeFilter", "JSON Attribute Filter", "Failed to parse JSON request" },
		{ "security", "ReplayFilter", "Replay Filter", "Message failed; replay" }, 
		{ "content-filtering", "VirusFilter", "Virus Filter", "Message contains macro, scanner will stop" },
		{ "security", "SSLFilter", "SSL Filter", "SSL authentication failed" }, 
		{ "security", "X509Filter", "X509 Filter", "X.509 Authorization failed" },
		{ "security", "CRLFilter", "CRL Filter", "X.509 Certificate revoked" },
		{ "security", "XMLIntegrityFilter", "XML Integrity Filter", "Signature verification failed" },
		{ "authentication", "WebServiceAuthFilter", "Web Service Authentication Filter", "Failed to authenticate using the WS Username token" } 
	};
	
	/**
	 * Pools for building client and method names and for filling message placeholders; ALPHABET
	 * twice plus SURNAMES gives client names such as "jksmith".
	 */
	private static final String[] ALPHABET = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };
	private static final String[] SURNAMES = { "smith", "walsh", "walker", "moore", "lynch", "schmidt", "meyer", "weber", "becker", "hoffman", "schulz", "salo", "laine", "lane", "niemi", "markel", "joel", "simon", "olsen", "lee", "eder", "auer", "wolf", "hofer", "lang", "reiter", "reed", "thomas", "morel", "mitchel", "gallo", "mcfee", "rizzo", "rossi", "russo", "oakley", "jackson", "martin", "brown", "roy", "wilson", "clark", "johnson", "white", "cote", "taylor", "campbell", "cooper", "jones", "lambert", "hernandez", "garcia", "lopez", "florez", "alvarez", "cruz", "santo", "williams", "harris", "robinson", "baker", "adams", "carter", "regan", "reagan", "hill", "torres", "parker", "collins", "steward", "evans", "king", "lewis", "ross", "perry", "butler", "fisher", "fletcher", "foster", "myers", "barnes", "long", "ortiz", "cook", "edwards", "peterson", "nelson" };
	private static final String[] METHOD_PREFIX = { "Get", "Set", "Update", "Delete" };
	
	private static final String[] MESSAGE_QUERY = new String[] { "s=xxx&x=100,y=100", "p=1&q=0&id=1234", "article=181023", "loc=1&page=3", "loc=2&page=4", "scale=1", "s=text", "t=txt", "t=xml", "t=json", "t=pdf", "t=jpg" };
	private static final String[] MESSAGE_SOAP_VERSIONS = new String[] { "11", "12" };
	private static final String[] MESSAGE_RANDOM_IDS = new String[] { "1183", "2138", "732", "22", "1996", "2011", "A12ZX", "38713", "972345", "951213", "61821", "3113", "13432", "233", "134", "913AER", "9132-1234", "3112-123134", "1", "2", "3", "44", "98" };
	private static final String[] MESSAGE_CATEGORIES = new String[] { "Sales", "Marketing", "Audit", "Finance", "Users", "Domains", "Groups", "Accounts", "Payrole", "Development" };
	private static final String[] MESSAGE_LANGUAGE = new String[] { "en-gb", "en-us", "en-ie", "fr", "de", "es", "ja", "zh" };
	
	private static final String[] MESSAGE_USER_AGENTS = new String[] { 
		"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0) Gecko/20100101 Firefox/8.0", 
		"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.121 Safari/535.2", 
		"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)", 
		"Fenlefen-Generator/1.0" };

	/**
	 * Converts any database failure into a RuntimeException, which propagates out of generate to
	 * the catch in run, where the pass is logged and the loop continues.
	 */
	private static boolean timeWindowExists(long startTimestamp, int timeWindowTypeID) {
		try {
			return dbMgr.getMetricsDataDAO().timeWindowExists(startTimestamp, timeWindowTypeID);
		} catch (Exception e) {
			throw new RuntimeException("Error checking if time window exists in database", e);
		}
	}
	
	/**
	 * Looks up the metric prototype by group type and name, makes a fresh instance of the same
	 * class through its String constructor, sets its value and stores it in the cache group for
	 * groupKey.
	 */
	private static void addMetric(MetricGroupKey groupKey, String metricName, int value) {
		Metric metric = null;
		try {
			for (Metric m : metricGroupTypeToMetricsMap.get(groupKey.type)) {
				if (m.getName().equals(metricName)) {
					// Each call gets a new instance, so repeated writes never share a Metric
					// object with the prototype map.
					metric = m.getClass().getConstructor(String.class).newInstance(metricName);
					break;
				}
			}
			// This exception is thrown inside the try, so it surfaces wrapped in the "Failed to
			// initialize metric" RuntimeException; a group type missing from the map ends the same
			// way.
			if (metric == null) {
				throw new RuntimeException("Unknown metric: groupName=" + groupKey.name +
						", groupType=" + groupKey.type + ", metricName=" + metricName);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize metric: groupName=" + groupKey.name +
					", groupType=" + groupKey.type + ", metricName=" + metricName, e);
		}
		// Gauge-like classes take the value as is, counters are incremented by it, and
		// ActiveMetric instances get no value here. Any other class stops the write with an
		// exception.
		if (metric instanceof AverageMetric || metric instanceof MaxMetric ||
			metric instanceof MinMetric || metric instanceof WatermarkMetric) {
			metric.setValue(value);
		} else if (metric instanceof CounterMetric) {
			metric.increment(value);
		} else if (metric instanceof ActiveMetric) {
			Trace.debug("Value defaults to 1");
		} else {
			throw new RuntimeException("Unknown metric class: " + metric.getClass());
		}
		if (Trace.isDebugEnabled()) {
			Trace.debug("metric{groupName:" + groupKey.name +
					", groupType:" + groupKey.type + ", metricName:" + metricName +
					", metricType=" + metric.getClass().getSimpleName() + ", value:" + value + "}");
		}
		// A metric with the same name put into the same group in a later call of the same window
		// is passed to putMetric again under that name.
		MetricGroup group = metricsCache.get(groupKey);
		group.putMetric(metricName, metric);
	}
	
	public void setNumServices(int num) {
		numServices = num;
	}
	
	public void setNumClientsPerService(int num) {
		numClientsPerService = num;
	}
	
	public void setNumMethodsPerService(int num) {
		numMethodsPerService = num;
	}
	
	/**
	 * Splits on each single space or comma, so "a, b" yields "a", "", "b"; an empty string keeps
	 * the previous array.
	 */
	public void setOrganizationNames(String names) {
		if (names.length() > 0) {
			organizationNames = names.split("[ ,]");
		}
	}
	
	public void setFunctionNames(String names) {
		if (names.length() > 0) {
			messageFunctions = names.split("[ ,]");
		}
	}
	
	public void setServiceNames(String names) {
		if (names.length() > 0) {
			serviceNames = names.split("[ ,]");
		}
	}
	
	public void setServicePrefixNames(String names) {
		if (names.length() > 0) {
			servicePrefix = names.split("[ ,]");
		}
	}
	
	public void setServiceRootNames(String names) {
		if (names.length() > 0) {
			serviceRoot = names.split("[ ,]");
		}
	}
	
	public void setServiceSuffixNames(String names) {
		if (names.length() > 0) {
			serviceSuffix = names.split("[ ,]");
		}
	}
	
	public void setChanceServiceIsActive(int chance) {
		chanceAServiceIsActive = chance;
	}
	
	public void setChanceServiceDoesNotSucceed(int chance) {
		chanceAServiceDoesNotSucceed = chance;
	}
	
	public void setChanceServiceAlerts(int chance) {
		chanceAServiceAlerts = chance;
	}
	
	public void setChanceServiceAlertIsSLA(int chance) {
		chanceAServiceAlertIsSLA = chance;
	}
	
	public void setChanceServiceAudits(int chance) {
		chanceAServiceAuditsAMessage = chance;
	}
	
	/**
	 * Builds count names, each joining one random pick from every non-null array. Null arrays are
	 * skipped. A name that comes out empty, or still repeats one in the list after 100 picks (too
	 * few combinations), is not added, so the list can end up shorter than count. Returns the last
	 * name built, or null when count is 0 or less.
	 */
	private static String generate(int count, List<String> names, String[]... arrays) 
	{
		// Stays null only when count starts at 0 or less, which is what the return value reports
		// in that case.
		String name = null;
		while (count > 0) {
			int tries = 0;
			do {
				name = "";
				for (String[] array : arrays) {
					if (array != null) {
						// Each array contributes one element in argument order, for example
						// METHOD_PREFIX then servicePrefix, root and suffix give "Get" + prefix +
						// root + suffix.
						name += array[RAND.nextInt(array.length)];
					}
				}
			} while (names.contains(name) && ++tries < 100);
			
			--count;
			if (name.length() > 0 && !names.contains(name)) {
				names.add(name);
			}
		}
		return name;
	}
	
	/**
	 * Loads database helpers, fixes the simulation start time from system properties, fills the
	 * placeholder map and builds the gateway with its services, hosts, methods and clients. Any
	 * failure while loading the helpers is rethrown, which ends run.
	 */
	private void setup() {
		try {
			dbMgr = MetricsGenerator.getMetricsDatabaseManager();
			typeCaches = dbMgr.getMetricTypeCaches(1);
			metricGroupTypeToMetricsMap = MetricsGenerator.getMetricGroupTypeToMetricsMap();
			int fromTimeWindowUnit = 5;
			// The aggregator rolls 5-minute windows up into 1-hour windows; it is used at each
			// hour boundary in generate.
			aggregator = new MetricsTimeWindowAggregator(TimeWindow.TimeWindowUnitType.Minute, fromTimeWindowUnit, TimeWindow.TimeWindowUnitType.Hour, 1);
		} catch (Exception e) {
			Trace.error("Traffic generation setup failed - exiting");
			throw new RuntimeException(e);
		}
		
		String demoApiMgr = System.getProperty("demo.apiMgr");
		try {
			// Boolean.parseBoolean yields false for a missing property or any text other than
			// "true" in any case.
			generateDataForApiManager = Boolean.parseBoolean(demoApiMgr);
		} catch (Exception e) {
			Trace.error("Invalid value for demo.apiMgr: " + demoApiMgr);
		}
		
		long millis = calendar.getTimeInMillis();
		// Rounds down to a 300-second boundary; for example 10:07:42.500 becomes 10:05:00.000.
		millis -= millis % TimeUnit.SECONDS.toMillis(TW_INTERVAL_SECS);
		calendar.setTimeInMillis(millis);
		
		int hours = 0;
		String demoHours = System.getProperty("demo.hours");
		try {	
			// A value of digits is a count of hours to backfill. Any other value is parsed as a
			// date expression whose span to "now" supplies the start calendar, and hours stays 0.
			// A missing property fails matches, is logged, and leaves the start at the current
			// window.
			if (demoHours.matches("^[0-9]+$")) {
				hours = Integer.parseInt(demoHours);
			} else {
				TimeSpan span = new TimeSpan(new WebDate(demoHours), new WebDate("now"));
				calendar = span.getStartCalendar();
			}
		} catch (Exception ex) {
			Trace.error("Invalid date expression: " + demoHours);
		}
		// For demo.hours=24 the start moves back 24 hours from the rounded current window.
		calendar.add(Calendar.HOUR, -1 * hours);
		
		calendarNextTw.setTime(calendar.getTime());
		// The first window to write is stamped one interval after the start, for example start
		// 10:05 gives 10:10.
		calendarNextTw.add(Calendar.SECOND, TW_INTERVAL_SECS);
		
		// Window count for the progress log: 24 hours gives 86400 / 300 = 288 windows.
		totalHistoricalWindows = (int)(TimeUnit.HOURS.toSeconds(hours) / TW_INTERVAL_SECS);
		historicalWindowsWritten = 0;
		
		replacements = new HashMap<String, String[]>();
		replacements.put("USERAGENT", MESSAGE_USER_AGENTS);
		replacements.put("FUNCTION", messageFunctions);
		replacements.put("SOAPVERSION", MESSAGE_SOAP_VERSIONS);
		replacements.put("QUERY", MESSAGE_QUERY);
		replacements.put("ID", MESSAGE_RANDOM_IDS);
		replacements.put("LANG", MESSAGE_LANGUAGE);
		replacements.put("USERNAME", SURNAMES);
		replacements.put("CATEGORY", MESSAGE_CATEGORIES);
		// DATE holds a single value; pulse replaces it before every round of messages so dates
		// track the wall clock.
		replacements.put("DATE", new String[] { new Date().toString() });
		
		gateway = new VirtualGateway();
		
		List<String> svcNames = new ArrayList<String>();
		// Configured names are used first, up to numServices. Because the size check runs after
		// each add, at least one configured name is kept even when numServices is 0 or less.
		if (serviceNames != null) {
			for (String name : serviceNames) {
				svcNames.add(name);
				if (svcNames.size() >= numServices) {
					break;
				}
			}
		}
		
		// Only the shortfall is generated from the prefix, root and suffix parts; generate may add
		// fewer if the combinations run out.
		int numToGenerate = numServices - svcNames.size();
		if (numToGenerate > 0) {
			// auto generate extra service names
			generate(numToGenerate, svcNames, servicePrefix, serviceRoot, serviceSuffix);
		}
		
		// add services to gateway
		for (String serviceName : svcNames) {
			gateway.addService(serviceName);
			
			// make up a server
			String host = "http://www." + serviceName.replaceAll("[^\\w+]", "").toLowerCase() + ".com";
			gateway.addRemoteHost(serviceName, host);
			
			// generate clients and methods for this service
			List<String> clientNames = new ArrayList<String>();
			List<String> clientOrgNames = new ArrayList<String>();
			List<String> clientDisplayNames = new ArrayList<String>();
			
			// In this mode organizationNames must have been set, since an organization is drawn
			// from it for every client.
			if (generateDataForApiManager) {
				for (int i = 0; i < numClientsPerService; ++i) {
					clientNames.add(UUID.randomUUID().toString());
					String org = organizationNames[RAND.nextInt(organizationNames.length)];
					clientOrgNames.add(org);
					clientDisplayNames.add(org + ": " + SURNAMES[RAND.nextInt(SURNAMES.length)] + "App");
				}
			} else {
				// Names come out as two letters plus a surname; organizations are "None" and
				// display names null, keeping the three lists index-aligned with clientNames.
				generate(numClientsPerService, clientNames, ALPHABET, ALPHABET, SURNAMES);
				for (int i = 0; i < numClientsPerService; ++i) {
					clientOrgNames.add("None");
					clientDisplayNames.add(null);
				}
			}
			
			List<String> methods = new ArrayList<String>();
			// Method names start with an action verb such as "Get" followed by the service name
			// parts.
			generate(numMethodsPerService, methods, METHOD_PREFIX, servicePrefix, serviceRoot, serviceSuffix);
			// Every client is paired with every method of the service, and each pair gets its own
			// VirtualMethod and VirtualClient.
			for (int i = 0; i < numClientsPerService; ++i) {
				for (String method : methods) {
					gateway.addMethodClient(serviceName, method, clientNames.get(i), clientOrgNames.get(i), clientDisplayNames.get(i));
				}
			}
		}
	}
	
	/**
	 * notify wakes run from its timed wait at once so the loop can see done without waiting out
	 * the sleep.
	 */
	public void shutdown() {
		synchronized (this) {
			done = true;
			notify();
		}
	}
	
	/**
	 * Runs setup on the calling thread, then loops generate until shutdown. Exceptions from a pass
	 * are logged and the next pass still runs after the sleep.
	 */
	public void run() {
		setup();
		
		for (String serviceName : gateway.services.keySet()) {
			Trace.info("Configured service for generation: " + serviceName);
		}
		
		while (!done) {
			try {
				generate();
			} catch (Exception ex) {
				Trace.error("Failed to generate metrics. The error was: " + ex.getMessage());
				Trace.error(ex);
			}
			synchronized (this) {
				try { 
					// 50 ms between passes while backfilling, 1000 ms once realtime; shutdown can
					// cut either wait short.
					wait(realtime ? REALTIME_THREAD_SLEEP : THREAD_SLEEP);
				} catch (InterruptedException e) {
					;
				}
			}
		}
	}
	
	/**
	 * Pulses the simulated window at calendar, then, if the window stamped calendarNextTw is no
	 * later than the current wall-clock window, writes it to the database, clears the cache and
	 * advances calendarNextTw. At hour boundaries it also aggregates the past hour.
	 */
	protected void generate() {
		Date rtTimeWindow = currentTimeWindowStart();
		// Backfill ends the first time calendar reaches or passes the current wall-clock window
		// start.
		if (!realtime) {
			if (calendar.getTime().compareTo(rtTimeWindow) >= 0) {
				Trace.info("*** Generating real-time data now: " + rtTimeWindow);
				realtime = true;
			}
		}
		
		Date next = calendarNextTw.getTime();	// next time window
		// calendar is normally exactly one interval behind next, so this loop runs once and adds
		// one pulse per 5-minute window.
		while (calendar.getTime().compareTo(next) < 0) {
			long ts = TimeUnit.MILLISECONDS.toSeconds(calendar.getTime().getTime());
			long rt = TimeUnit.MILLISECONDS.toSeconds(rtTimeWindow.getTime()) - ts;
			long nt = TimeUnit.MILLISECONDS.toSeconds(next.getTime()) - ts;
			// Pulses only while the simulated time is not ahead of the current window and no
			// 5-minute window already exists at next, so reruns do not add traffic to stored
			// windows.
			if (rt >= 0 && !timeWindowExists(next.getTime(), 1)) {
				Trace.info("Timewindow: " + calendar.getTime() + ": generating data; next timewindow in: " + nt + "s; realtime in: " + rt + "s");
				gateway.pulse(calendar);
			}
			calendar.add(Calendar.SECOND, TW_INTERVAL_SECS);
		}
		// A window is written only after the wall clock has moved into or past the window that
		// calendarNextTw stamps. In realtime this holds the write until the next 300-second
		// boundary passes.
		if (next.compareTo(rtTimeWindow) <= 0) {
			
			// Requires that the pulse for this window has happened, which the loop above
			// guarantees by moving calendar up to next.
			if (calendar.getTime().compareTo(next) >= 0) {
				
				// Pushes every entity's values into metricsCache and resets them; -1 means the
				// window already exists and nothing was cached.
				int numMetricsWritten = gateway.writeTimeWindow(calendarNextTw.getTime());
				if (numMetricsWritten >= 0) {
					try {
						EventWindow eventWindow = new EventWindow(calendarNextTw.getTime(), 
							"TestDomainId-1234", "www.demo-host.example", "group-2", "Group1", "instance-1", "APIGateway1");
						// The fixed identifiers in the EventWindow label all demo data as coming
						// from one gateway instance.
						dbMgr.initializeForEventLog(eventWindow);
						dbMgr.writeMetrics(eventWindow, metricsCache, typeCaches, new MetricsDatabaseStats());
						Trace.info("Timewindow: " + calendarNextTw.getTime() + ": " + numMetricsWritten + " metrics written to database; realtime in: " +
							TimeUnit.MILLISECONDS.toSeconds(rtTimeWindow.getTime() - calendarNextTw.getTime().getTime()) + "s");
					} catch (Exception e) {
						throw new RuntimeException("Failed to write 5-minute metrics to database", e);
					}
				} else {
					Trace.info("Skipping generation of 5-minute timewindow - already exists: " + calendarNextTw.getTime());
				}
				// Cleared in both branches so no metrics from this window carry into the next
				// write.
				metricsCache.clear();
				
				if (historicalWindowsWritten < totalHistoricalWindows) {
					Trace.info(progressBar(++historicalWindowsWritten, totalHistoricalWindows));
				}
				
				// When calendarNextTw lands exactly on the hour, for example 11:00, the event
				// window is 10:55 and the hour window checked is 10:00.
				if (calendarNextTw.get(Calendar.MINUTE) == 0 && calendarNextTw.get(Calendar.SECOND) == 0) {  // hour changed
					
					int minutes = 5;
					Date fiveMinutesAgo = new Date(calendarNextTw.getTimeInMillis() - TimeUnit.MINUTES.toMillis(minutes));
					Date oneHourAgo = new Date(calendarNextTw.getTimeInMillis() - TimeUnit.HOURS.toMillis(1));
					try {
						EventWindow eventWindow = new EventWindow(fiveMinutesAgo, 
							"TestDomainId-1234", "www.demo-host.example", "group-2", "Group1", "instance-1", "APIGateway1");
						dbMgr.initializeForEventLog(eventWindow);
						
						// skip aggregation if the 1-hour time window already exists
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
				// Moving calendarNextTw forward only after the write keeps it one interval ahead
				// of calendar for the next pass.
				calendarNextTw.add(Calendar.SECOND, TW_INTERVAL_SECS);
			}
		}	
	}
	
	/**
	 * Wall-clock time rounded down to the 300-second boundary, for example 14:23:10 gives
	 * 14:20:00.
	 */
	private Date currentTimeWindowStart() {
		Date d = new Date();
		long millis = d.getTime();
		millis -= millis % TimeUnit.SECONDS.toMillis(TW_INTERVAL_SECS);
		d.setTime(millis);
		return d;
	}
	
	/**
	 * Builds a 50-character bar where each character is 2%: 144 of 288 windows is 50%, giving 25
	 * '=' then 25 '-'.
	 */
	private String progressBar(int windowsWritten, int totalWindows) {
		
		if (totalWindows <= 0) {
			return "[] 100%";
		}
		// A written count above the total is clamped so the bar never passes 100%.
		if (totalWindows < windowsWritten) {
			windowsWritten = totalWindows;
		}
		final int oneHundred = 100;
		// Integer division already truncates, so floor leaves the value unchanged.
		final int percentComplete = (int)Math.floor(windowsWritten * 100 / totalWindows);
		StringBuilder sb = new StringBuilder("[");
		
		for (int i = 0; i < oneHundred; i += 2) {
			if (i < percentComplete) {
				sb.append("=");
			} else {
				sb.append("-");
			}
		}
		sb.append("] ").append(percentComplete).append("%");
		
		return sb.toString();
	}
	
	/**
	 * Running statistics for one metric within a window; -1 in min and max means no value recorded
	 * yet.
	 */
	private static class MinMaxAvgValue {
		private int count = 0;
		private int total = 0;
		private int min = -1;
		private int max = -1;
		
		public void clear() {
			count = 0;
			total = 0;
			min = -1;
			max = -1;
		}
	}
	
	/**
	 * Base for every simulated entity. It holds this window's metric values by name and the
	 * MetricGroupKey under which they are written to metricsCache.
	 */
	private static abstract class VirtualEntity
	{
		/**
		 * Current-window values by metric name; writeTimeWindow pushes them and nextTimewindow
		 * empties them.
		 */
		private Map<String, Integer> metrics			= new HashMap<String, Integer>();
		private Map<String, TrafficDataGenerator.MinMaxAvgValue> metricsMinMaxAvg = new HashMap<String, MinMaxAvgValue>();
		private MetricGroupKey groupKey;
		
		VirtualEntity(MetricGroupKey grpKey) {
			groupKey = grpKey;
		}
		
		/**
		 * Sends each stored value through addMetric under this entity's key and returns how many
		 * were sent, which the caller sums for the log.
		 */
		public int writeTimeWindow() {
			for (Map.Entry<String, Integer> metric : metrics.entrySet()) {
				addMetric(groupKey, metric.getKey(), metric.getValue());
			}
			return metrics.size();
		}
		
		public void setMetricValue(String metric, int value) {
			if (metric.equals("systemMemoryUsed") && !groupKey.name.equals("System overview")) {
				Trace.error("Wha?");
			}
			metrics.put(metric, value);
		}
		
		/**
		 * Keeps running min, max and integer average for a metric and publishes them as
		 * metric+"Min", "Max" and "Avg". Values 120 then 80 give Min 80, Max 120, Avg 100.
		 */
		public void setMinMaxAvgValueMetricValue(String metric, int value) 
		{
			MinMaxAvgValue minMaxAvgValue = null;
			if (!metricsMinMaxAvg.containsKey(metric)) {
				metricsMinMaxAvg.put(metric, new MinMaxAvgValue());
			}
			// A zero still creates the tracker above but is not counted, so it never pulls the
			// minimum or average down.
			if (value == 0) {
				return;
			}
			minMaxAvgValue = metricsMinMaxAvg.get(metric);
			minMaxAvgValue.total += value;
			minMaxAvgValue.count += 1;
			// The -1 sentinel makes the first value become both min and max.
			minMaxAvgValue.min = minMaxAvgValue.min == -1 ? value : Math.min(minMaxAvgValue.min, value);
			minMaxAvgValue.max = minMaxAvgValue.max == -1 ? value : Math.max(minMaxAvgValue.max, value);
			setMetricValue(metric + "Min", minMaxAvgValue.min);
			setMetricValue(metric + "Max", minMaxAvgValue.max);
			setMetricValue(metric + "Avg", minMaxAvgValue.total / minMaxAvgValue.count);
		}
		
		/**
		 * Adds value to the stored total, starting from value when the metric is absent.
		 */
		public void incrementMetricValue(String metric, int value) {
			if (metrics.containsKey(metric))
				metrics.put(metric, value + metrics.get(metric));
			else
				metrics.put(metric, value);
		}
		
		/**
		 * Resets values and trackers but keeps the tracker entries, so each metric starts the next
		 * window empty.
		 */
		public void nextTimewindow() {
			metrics.clear();
			for (Map.Entry<String, MinMaxAvgValue> pair : metricsMinMaxAvg.entrySet()) {
				pair.getValue().clear();
			}
		}
		
		public MetricGroupKey getGroupKey() {
			return groupKey;
		}
	}
	
	/**
	 * The gateway-wide group. Each pulse marks it active with host resource figures, and it counts
	 * successes, failures, exceptions and SLA breaches across all services.
	 */
	private static class VirtualSystemOverview extends VirtualEntity 
	{
		private final SystemMonitor systemMonitor = new SystemMonitor();
		private Date lastTime = null;
		
		private int cpuUsed = 0;
		private int systemCpu = 0;
		private int memoryUsed = 0;
		private int systemMemoryUsed = 0;
		private int diskUsedPercent = 0;
		private int systemMemoryTotal = 0;
		private int systemMemoryUsedPercent = 0;
		
		VirtualSystemOverview() {
			super(new MetricGroupKey("SystemOverview", "System overview"));
		}
		
		public void incrementActive()
		{
			// active requests
			setMetricValue("active", 1);
			
			// system performance
			try {
				Date now = new Date();
				// Samples the host at most once per second and reuses the cached figures in
				// between, since a backfill pass can call this every 50 ms.
				if (lastTime == null || now.getTime() - lastTime.getTime() > TimeUnit.SECONDS.toMillis(1)) {
					
					cpuUsed = systemMonitor.getCpuUsedPercent();
					systemCpu = systemMonitor.getSystemCpuUsedPercent();
					systemMemoryUsed = (int)systemMonitor.getSystemMemoryUsedKB();
					systemMemoryTotal = (int)systemMonitor.getSystemMemoryTotal();
					systemMemoryUsedPercent = (int)systemMonitor.getSystemMemoryUsedPercent();
					memoryUsed = (int)systemMonitor.getMemoryUsedKB();
					diskUsedPercent = systemMonitor.getFileSystemUsedPercent();
					lastTime = now;
				}

				// Only CPU use goes through the min/max/avg tracker; the other figures are stored
				// as single values for the window.
				setMinMaxAvgValueMetricValue("cpuUsed", cpuUsed);
				setMetricValue("systemCpuAvg", systemCpu);
				setMetricValue("memoryUsedAvg", memoryUsed);
				setMetricValue("systemMemoryUsed", systemMemoryUsed);
				setMetricValue("systemMemoryTotal", systemMemoryTotal);
				setMetricValue("systemMemoryUsed", systemMemoryUsedPercent);
				setMetricValue("diskUsedPercent", diskUsedPercent);
			} catch (SigarException e) {
				// ignore
			}
		}
		
		public void incrementSuccesses()
		{
			incrementMetricValue("successes", 1);
		}
		
		public void incrementFailures()
		{
			incrementMetricValue("failures", 1);
		}
		
		public void incrementExceptions()
		{
			incrementMetricValue("exceptions", 1);
		}
		
		public void incrementNumSLABreaches() 
		{
			incrementMetricValue("numSLABreaches", 1);
		}
	}
	
	/**
	 * Its key nests the client under an Organization group; the client's own metrics map is never
	 * filled, its key feeds the method-client pairs.
	 */
	private static class VirtualClient extends VirtualEntity {
		VirtualClient(String name, String orgName, String displayName) {
			super(clientKey(name, orgName, displayName));
		}
		
		private static MetricGroupKey clientKey(String name, String orgName, String displayName) {
			MetricGroupKey groupKey = new MetricGroupKey("Client", name, displayName, new MetricGroupKey("Organization", orgName));
			// The lookup is made only for its effect of touching the client's group in the shared
			// cache while the key is built.
			metricsCache.get(groupKey);  // Create organization groups in a convenient place
			return groupKey;
		}
	}
	
	/**
	 * A remote host shared by every service that maps to the same host:port, counting
	 * transactions, byte volumes and response times.
	 */
	private static class VirtualTargetServer extends VirtualEntity
	{
		/**
		 * Running response-time count, total, min and max for the window; a min of 0 means none
		 * recorded.
		 */
		private Map<String, Integer> respTime = new HashMap<String, Integer>();
				
		VirtualTargetServer(String name) {
			super(new MetricGroupKey("TargetServer", name));
			respTime.put("respTimeCount", 0);
			respTime.put("respTimeTotal", 0);
			respTime.put("respTimeMin", 0);
			respTime.put("respTimeMax", 0);
		}
		
		public void incrementNumMessages(VirtualRequestState state, int responseTime, int respCode, int volumeBytesIn, int volumeBytesOut) 
		{
			incrementMetricValue("numTransactions", 1);
			incrementMetricValue("volumeBytesIn", volumeBytesIn);
			incrementMetricValue("volumeBytesOut", volumeBytesOut);
			
			// respTime values
			int respTimeCount = respTime.get("respTimeCount");
			int respTimeTotal = respTime.get("respTimeTotal");
			int respTimeMin = respTime.get("respTimeMin");
			int respTimeMax = respTime.get("respTimeMax");

			respTimeTotal += responseTime;
			++respTimeCount;
			// With 300 ms then 150 ms the window shows min 150, max 300 and average (450 / 2) 225.
			respTimeMin = respTimeMin == 0 ? responseTime : Math.min(respTimeMin, responseTime);
			respTimeMax = Math.max(respTimeMax, responseTime);

			respTime.put("respTimeCount", respTimeCount);
			respTime.put("respTimeTotal", respTimeTotal);
			respTime.put("respTimeMin", respTimeMin);
			respTime.put("respTimeMax", respTimeMax);
			
			setMetricValue("respTimeMin", respTimeMin);
			setMetricValue("respTimeMax", respTimeMax);
			setMetricValue("respTimeAvg", respTimeTotal / respTimeCount);
		}
	
		/**
		 * Clears the response-time tracker as well as the inherited maps so averages restart each
		 * window.
		 */
		@Override
		public void nextTimewindow() {
			super.nextTimewindow();
			respTime.put("respTimeTotal", 0);
			respTime.put("respTimeCount", 0);
			respTime.put("respTimeMin", 0);
			respTime.put("respTimeMax", 0);
		}
	}
	
	/**
	 * A service with its own protocol, response-time profile and activity chance. It owns the
	 * method-client pairs and the target servers its messages go to.
	 */
	private static class VirtualService extends VirtualEntity
	{
		private static final int INCR = 200;
		private static final double STDDEV = 6.0;
		private static final double DEFAULT_RESPONSE_TIME_STDDEV = 30.0;
		
		private MessageGenerator.Protocol proto;
		private VirtualGateway gw;
		private List<VirtualMethodClient> methodClients = new ArrayList<VirtualMethodClient>();
		private List<VirtualTargetServer> vhosts = new ArrayList<VirtualTargetServer>();
		
		/**
		 * Mean response time drawn once per service in the range 200..1199 ms.
		 */
		private int responseTimeMean = RAND.nextInt((int)TimeUnit.SECONDS.toMillis(1)) + INCR;
		/**
		 * Per-service activity percentage, a normal draw around the configured chance with spread
		 * 6, so services differ in how often they are busy.
		 */
		private int chanceServiceIsActive = (int) nextGaussian(chanceAServiceIsActive, STDDEV);
		private double responseTimeStdDev = DEFAULT_RESPONSE_TIME_STDDEV;
		
		VirtualService(VirtualGateway gateway, String nameIn) {
			super(new MetricGroupKey("Service", nameIn));
			gw = gateway;
			// Chosen once per service, so all its messages use the formats of one protocol.
			proto = MessageGenerator.Protocol.values()[RAND.nextInt(MessageGenerator.Protocol.values().length)];
		}
		
		public void addVirtualHost(VirtualTargetServer vhost) {
			vhosts.add(vhost);
		}
		
		public void addMethodClient(String method, String clientName, String clientOrgName, String clientDisplayName) {
			VirtualMethod vMethod = new VirtualMethod(method, this);
			VirtualClient vClient = new VirtualClient(clientName, clientOrgName, clientDisplayName);
			methodClients.add(new VirtualMethodClient(vMethod, vClient));
		}
		
		/**
		 * Null when the service has no target server, which happens when its URL could not give a
		 * host.
		 */
		public VirtualTargetServer getNextVirtualRemoteHost() {
			if (vhosts.size() > 0) {
				int index = RAND.nextInt(vhosts.size());
				return vhosts.get(index);
			}
			return null;
		}
		
		/**
		 * Attributes one message to a randomly chosen method-client pair and the system overview,
		 * and to vhost when one is given. There must be at least one pair, since Random.nextInt
		 * rejects a bound of 0.
		 */
		public void incrementNumMessages(VirtualTargetServer vhost, VirtualRequestState state, 
			int respTime, int respCode, int volumeBytesIn, int volumeBytesOut) 
		{
			VirtualMethodClient methodClient = methodClients.get(RAND.nextInt(methodClients.size()));
			
			// numMessages
			methodClient.incrementNumMessages();
			
			// processingTime
			methodClient.setMinMaxAvgValueMetricValue("processingTime", respTime);
			
			// successes/failures
			if (state == VirtualRequestState.Success) {
				gw.getVirtualSystemOverview().incrementSuccesses();;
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
		
		public byte[] generateMessage(Map<String, String[]> replaces) {
			return MessageGenerator.generate(proto, replaces);
		}
		
		/**
		 * The absolute value folds negative draws back to positive, for example a mean of 600 ms
		 * with spread 30 mostly gives 540..660 ms.
		 */
		public int generateResponseTime() {
			return Math.abs((int) nextGaussian(responseTimeMean, responseTimeStdDev));
		}
	
		/**
		 * Weekends use a quarter of the chance and Mondays and Fridays 80%, so a chance of 20
		 * gives 5, 16 and 20.
		 */
		public boolean generateIsActive(Calendar calendar)
		{
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			
			if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
				final int four = 4;
				return testProbability(chanceServiceIsActive / four);
			} else if (dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.FRIDAY) {
				final double pointEight = 0.8;
				return testProbability((int)(chanceServiceIsActive * pointEight));
			} else {
				return testProbability(chanceServiceIsActive);
			}
		}
		
		/**
		 * Only the method-client pairs are written; the service's own metrics map is not pushed.
		 */
		@Override
		public int writeTimeWindow() {
			int count = 0;
			for (VirtualMethodClient methodClient : methodClients) {
				count += methodClient.writeTimeWindow();
			}
			return count;
		}
	
		/**
		 * Resets the method-client pairs too, since writeTimeWindow above is their only path to
		 * the database.
		 */
		@Override
		public void nextTimewindow() {
			super.nextTimewindow();
			for (VirtualMethodClient methodClient : methodClients) {
				methodClient.nextTimewindow();
			}
		}
	}
	
	/**
	 * Exists for its key, a Method group under the parent service, which the method-client pair
	 * nests under.
	 */
	private static class VirtualMethod extends VirtualEntity 
	{
		VirtualMethod(String name, VirtualService parent) {
			super(new MetricGroupKey("Method", name, null, parent.getGroupKey()));
		}
	}
	
	/**
	 * The entity that receives per-call counts; its key carries the client name and display name
	 * and sits under the method's key.
	 */
	private static class VirtualMethodClient extends VirtualEntity
	{
		VirtualMethodClient(VirtualMethod method, VirtualClient client) {
			super(new MetricGroupKey("MethodClient", client.getGroupKey().name, client.getGroupKey().displayName, method.getGroupKey()));
		}
		
		public void incrementNumMessages()
		{
			incrementMetricValue("numMessages", 1);
		}
		
		public void incrementSuccesses()
		{
			incrementMetricValue("successes", 1);
		}
		
		public void incrementFailures()
		{
			incrementMetricValue("failures", 1);
		}
		
		public void incrementExceptions()
		{
			incrementMetricValue("exceptions", 1);
		}
	}
	
	/**
	 * Root of the simulation. It registers services and target servers, pulses them with traffic
	 * and writes and resets them once per window.
	 */
	private static class VirtualGateway
	{
		private VirtualSystemOverview virtualSystemOverview = new VirtualSystemOverview();
		private Map<String, VirtualTargetServer> remoteHosts = new HashMap<String, VirtualTargetServer>();
		private Map<String, VirtualService> services = new HashMap<String, VirtualService>();
		/**
		 * Toggled by each SLA alert so raises and clears alternate, starting with a raise.
		 */
		private boolean slaAlerted = false;
		
		public VirtualSystemOverview getVirtualSystemOverview() {
			return virtualSystemOverview;
		}
		
		public void addService(String serviceName) {
			if (!services.containsKey(serviceName)) {
				services.put(serviceName, new VirtualService(this, serviceName));
			}
		}
		
		/**
		 * Reduces the URL to "host:port", using 80 when no port is given, and links the shared
		 * target server for that key to the service. Localhost URLs, malformed URLs and unknown
		 * services add no link.
		 */
		public void addRemoteHost(String serviceName, String remoteHostUrl) {
			String remoteHost = null;
			try {
				URL rurl = new URL(remoteHostUrl);
				if (rurl.getHost().toLowerCase().compareTo("localhost") != 0) {
					remoteHost = rurl.getHost();
					remoteHost += ":";
					if (rurl.getPort() > 0)
						remoteHost += String.valueOf(rurl.getPort());
					else
						remoteHost += "80";
				}
			} catch (MalformedURLException ex) {
				return;
			}
			
			if (remoteHost == null)
				return;
			
			VirtualTargetServer vhost = null;
			// Services with the same host:port share one target server object, and its counts
			// combine their traffic.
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
		
		public void addMethodClient(String serviceName, String methodName, String clientName, String clientOrgName, String clientDisplayName) {
			if (services.containsKey(serviceName)) {
				services.get(serviceName).addMethodClient(methodName, clientName, clientOrgName, clientDisplayName);
			}
		}
				
		public void nextTimewindow() {
			virtualSystemOverview.nextTimewindow();
			for (Map.Entry<String, VirtualTargetServer> entry : remoteHosts.entrySet()) {
				entry.getValue().nextTimewindow();
			}
			for (Map.Entry<String, VirtualService> entry : services.entrySet()) {
				entry.getValue().nextTimewindow();
			}
		}
		
		/**
		 * Returns -1 after resetting when the window already exists, otherwise the number of
		 * values cached across the overview, servers and services.
		 */
		public int writeTimeWindow(Date timestamp) {
			long ts = timestamp.getTime();
			if (timeWindowExists(ts, 1)) {
				nextTimewindow();
				return -1;
			}
			
			int count = virtualSystemOverview.writeTimeWindow();
			for (Map.Entry<String, VirtualTargetServer> entry : remoteHosts.entrySet()) {
				count += entry.getValue().writeTimeWindow();
			}
			for (Map.Entry<String, VirtualService> entry : services.entrySet()) {
				count += entry.getValue().writeTimeWindow();
			}
			// Reset must follow the writes, or the window's values would be gone before they
			// reached the cache.
			nextTimewindow();
			return count;
		}
		
		/**
		 * Adds one round of simulated traffic for the window at calendar: each service active by
		 * its weekday chance sends a random number of messages, each possibly failing, audited or
		 * alerting.
		 */
		public void pulse(Calendar calendar) {
			virtualSystemOverview.incrementActive();
			// Refreshed each pulse so ${DATE} in generated messages shows the current wall-clock
			// time.
			TrafficDataGenerator.replacements.put("DATE", new String[] { new Date().toString() });
			
			for (Map.Entry<String, VirtualService> entry : services.entrySet()) {

				VirtualService vservice = entry.getValue();
				
				if (!vservice.generateIsActive(calendar)) {
					continue;
				}
				
				// number of messages in this pulse
				double mean = 6.0;
				double stddev = 5.0;
				
				// Normal draw with mean 6 and spread 5, truncated: 8.7 gives 8 messages, and any
				// draw below 1 gives none.
				int numMessages = (int) nextGaussian(mean, stddev);
				while (numMessages > 0) {
					--numMessages;
					
					VirtualRequestState state = VirtualRequestState.Success;
					int respTime = 0;
					int respCode = Response.Status.OK.getStatusCode();
					int volumeBytesIn = 0;
					int volumeBytesOut = 0;
					
					VirtualTargetServer vhost = vservice.getNextVirtualRemoteHost();					
					if (vhost != null) {
						TrafficDataGenerator.replacements.put("HOST", new String[] { vhost.getGroupKey().name });
						TrafficDataGenerator.replacements.put("HOSTNAME", new String[] { vhost.getGroupKey().name.split(":")[0] });
					}
					
					byte[] payload = vservice.generateMessage(TrafficDataGenerator.replacements);
					
					CorrelationID correlationId = new CorrelationID(null);
					String messageId = "Id-" + correlationId.toString();
					
					// Non-success is split by a normal draw with spread 0.5: beyond ±1, two
					// spreads out, is an Exception keeping code 200, about 5% of cases; otherwise
					// a Fail with code 500.
					if (testProbability(chanceAServiceDoesNotSucceed)) {
						
						// choose between failure and exception
						double failStddev = 0.5;
						double gfail = nextGaussian(0, failStddev);
						if (gfail < -1.0 || gfail > 1.0) {
							state = VirtualRequestState.Exception;
							respCode = Response.Status.OK.getStatusCode();
						} else {
							state = VirtualRequestState.Fail;
							respCode = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
						}
						
						// The id has the shape 8 hex chars, ':', 11 hex chars, ':-', 4 hex chars,
						// made by genRandomString.
						int length1 = 8;
						String id = genRandomString(length1);
						id += ":";
						int length2 = 11;
						id += genRandomString(length2);
						id += ":-";
						int length3 = 4;
						id += genRandomString(length3);
						
						// Audit and alert steps need a target server and pass their own chance
						// tests in turn; a failed message is logged at level 2.
						if (vhost != null && testProbability(chanceAServiceAuditsAMessage)) {
							
							logMessage(calendar, correlationId, 2, vhost, entry.getValue().getGroupKey().name, payload);
							if (testProbability(chanceAServiceAlerts)) {
								
								String alertMessage = null;
								AlertEntry alert = null;
								
								if (!testProbability(chanceAServiceAlertIsSLA)) {
									
									// Plain alerts carry state 2 for a Fail and 1 for an
									// Exception, with random text from ALERT_MESSAGES.
									int alertState = 2;
									if (state == VirtualRequestState.Exception)
										alertState = 1;
									int index = RAND.nextInt(ALERT_MESSAGES.length);
									
									alertMessage = ALERT_MESSAGES[index];
									alert = new AlertEntry(id, calendar.getTimeInMillis(), alertState, messageId, alertMessage, null, null, null);
								} else {
									
									@SuppressWarnings("unchecked")
									Selector<String> template = null;
									// Only the raise counts toward numSLABreaches on the system
									// overview, so a raise and its clear count once.
									if (!slaAlerted) {
										slaAlerted = true;
										template = ALERT_SLA_MESSAGES[0];
										virtualSystemOverview.incrementNumSLABreaches();
									} else {
										slaAlerted = false;
										template = ALERT_SLA_MESSAGES[1];
									}
									Map<String, Object> props = new HashMap<String, Object>();
									props.put("sla.name", entry.getValue().getGroupKey().name);
									props.put("sla.time", new Date().toString());
									// Fills ${sla.name} with the service name and ${sla.time} with
									// the current time.
									alertMessage = template.substitute(new Dictionary.MapAs(props));
									
									new SlaBreachAlertMessage(id, alertMessage, null, null);
								}
							}
						}
					} else {
						// Successful messages can also be audited, at level 1 with text from the
						// success table.
						if (vhost != null && testProbability(chanceAServiceAuditsAMessage)) {
							logMessage(calendar, correlationId, 1, vhost, entry.getValue().getGroupKey().getName(), payload);
						}
					}
					
					// simulate numbers
					respTime = vservice.generateResponseTime();
					// Bytes in is the generated payload size; bytes out is a normal draw around
					// 400 with spread 15.
					volumeBytesIn = payload.length;
					int bytesOutMean = 400;
					double bytesOutStddev = 15.0;
					volumeBytesOut = (int) nextGaussian(bytesOutMean, bytesOutStddev);
					
					vservice.incrementNumMessages(vhost, state, respTime, respCode, volumeBytesIn, volumeBytesOut);
					
					// Disposed at the end of each message, after any audit has used it.
					correlationId.dispose();
				}
			}
		}
	}
	
	/**
	 * Builds a request as bytes by picking one format for the protocol and filling its ${NAME}
	 * placeholders from a map of candidate values.
	 */
	public static class MessageGenerator {
		
		public enum Protocol { HTTP, SOAP, REST };
		
		/**
		 * Rows follow Protocol ordinal order, HTTP, SOAP, REST, so reordering either the enum or
		 * these rows mismatches them.
		 */
		private static final String[][] MESSAGE_FORMATS = {
			{
				"GET /${FUNCTION}?${QUERY} HTTP/1.1\r\nContent-Type: text/html\r\nUser-Agent: ${USERAGENT}\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: ${LANG},en;q=0.5\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nAccept-Encoding: gzip, deflate\r\nHost: demo-gateway.example:8080\r\nConnection: keep-alive\r\n\r\n",
				"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nUser-Agent: ${USERAGENT}\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: ${LANG},en;q=0.5\r\nAccept-Encoding: gzip, deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nHost: demo-gateway.example:8080\r\nConnection: keep-alive\r\n\r\nname=${USERNAME}&${QUERY}"
			},{
				"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\nUser-Agent: Gateway\r\nHost: demo-gateway.example:8080\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n<soap12:Body>\r\n<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\"/>\r\n</soap12:Body>\r\n</soap12:Envelope>\r\n",
				"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\nUser-Agent: Gateway\r\nHost: demo-gateway.example:8080\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n<soap12:Body>\r\n<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\">\r\n<tns:ID>${ID}</tns:ID>\r\n</tns:${FUNCTION}>\r\n</soap12:Body>\r\n</soap12:Envelope>\r\n"	
			},{
				"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: demo-gateway.example:8080\r\n\r\n{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",
				"PUT /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: demo-gateway.example:8080\r\n\r\n{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",
				"GET /${FUNCTION}/${ID} HTTP/1.1\r\nContent-Type: application/json\r\nDate: ${DATE}\r\nAccept: application/json,application/xml\r\nContent-Type: application/json\r\nUser-Agent: ${USERAGENT}\r\nHost: demo-gateway.example:8080\r\n\r\n",
				"DELETE /${FUNCTION}/${ID} HTTP/1.1\r\nDate: ${DATE}\r\nAccept: application/json,application/xml\r\nContent-Type: application/json\r\nUser-Agent: ${USERAGENT}\r\nHost: demo-gateway.example:8080\r\n\r\n",
				"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: demo-gateway.example:8080\r\n\r\n{\"date\": \"${DATE}\", \"index\":\"${ID}\"}"
			}
		};	
		/**
		 * Group 1 is the whole placeholder such as "${ID}", group 2 the bare name "ID".
		 */
		private static final Pattern PATTERN = Pattern.compile("(\\$\\{(\\w+)\\})");
		
		public static byte[] generate(Protocol proto, Map<String, String[]> replaces) {
			String[] formats = MESSAGE_FORMATS[proto.ordinal()];
			int msg = RAND.nextInt(formats.length);
			String format = formats[msg]; 		
			String message = replace(format, replaces);
			// Encoded with the platform default charset.
			return message.getBytes();
		}
		
		/**
		 * Copies the text between matches and substitutes each known placeholder. The first use of
		 * a name picks a random value and later uses in the same message reuse it, so ${FUNCTION}
		 * in path and body agree. Unknown names are left as written, and a name mapped to a null
		 * array fails.
		 */
		private static String replace(String source, Map<String, String[]> replaces) {
			Matcher matcher = PATTERN.matcher(source);
			int i = 0;
			StringBuilder builder = new StringBuilder();
			Map<String, String> map = new HashMap<String, String>();
			while (matcher.find()) {
				String key = matcher.group(2);
				builder.append(source.substring(i, matcher.start()));
				if (replaces.containsKey(key)) {
					String value = null;
					if (map.containsKey(key)) {
						value = map.get(key);
					} else {
						String[] options = replaces.get(key);
						value = options[RAND.nextInt(options.length)];
						map.put(key, value);
					}
					builder.append(value);
				} else {
					builder.append(matcher.group(1));
				}
				// Moving i past the match lets the next iteration, or the final append, copy only
				// text not yet copied.
				i = matcher.end();
			}
			builder.append(source.substring(i, source.length()));
			return builder.toString();
		}
	}
	
	/**
	 * A Message built from a raw HTTP request: it records verb, version and URI from the request
	 * line and headers and wraps the headers and remaining bytes as the content body.
	 */
	public static class PayloadMessage extends Message {
		private static final long serialVersionUID = -3668405195108191368L;
		
		public PayloadMessage(CorrelationID correlationId, byte[] payload) throws FenlefenException {
			super(correlationId, payload);
			try {
				StringReader reader = new StringReader(new String(payload));
				BufferedReader buffered = new BufferedReader(reader);
				
				String line = null;
				String path = null;
				String host = null;
				String url = null;
				
				int index = 0;
				while ((line = buffered.readLine()) != null) {
					// The request line must have at least three space-separated parts, since
					// parts[1] and parts[2] are read unconditionally.
					if (index == 0) {
						String[] parts = line.split(" ");
						put("http.request.verb", parts[0]);
						path = parts[1];
						if (parts[2].startsWith("HTTP/")) {
							String version = parts[2].split("/")[1];
							put("http.request.version", version);
						}
						// Request line length plus the CRLF, so the stream skip below starts at
						// the first header; this assumes single-byte characters in that line.
						index = line.length() + 2;
					} else if (line.startsWith("Host:")) {
						// Splitting at ':' keeps only the text before any port, so "Host: h:8080"
						// yields "h".
						host = line.split(":")[1].trim();
					} else if (line.startsWith("Content-Type:")&& line.contains("action=")) {
						String actionStr = "action=";
						int start = line.indexOf(actionStr) + actionStr.length();
						int end = line.indexOf('"', start);
						url = line.substring(start, end);
					}
				}
				// de-serialize payload
				ByteArrayInputStream ins = new ByteArrayInputStream(payload);
				ins.skip(index);
				
				// The action URL, when found, takes precedence over host plus path.
				if (url != null) {
					URI uri = new URI(url);
					put("http.request.uri", uri);
				} else if (path != null) {
					URI uri = new URI("http://" + host + path);
					put("http.request.uri", uri);
				} else {
					throw new FenlefenException("Missing path");
				}
				
				HeaderSet headers = new HeaderSet();
				headers.parseMIME(ins);
				ContentType ct = (ContentType)headers.getParsed(ContentType.parser);
				// Without a Content-Type header the body is treated as UTF-8 text/xml.
				if (ct == null) {
					ct = Body.CT_TEXT_XML_UTF8;
				}
				ContentSource cs = new InputStreamContentSource(ins);
				Body body = Body.create(headers, ct, cs);
				
				put("content.body", body);
			} catch (IOException e) {
				throw new FenlefenException("Failed to create Message", e);
			} catch (URISyntaxException e) {
				throw new FenlefenException("Failed to create Message", e);
			}			
		}
	}
	
	/**
	 * Builds an audit log entry for a message: a random filter row picks the text, level 1 uses
	 * the success table and any other level the error table, and the message is completed
	 * afterwards.
	 */
	private static void logMessage(Calendar calendar, CorrelationID correlationId, int level, VirtualTargetServer vhost, String circuitName, byte[] payload) {
		Message msg = null; 
		int index = -1;
		String[] auditMessage = null;
		if (level == 1) {
			
			index = RAND.nextInt(FILTER_AUDIT_MESSAGES.length);
			auditMessage = FILTER_AUDIT_MESSAGES[index];
			
		} else {
			
			index = RAND.nextInt(FILTER_AUDIT_ERROR_MESSAGES.length);
			auditMessage = FILTER_AUDIT_ERROR_MESSAGES[index];
		}
		
		String filterCategory = auditMessage[0];
		String filterType = auditMessage[1];
		String filterName = auditMessage[2];
		int msgIndex = 3;
		String message = auditMessage[msgIndex];
		
		try {
			
			msg = new PayloadMessage(correlationId, payload);
			// Monitoring is switched off on the audit copy.
			msg.put("monitoring.enabled", false);
			
			MessageProcessor proc = new MessageProcessor() {
				
				public boolean invoke(Circuit c, Message m) throws CircuitAbortException {
					return false;
				}
			};
			
			// create LogMessage object
			LogMessage logMessage = new LogMessage(level, msg, proc, circuitName);
			logMessage.setLogText(message);
			logMessage.setFilterName(filterName);
			logMessage.setFilterType(filterType);
			logMessage.setCategory(filterCategory);
			logMessage.setPayload(payload);
			logMessage.setTimeStamp(calendar.getTimeInMillis());
			
		} catch (FenlefenException e) {
			
			e.printStackTrace();
			
		} finally {
			
			if (msg != null) {
				// Runs even when building the log entry failed, as long as the message itself was
				// created.
				msg.complete();
			}
		}
	}
	
	/**
	 * Draws 0..99 and passes when the draw is below chance. A chance of 100 or more always passes
	 * and a chance of 0 or less never does.
	 */
	public static boolean testProbability(int chance) {
		final int probabilityLowerLimit = 100;
		int value = RAND.nextInt(probabilityLowerLimit);
		return (value < chance);
	}
	
	/**
	 * Hex text of a random double's bit pattern, cut or extended by recursion to exactly length
	 * characters; asking for 20 joins one 16-character string with a 4-character one.
	 */
	private static String genRandomString(int length) {
		String str = Long.toHexString(Double.doubleToLongBits(RAND.nextDouble()));
		int strlen = str.length();
		if (length < strlen) {
			return str.substring(0, length);
		} else if (length > strlen) {
			str += genRandomString(length - strlen);
		}
		return str;
	}
	
	/**
	 * Scales a standard normal draw, so about two thirds of results fall within one stddev of
	 * mean.
	 */
	private static double nextGaussian(double mean, double stddev) {
		return mean + stddev * RAND.nextGaussian();
	}
}
