/*
 * Generates synthetic monitoring data for a simulated gateway of services, clients and target
 * servers: metric counts, audit log records and alerts. run() calls setup() once to build the
 * simulated gateway, then calls generate() every 50 ms until shutdown() sets done and notifies.
 * generate() moves a calendar clock forward in minTwInterval steps from a start point taken from
 * the demo.hours system property. At each step it calls VirtualGateway.pulse to record random
 * traffic into the VirtualEntity buckets, and when the clock reaches the end of a time window it
 * writes those buckets through MetricsManager and clears them. Once the clock reaches the current
 * time, generation switches to realtime mode, in which entities update their MetricGroup directly.
 * Name lists, probabilities and message tokens are static, so every instance shares them.
 */
package com.fenlefen.reporting.rtm;

import com.fenlefen.alert.AlertManager;
import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.api.common.TimeSpan;
import com.fenlefen.api.common.WebDate;
import com.fenlefen.circuit.Circuit;
import com.fenlefen.circuit.CircuitAbortException;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageProcessor;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.FenlefenException;
import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.CorrelationID;
import com.fenlefen.dwe.InputStreamContentSource;
import com.fenlefen.el.SelectorString;
import com.fenlefen.es.EntityStore;
import com.fenlefen.log.LogFormatter;
import com.fenlefen.log.LogManager;
import com.fenlefen.log.LogMessage;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.reporting.metricsmanagement.MetricsManager;
import com.fenlefen.reporting.rtm.api.MetricException;
import com.fenlefen.reporting.rtm.api.MetricGroup;
import com.fenlefen.reporting.rtm.api.MetricGroupType;
import com.fenlefen.reporting.rtm.api.MetricGroupTypeRegistry;
import com.fenlefen.reporting.rtm.api.MetricType;
import com.fenlefen.reporting.rtm.api.MetricTypeRangeCount;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

public class MetricsGenerator implements Runnable
{
	/**
	 * Set by shutdown() while holding this object's monitor; run() checks it before each
	 * generation pass and stops looping once it is true.
	 */
	private boolean done = false;

	/**
	 * Target counts read only by setup(): explicitly configured service names are used first and
	 * the remainder is generated, each service getting this many generated clients.
	 */
	private int numServices = 0;
	private int numClientsPerService = 0;

	private MetricsManager metricsManager;

	/**
	 * Timeout of the wait between generation passes; notify() from shutdown() can end the wait
	 * early.
	 */
	private static final int THREAD_SLEEP=50; // milliseconds
	
	/**
	 * Generation clock. setup() aligns it to a window boundary and shifts it back by the demo
	 * offset; it then advances by minTwInterval for each pulse or skipped step.
	 */
	private Calendar calendar = new GregorianCalendar();
	/**
	 * End instant of the window being filled; when the clock reaches it, the buffered buckets are
	 * written and this moves forward by twInterval, or by minTwInterval in realtime mode.
	 */
	private Calendar calendarNextTw = new GregorianCalendar(); //used to track generation window
	
	/**
	 * Seconds per stored window: 300 for window types 0 and 1, 3600 for any other type, as set in
	 * the constructor.
	 */
	private int twInterval = 0; //length for which metrics are generated; 5 minutes or 1 hour
	/**
	 * Seconds the clock moves per pulse, taken as the window length that
	 * GlobalMetricsMonitorWrapper reports for window type 1.
	 */
	private int minTwInterval =
			GlobalMetricsMonitorWrapper.getTimeWindowLengthInSecondsForTWType(1);
	
	/**
	 * Window type reported by the MetricsManager; it is passed to timewindowExists and
	 * writeTimeWindow, and type 1 selects the short-window bucket set in each entity.
	 */
	private int twType = 0;
	
	// whether we write directly to the datastore or not
	private boolean realtime = false;
	/**
	 * True only for the first generate() pass after realtime is entered, so that pass moves both
	 * clocks onto rtTimeWindow and later passes do not.
	 */
	private boolean realtimeSwitch = false;
	/**
	 * Boundary of real time. setup() sets it to the aligned start of the current window, before
	 * any demo offset; in realtime mode each pass recomputes it as now rounded down to a
	 * minTwInterval step.
	 */
	private Date rtTimeWindow = null;

    /**
     * Outcome of one simulated request: pulse gives Fail response code 500 and Exception response
     * code 200.
     */
    private enum VirtualRequestState { Success, Fail, Exception }
	
    /**
     * Maps a template token name to its candidate values for MessageGenerator.replace. setup()
     * rebuilds it, pulse refreshes DATE on every step and sets HOST and HOSTNAME for each request
     * that has a target server.
     */
    private static Map<String, String[]> replacements = new HashMap<String, String[]>();

    /**
     * Percentages tested by testProbability. They are static, so the setters change them for every
     * instance; this one is only the mean from which each VirtualService draws its own activity
     * chance when it is created.
     */
    private static int CHANCE_A_SERVICE_IS_ACTIVE = 20;
    private static int CHANCE_A_SERVICE_DOES_NOT_SUCCEED = 5;
    private static int CHANCE_A_SERVICE_ALERTS = 5;
    private static int CHANCE_A_SERVICE_ALERT_IS_SLA = 10;
    private static int CHANCE_A_SERVICE_AUDITS_A_MESSAGE = 10;
	
    /**
     * Candidate values for the FUNCTION token, set only through setFunctionNames; setup() puts
     * whatever array is present at that moment into replacements.
     */
    private static String[] message_functions = null;

    /**
     * Names used as given for the first services; the prefix, root and suffix lists are joined by
     * generate() to make the remaining names, and a null list adds nothing to a name.
     */
    private static String[] service_names = null;
    private static String[] service_prefix = null;
    private static String[] service_root = null;
    private static String[] service_suffix = null;
	
	// Alerts, SLAs and Audits
	/////////////////////////////////
    
    private static final String[] alert_messages = new String[] {
    	"Authentication service down",
    	"Too many failed login attempts",
    	"Repeat nonce",
    	"Replay attack",
    	"Remote server is down: Timeout",
    	};
    
    /**
     * Index 0 raises and index 1 clears an SLA alert; pulse alternates between them and fills
     * ${sla.name} and ${sla.time} from a property map.
     */
    private static final SelectorString<?>[] alert_sla_messages = new SelectorString<?>[] {
        	new SelectorString("Raising a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Percentage: 12%. Time: ${sla.time}.",String.class),
        	new SelectorString("Clearing a Comms Failure SLA Alert. Alert details are as follows:- SLA Name: ${sla.name}. Requirement: No more than 10% of requests may result in a comms failure. Current Percentage: 2%. Clearance Time: ${sla.time}.",String.class),
    	};
    
// [category, filter type, filter name, audit message]
	private static final String[][] filter_audit_messages = new String[][] {
		{"content-filtering","LogMessagePayload","Log Message Payload","The filter 'Log Message Payload' logged the message payload"},

		{"authentication","HttpBasicFilter","HTTP Basic","HTTP basic authentication succeeded"},
		{"authentication","HttpDigestFilter","HTTP Basic","HTTP digest authentication succeeded"},
		
		{"security","DecryptFilter","Decrypt Message","Successfully decrypted message"},
		{"security","VerifySignatureFilter","Verify Signature","Successfully verifyied signature"},
		
		{"authorization","AuthorizationFilter","Authorization Filter","Successfully authorized user"},
		
		{"content-filtering","IPAddressFilter","IP Address Filter","Successfully authorized IP address"},
		{"content-filtering","JSONAttributeFilter","JSON Attribute Filter","Successfully parseed JSON request"},

		{"authorization","AuthorizationFilter","Authorization Filter","Successfully authorized IP address"},

		{"content-filtering","VirusFilter","Virus Filter","No virus found in message"},
		
		{"security","SSLFilter","SSL Filter","SSL authentication passed"},

		{"security","X509Filter", "X509 Filter", "X.509 Authorization passed"},
		{"security","CRLFilter","CRL Filter","X.509 Certificate not revoked"},

		{"security","XMLIntegrityFilter","XML Integrity Filter","Signature verification passed"},
		{"authentication","WebServiceAuthFilter","Web Service Authentication Filter","Authenticated using the WS Username token"},
	};

	/**
	 * Same four-column layout as the rows above; logMessage picks one of these for level-1 records
	 * written after failed or excepted requests, and the rows above for level 3.
	 */
	private static final String[][] filter_audit_error_messages = new String[][] {
		{"authentication","HttpBasicFilter","HTTP Basic","HTTP basic authentication failed"},
		{"authentication","HttpDigestFilter","HTTP Basic","HTTP digest authentication failed"},

		{"security","DecryptFilter","Decrypt Message","Failed to decrypt message"},
		{"security","VerifySignatureFilter","Verify Signature","Failed to verify signature"},
		
		{"authorization","AuthorizationFilter","Authorization Filter","Failed to authorize user"},
		
		{"content-filtering","IPAddressFilter","IP Address Filter","IP-address filtering passed"},
		{"content-filtering","JSONAttributeFilter","JSON Attribute Filter","Failed to parse JSON request"},

		{"security","ReplayFilter","Replay Filter","Message failed; replay"},
		
		{"content-filtering","VirusFilter","Virus Filter","Message contains macro, scanner will stop"},
		
		{"security","SSLFilter","SSL Filter","SSL authentication failed"},

		{"security","X509Filter","X509 Filter","X.509 Authorization failed"},
		{"security","CRLFilter","CRL Filter","X.509 Certificate revoked"},

		{"security","XMLIntegrityFilter","XML Integrity Filter","Signature verification failed"},
		{"authentication","WebServiceAuthFilter","Web Service Authentication Filter","Failed to authenticate using the WS Username token"},
	};

    
    /**
     * Used twice in front of a surname to build client names, so a client name looks like "jk" +
     * "smith" = "jksmith".
     */
    private static final String[] alphabet = new String[] {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};

    // Common surnames used to build client names
    private static final String[] surnames = new String[] {"smith","walsh","walker","moore","lynch","schmidt","meyer","weber","becker","hoffman","schulz","salo","laine","lane","niemi","markel","joel","simon","olsen","lee","eder","auer","wolf","hofer","lang","reiter","reed","thomas","morel","mitchel","gallo","mcfee","rizzo","rossi","russo","oakley","jackson","martin","brown","roy","wilson","clark","johnson","white","cote","taylor","campbell","cooper","jones","lambert","hernandez","garcia","lopez","florez","alvarez","cruz","santo","williams","harris","robinson","baker","adams","carter","regan","reagan","hill","torres","parker","collins","steward","evans","king","lewis","ross","perry","butler","fisher","fletcher","foster","myers","barnes","long","ortiz","cook","edwards","peterson","nelson"};
    
//[FUNCTION], [SOAPVERSION], [QUERY], [ID], [CATEGORY], [LANG], [DATE], [USERNAME]
    private static final String[] message_query = new String[] {
    	"s=xxx&x=100,y=100",
    	"p=1&q=0&id=1234",
    	"article=181023",
    	"loc=1&page=3",
    	"loc=2&page=4",
    	"scale=1",
    	"s=text",
    	"t=txt","t=xml","t=json","t=pdf","t=jpg"
    	};

    private static final String[] message_soap_versions = new String[] { "11", "12"};

    
    /**
     * Candidate values for the ID token in SOAP and REST templates.
     */
    private static final String[] message_random_ids = new String[] {"1183","2138","732","22","1996","2011","A12ZX","38713","972345","951213","61821","3113","13432","233","134","913AER","9132-1234","3112-123134","1","2","3","44","98"};

    // RTM categories
    private static final String[] message_categories = new String[] {"Sales","Marketing","Audit","Finance","Users","Domains","Groups","Accounts","Payrole","Development"};
    
    /**
     * Candidate values for the LANG token in the Accept-Language header of HTTP templates.
     */
    private static final String[] message_language = new String[] {"en-gb","en-us","en-ie","fr","de","es","ja","zh"};

    /**
     * Candidate values for the USERAGENT token in HTTP and REST templates.
     */
    private static final String[] message_user_agents = new String[] {
    	"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:8.0) Gecko/20100101 Firefox/8.0",
		"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.121 Safari/535.2",
		"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Win64; x64; Trident/5.0)",
		"Fenlefen-Generator/1.0",
    	};
    
// Simulated gateway holding services, clients and target servers
    
    private VirtualGateway gateway;
	/**
	 * Reads the window type once and derives twInterval from it: types 0 and 1 give 300 s and, for
	 * example, type 2 gives 3600 s. Both calendars hold the construction instant, which setup()
	 * later aligns.
	 */
	public MetricsGenerator(MetricsManager metricsManager)
	{
		this.metricsManager = metricsManager;
		this.twType = metricsManager.getMetricsTimeWindowType();
		switch(this.twType){
		case 0:
		case 1:		
			this.twInterval = 5 * 60; //5 minutes
			break;
		default:
			this.twInterval = 60 * 60; //1 hour
			break;
		}
	}

	/**
	 * Only the two counts are stored, and they take effect when setup() runs at the start of
	 * run().
	 */
	public void setConfiguration(EntityStore store, int numServices, int numClientsPerService)
	{
		this.numServices = numServices;
		this.numClientsPerService = numClientsPerService;
	}

	
	/**
	 * setup() reads these counts once, so changing them after run() has started adds no services
	 * or clients.
	 */
	public void setNumServices(int num)
	{
		this.numServices = num;
	}
	public void setNumClientsPerService(int num)
	{
		this.numClientsPerService = num;
	}

	/**
	 * Splits on each single space or comma, so "a, b" yields "a", "" and "b", and the empty entry
	 * can be picked as a FUNCTION value.
	 */
	public void setFunctionNames(String names) 
	{
		message_functions = names.split("[ ,]");
	}
	
	/**
	 * An empty argument leaves the earlier list in place; otherwise the same single-character
	 * split as setFunctionNames applies.
	 */
	public void setServiceNames(String names) 
	{
		if (names.length() > 0) service_names = names.split("[ ,]");
	}
	
	/**
	 * Prefix, root and suffix lists are each combined one random element at a time by generate();
	 * like the others, an empty argument is ignored.
	 */
	public void setServicePrefixNames(String names) 
	{
		if (names.length() > 0) service_prefix = names.split("[ ,]");
	}

	public void setServiceRootNames(String names) 
	{
		if (names.length() > 0) service_root = names.split("[ ,]");
	}

	public void setServiceSuffixNames(String names) 
	{		 
		if (names.length() > 0) service_suffix = names.split("[ ,]");
	}
	
	/**
	 * These setters write static fields, so every generator shares the change; a value is a
	 * percentage compared against a draw from 0 to 99.
	 */
	public void setChanceServiceIsActive(int chance)
	{
		MetricsGenerator.CHANCE_A_SERVICE_IS_ACTIVE = chance;
	}

	public void setChanceServiceDoesNotSucceed(int chance)
	{
		MetricsGenerator.CHANCE_A_SERVICE_DOES_NOT_SUCCEED = chance;
	}

	public void setChanceServiceAlerts(int chance)
	{
		MetricsGenerator.CHANCE_A_SERVICE_ALERTS = chance;
	}

	public void setChanceServiceAlertIsSLA(int chance)
	{
		MetricsGenerator.CHANCE_A_SERVICE_ALERT_IS_SLA = chance;
	}
	
	public void setChanceServiceAudits(int chance)
	{
		MetricsGenerator.CHANCE_A_SERVICE_AUDITS_A_MESSAGE = chance;
	}
	
    /**
     * Builds count names by joining one random element from each non-null array, retrying up to
     * 100 draws while the result is already in names. It returns the last name built, added or
     * not. For example, with arrays {"My"}, {"Order","Stock"}, {"Service"} and count 3, the third
     * name can only repeat one of the first two, so after 100 draws it is dropped and names ends
     * with 2 entries.
     */
    private static String generate(int count, List<String> names, String[] ... arrays)
    {
    	String name = null;
    	while(count > 0){
    		int tries = 0;
    		do{
    			name = "";
            	for(String[] array : arrays) if(null != array) name += array[rand.nextInt(array.length)];
    		}while(names.contains(name) && ++tries < 100);
    		count--;
    		// Empty names, and names still repeating a listed one after 100 picks, are not added,
    		// but they still count toward count.
    		if (name.length() >0 && !names.contains(name)) names.add(name);
    	}        	
    	return name;
    }
	
    /**
     * Must run before generate(), since the gateway is created here. It aligns the clock, applies
     * the demo offset, sets the first window end and the real-time boundary, builds the token
     * table, and creates services, their remote hosts and their clients.
     */
    private void setup()
    {
        // set calendar clock at the beginning of the current time window
        long millis = this.calendar.getTimeInMillis();
    	// Rounds down to a multiple of the window length counted from the epoch; with twInterval
    	// 300, a clock at 12:07:30 becomes 12:05:00.
    	millis = millis - (millis % (this.twInterval * 1000)); // adjust 
        this.calendar.setTimeInMillis(millis);
        
    	// Zero means generation starts from the aligned current window; a date expression also
    	// leaves this at zero.
    	int hours = 0;
    	
		// tells us how many hours ago we should generate metrics from
		//  0 means generate them from now
		String demoHours = System.getProperty("demo.hours");

		try {
			// A digit-only value is a count of hours back. When the property is absent, calling
			// matches on null throws, the catch logs it, and hours stays 0.
			if(demoHours.matches("^[0-9]+$")){
				hours = Integer.parseInt(demoHours);
			}
			else{
				// otherwise a date expression to start from
				TimeSpan timeSpan = new TimeSpan(new WebDate(demoHours), new WebDate("now"));
				// The start of the span from the expression to now replaces the calendar object
				// that was aligned above.
				this.calendar = timeSpan.getStartCalendar();
			}
		} catch (Exception e) {
				Trace.error("Invalid date expression: " + demoHours);
		}
		
		
		// With demo.hours=24 and an aligned clock of 12:05, generation starts at 12:05 on the
		// previous day.
		this.calendar.add(Calendar.HOUR, -1 * hours);
		
        // set calendar clock onto the end of the next time window
		this.calendarNextTw.setTime(this.calendar.getTime());
		// The first window ends one twInterval after the start, so a 12:05 start with 300 s
		// windows first commits at 12:10.
		this.calendarNextTw.add(Calendar.SECOND, this.twInterval);
		
		this.rtTimeWindow = new Date();
		// millis was computed before the demo offset was applied, so catch-up runs until the
		// current window's start, and only then is realtime entered.
		this.rtTimeWindow.setTime(millis);
		
		
        // The table is static, so the last generator to run setup() decides the FUNCTION entry for
        // every generator.
        replacements = new HashMap<String, String[]>();
        replacements.put("USERAGENT", message_user_agents);
        replacements.put("FUNCTION", message_functions);
        replacements.put("SOAPVERSION", message_soap_versions);
        replacements.put("QUERY", message_query);
        replacements.put("ID", message_random_ids);
        replacements.put("LANG", message_language);
        
        replacements.put("USERNAME", surnames);
        replacements.put("CATEGORY", message_categories);
        
        replacements.put("DATE", new String[] {new Date().toString()});
// services are generated at the beginning
    	gateway = new VirtualGateway(this.metricsManager);
 	
        
    	// Configured names come first and are capped at numServices.
    	List<String> serviceNames = new ArrayList<String>();
    	
    	if(null != service_names){
    		for(String name : service_names){
    			serviceNames.add( name );
    			if(serviceNames.size() >= this.numServices) break;
    		}
    	}

    	int numToGenerate = this.numServices - serviceNames.size();
    	// With numServices 5 and two configured names, three more are generated; fewer unique
    	// combinations give fewer services.
    	if(numToGenerate > 0) generate( numToGenerate, serviceNames, service_prefix, service_root, service_suffix);
    	
        for(String serviceName : serviceNames){
        	gateway.addService(serviceName);

        	String host = "http://www." + serviceName.replaceAll("[^\\w+]", "").toLowerCase() + ".com";
        	gateway.addRemoteHost(serviceName, host);
        	
        	List<String> clients = new ArrayList<String>();
        	// Each service gets its own generated list, so the same client name can appear under
        	// several services as separate entities.
        	generate(this.numClientsPerService, clients, alphabet, alphabet, surnames);

        	for(String client : clients) gateway.addClient( serviceName, client);
        }       
    }
    
    /**
     * notify() wakes run() from its timed wait, so the loop sees done without waiting out the rest
     * of the 50 ms; a pass already in progress finishes first.
     */
    public void shutdown()
    {
    	synchronized(this)
    	{
    		this.done = true;
    		this.notify();
    	}
    }

	@Override
	public void run() 
	{
		// With monitoring disabled, run() returns before setup(), so no gateway is built and
		// nothing is generated.
		if(!GlobalMetricsMonitorWrapper.isMonitoringEnabled()){
			return;
		}
		
		// initial setup
		this.setup();
				
		// initial housekeeping
		for(String serviceName : this.gateway.services.keySet()) Trace.info("Configured service for generation: " + serviceName);
				
		// Any exception from a pass is logged and the loop carries on, so one bad pass does not
		// stop generation.
		while(!this.done){
			try{
				this.generate();
			}catch(Exception ex){
				Trace.error("Failed to generate metrics. The error was: " + ex.getMessage());
				Trace.error(ex);
			}
			synchronized(this)
			{
				// Waiting inside the monitor lets shutdown()'s notify cut the pause short; an
				// interrupt is ignored and the loop continues until done is set.
				try { this.wait(THREAD_SLEEP); } catch (InterruptedException e) { };
			}
		}
	}

	//
	// 1) Generate time series between calendar temporary clock and next time window
	// 2) If next time window is real-time, incrementally process time series until real-time
	// 3) Push completed time window metric data to the data store
	// 4) Increment calendar clock to include next time window
	//
	protected void generate()
	{
		// In realtime mode the boundary follows the wall clock; with a 60-second step, a pass at
		// 12:07:30 sets it to 12:07:00.
		if(this.realtime){
			this.rtTimeWindow = new Date();
			long millis = this.rtTimeWindow.getTime();
			millis -= millis % (this.minTwInterval * 1000); // adjust 
			this.rtTimeWindow.setTime(millis);
			// Both clocks are set to the same instant, so this pass runs no pulses and commits
			// nothing. After the boundary next advances by one step, the commit below moves the
			// window end forward by one step, and the following pass pulses once.
			if( this.realtimeSwitch ){
				this.realtimeSwitch = false;
				
				// keep the reference the same
				this.calendar.setTime(this.rtTimeWindow);
				this.calendarNextTw.setTime(this.rtTimeWindow);
			}
		}
		else if ( this.calendarNextTw.getTime().compareTo(this.rtTimeWindow) >= 0 ){
			if(this.calendar.getTime().compareTo(this.rtTimeWindow) < 0){
				this.calendar.add(Calendar.SECOND, this.minTwInterval);
				return;
			}
			Trace.info("Generating real-time data now: " + String.valueOf(this.rtTimeWindow.getTime()));
			this.realtime = true;
			this.realtimeSwitch = true;			
		}
		

		
		// Taken once per pass, so in catch-up mode one pass pulses a whole window; a 300 s window
		// with 60 s steps gives five pulses.
		Date next = this.calendarNextTw.getTime();
		
		// process time series within requested time window
		while(this.calendar.getTime().compareTo(next) < 0){
			// ts is the clock and rt and nt are the seconds remaining to real time and to the
			// window end; they feed the skip test and the trace line.
			long ts = this.calendar.getTime().getTime()/1000L;
			long rt = this.rtTimeWindow.getTime()/1000L - ts;
			long nt = next.getTime()/1000L - ts;
			// A clock past real time, or a window already in the store, is stepped over without a
			// pulse, so stored windows get no new traffic.
			if(rt < 0 || this.metricsManager.timewindowExists( next.getTime(), this.twType)){
				this.calendar.add(Calendar.SECOND, this.minTwInterval);
				continue;
			}
			Trace.info("Generating data for metric timewindow: " + String.valueOf(this.calendar.getTime().getTime()/1000L) + "(" + this.calendar.getTime().toString() + "); next timewindow in: " + nt + "; realtime in: " + rt );
			// Catch-up pulses fill the entity buffers; realtime pulses update the MetricGroups
			// directly.
			this.gateway.pulse(this.calendar, this.realtime);
			this.calendar.add(Calendar.SECOND, this.minTwInterval);
		}
		
		// commit time window (realise that the time window is complete)
		// and calculate data store time series
		if(next.compareTo(this.rtTimeWindow) < 0 && this.calendar.getTime().compareTo(next) >= 0){
			long ts = this.calendarNextTw.getTime().getTime()/1000L;
			Trace.info("Writing metric timewindow: " + this.calendarNextTw.getTime().toString() + "(" + String.valueOf(ts) + ") realtime in: " + String.valueOf( this.rtTimeWindow.getTime()/1000L - ts ) );

			boolean wrote = false;
			// Minute and second are read in the calendar's own time zone; at a full hour the
			// hourly bucket set is also written as window type 2, before the configured type is
			// written.
			if(this.calendarNextTw.get(Calendar.MINUTE) == 0 && this.calendarNextTw.get(Calendar.SECOND) == 0){
				
				Trace.info("Writing 1h");
				if(!this.metricsManager.timewindowExists( this.calendarNextTw.getTime().getTime(), this.twType)){
					wrote = this.gateway.writeTimeWindow(this.calendarNextTw.getTime(), 2, this.realtime);
					if(!wrote){
						ts = this.calendarNextTw.getTime().getTime()/1000L;
						Trace.info("Cannot generate timewindow that already exists: " + String.valueOf(ts));
					}
				}
			}
			
			// Writes the configured type; the gateway checks again and clears the buffers without
			// writing if the window is already stored.
			if(!this.metricsManager.timewindowExists( this.calendarNextTw.getTime().getTime(), this.twType)){
				wrote = this.gateway.writeTimeWindow(this.calendarNextTw.getTime(), this.twType, this.realtime);
				if(!wrote){
					ts = this.calendarNextTw.getTime().getTime()/1000L;
					Trace.info("Cannot generate timewindow that already exists: " + String.valueOf(ts));
				}
			}
			
			// Catch-up moves a whole window ahead, while realtime commits once per step.
			if(!this.realtime){
				this.calendarNextTw.add(Calendar.SECOND, this.twInterval);
			}else{
				this.calendarNextTw.add(Calendar.SECOND, this.minTwInterval);
			}			
		}
	}
		
	/**
	 * Running statistics for one bucket and one window set; -1 marks that no sample has arrived,
	 * and callers pass no zero values into it.
	 */
	private static class MinMaxAvgValue
	{
		public int count = 0;
		public int total = 0;
		public int min = -1;
		public int max = -1;

		/**
		 * Returns to the no-sample state at window rollover; the map entry holding this object is
		 * kept.
		 */
		public void clear(){ this.total = this.count = 0; this.max = this.min = -1;}		
	}

	/**
	 * Base for every simulated metric group. When not in realtime, each sample updates two
	 * buffered sets at once: buckets for window type 1 and buckets1h for any other type. The two
	 * sets are written and cleared independently, so an hourly total keeps growing while short
	 * windows roll over.
	 */
	private static abstract class VirtualEntity
	{
		public VirtualEntity(MetricGroup group)
		{
			this.group = group;
		}
		
		/**
		 * Writes each bucket of the selected set as one metric, with the group's name, its type
		 * and its parent's, and the timestamp in whole seconds, for example 300000 ms becomes 300.
		 * In realtime nothing is written here.
		 */
		public void writeTimeWindow(MetricsManager metricsManager, long timestamp, int twType, boolean realtime)
		{
			if(realtime) return; // leave it to metric group to figure the timestamp out
			
			int ts = (int)(timestamp/1000L);
			// Top-level groups have no parent, so both parent fields go to addMetric as null.
			MetricGroup parent = group.getParent();
			String parentName = null;
			String parentTypeName = null;
			if (parent != null)
			{
				parentName = parent.getName();
				parentTypeName = parent.getMetricGroupType().getName();
			}
			
        	Map<String, Integer> twb = null;
        	// Window type 1 selects the short-window set; every other type selects the hourly set.
        	if(twType == 1) twb = this.buckets;
        	else twb = this.buckets1h;
			
			for (Map.Entry<String, Integer> bucket : twb.entrySet())
			{
				metricsManager.addMetric(group.getName(), group.getMetricGroupType().getName(), parentName, parentTypeName, null, null, bucket.getKey(), bucket.getValue(), ts, twType);
			}
		}

		/**
		 * A gauge: in catch-up mode the value replaces the previous reading in both sets, so a
		 * window keeps its last reading, while in realtime mode it is added to the group instead.
		 */
		public void setBucketValue(String bucket, int value, boolean realtime)
		{
			if(realtime){
				try { group.increment(bucket, value);} catch (MetricException e){ Trace.error(e); }
			}
			else{
				if(bucket.equals("systemMemoryUsed") && !group.getName().equals("System overview")) Trace.error("Wha?");
					this.buckets.put(bucket, value);
				this.buckets1h.put(bucket, value);
			}			
		}

		/**
		 * The realtime flag is not read here, so samples go to the buffered sets in either mode.
		 * Accumulators are created on first sight even for zero, but a zero sample changes
		 * nothing. Samples 200 and 400 give Min 200, Max 400 and Avg 300.
		 */
		public void setMinMaxAvgValueBucketValue(String bucket, int value, boolean realtime)
		{
			MinMaxAvgValue minMaxAvgValue = null;

			if(!this.bucketsMinMaxAvg.containsKey(bucket)){
				this.bucketsMinMaxAvg.put(bucket, new MinMaxAvgValue());				
			}
			if(!this.bucketsMinMaxAvg1h.containsKey(bucket)){
				this.bucketsMinMaxAvg1h.put(bucket, new MinMaxAvgValue());
			}
			if(value == 0){
				return;
			}
			
			// Pass 0 updates the short-window set and pass 1 the hourly set, each with its own
			// accumulator, so clearing one window leaves the other's statistics intact.
			for(int i = 0; i < 2; i++){
			Map<String, Integer> twb = i == 0 ? this.buckets : this.buckets1h;
			minMaxAvgValue = (i == 0 ? this.bucketsMinMaxAvg : this.bucketsMinMaxAvg1h).get(bucket);

			minMaxAvgValue.total += value;
			minMaxAvgValue.count++;
			minMaxAvgValue.min = minMaxAvgValue.min == -1 ? value : Math.min(minMaxAvgValue.min, value);
			minMaxAvgValue.max = minMaxAvgValue.max == -1 ? value : Math.max(minMaxAvgValue.max, value);

			twb.put(bucket + "Min", minMaxAvgValue.min);
			twb.put(bucket + "Max", minMaxAvgValue.max);
			// Integer division, so a total of 5 over 2 samples stores 2.
			twb.put(bucket + "Avg", minMaxAvgValue.total/minMaxAvgValue.count);
			}
		}
		
		/**
		 * A counter: three calls with value 1 leave 3 in both sets; a missing bucket starts at the
		 * given value.
		 */
		public void incrementBucketValue(String bucket, int value, boolean realtime)
		{
			if(realtime){
				try { group.increment(bucket, value); } catch (MetricException e){ Trace.error(e); }
			}else{
				if(buckets.containsKey(bucket)) buckets.put(bucket, value + this.buckets.get(bucket));
				else buckets.put(bucket, value);
				
				if(buckets1h.containsKey(bucket)) buckets1h.put(bucket, value + this.buckets1h.get(bucket));
				else buckets1h.put(bucket, value);
			}
		}
		
		/**
		 * Catch-up mode counts one hit in the range bucket that the group type's range metric
		 * names for the value. If the group type has no metric of that name the sample is dropped,
		 * and the metric found is cast to a range count.
		 */
		public void incrementRangeValue(String rangeName, int value, boolean realtime)
		{
			if(realtime){
				try { group.addSample(rangeName, value); } catch (MetricException e){ Trace.error(e); }
			}
			else{
				MetricGroupType metricGroupType = group.getMetricGroupType();
				
				if(metricGroupType.hasMetricType(rangeName)){
					MetricTypeRangeCount metricTypeRangeCount = (MetricTypeRangeCount)metricGroupType.getMetricType(rangeName);
					// get bucket name for the range the value falls into
					String bucketName = metricTypeRangeCount.getMetricNameForValue(value);
					this.incrementBucketValue(bucketName, 1, realtime);
				}
			}
			
		}
		
		/**
		 * Empties the selected bucket set and resets its accumulators in place; type 1 selects the
		 * short-window set, any other the hourly one.
		 */
		public void nextTimewindow(int twType)
		{
			Map<String, Integer> twb = null;
			Map<String, MinMaxAvgValue> twbMMA = null;
			
        	if(twType == 1){
        		twb = this.buckets;
        		twbMMA = this.bucketsMinMaxAvg;
        	}
        	else{
        		twb = this.buckets1h;
        		twbMMA = this.bucketsMinMaxAvg1h;
        	}
        	
			twb.clear();
			for(Map.Entry<String, MinMaxAvgValue> pair : twbMMA.entrySet()){
				pair.getValue().clear();
			}		
		}
		
		private Map<String, Integer> buckets = new HashMap<String, Integer>();
		private Map<String, MinMaxAvgValue> bucketsMinMaxAvg = new HashMap<String, MinMaxAvgValue>();
		/**
		 * Receives realtime increments and supplies the name, type and parent written with each
		 * stored metric; child entities pass it as their parent group.
		 */
		protected MetricGroup group;

		private Map<String, Integer> buckets1h = new HashMap<String, Integer>();
		private Map<String, MinMaxAvgValue> bucketsMinMaxAvg1h = new HashMap<String, MinMaxAvgValue>();
		
	}

	/**
	 * Gateway-wide group holding host readings taken through Sigar together with the total
	 * successes, failures, exceptions and SLA breaches.
	 */
	private static class VirtualSystemOverview extends VirtualEntity
	{
		private Sigar sigar = new Sigar();
		private Date lastTime = null;
		private int cpuUsed = 0;
		private int systemCpu = 0;
		private int memoryUsed = 0;
		private int systemMemoryUsed = 0;
		private int diskUsedPercent = 0;
		private int systemMemoryTotal = 0;
		private int systemMemoryUsedPercent = 0;

		public VirtualSystemOverview()
		{
			super(new MetricGroup("System overview", "SystemOverview"));
		}
		
		/**
		 * pulse calls this only in catch-up mode. Host readings are refreshed at most once per
		 * second of wall-clock time, so the many rapid pulses of a catch-up pass reuse one set of
		 * readings. A SigarException skips the recording, though active has already been set.
		 */
		public void incrementActive(boolean realtime)
		{
			setBucketValue("active", 1, realtime);
			try{
				Date now = new Date();
				if(this.lastTime == null || now.getTime() - this.lastTime.getTime() > 1000L){
					this.cpuUsed = SystemMonitor.getCpuUsedPercent(this.sigar);
					this.systemCpu = SystemMonitor.getSystemCpuUsedPercent(this.sigar);
					this.systemMemoryUsed = (int)SystemMonitor.getSystemMemoryUsedKB(this.sigar);
					this.systemMemoryTotal = (int)SystemMonitor.getSystemMemoryTotal(this.sigar);
					this.systemMemoryUsedPercent = (int)SystemMonitor.getSystemMemoryUsedPercent(this.sigar);
					this.memoryUsed = (int)SystemMonitor.getMemoryUsedKB(this.sigar);
					this.diskUsedPercent = SystemMonitor.getFileSystemUsedPercent(this.sigar);
					this.lastTime = now;
				}
				
				// CPU and process memory keep per-window min, max and average values, so a window
				// shows the range of readings its pulses saw.
				this.setMinMaxAvgValueBucketValue("systemCpu", this.systemCpu, realtime);
				this.setMinMaxAvgValueBucketValue("cpuUsed", cpuUsed, realtime);
				this.setMinMaxAvgValueBucketValue("memoryUsed", memoryUsed, realtime);
				
				// setBucketValue replaces the value, so each window stores the last reading made
				// before it was written.
				setBucketValue("systemMemoryUsed", systemMemoryUsed, realtime);
				setBucketValue("systemMemoryTotal", systemMemoryTotal, realtime);
				setBucketValue("systemMemoryUsed", systemMemoryUsedPercent, realtime);
				setBucketValue("diskUsedPercent", diskUsedPercent, realtime);
			}
			catch(SigarException ex){
				/* do nothing */
			}
		}

		public void incrementSuccesses(boolean realtime)
		{
			incrementBucketValue("successes", 1, realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			incrementBucketValue("failures", 1, realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			incrementBucketValue("exceptions", 1, realtime);
		}
		/**
		 * pulse calls this only when it raises an SLA alert, not when it clears one.
		 */
		public void incrementNumSLABreaches(boolean realtime)
		{
			incrementBucketValue("numSLABreaches", 1, realtime);
		}		
	}

	/**
	 * Gateway-wide counter incremented once for every simulated request of any service.
	 */
	private static class VirtualServices extends VirtualEntity
	{
		public VirtualServices()
		{
			super(new MetricGroup("AccumalativeWebServiceCount", "Services"));
		}
		
		public void incrementNumMessages(boolean realtime)
		{
			incrementBucketValue("numMessages", 1, realtime);
	    }
	}

	/**
	 * Per service-and-client group whose parent is the service's group, so each written row
	 * carries the service name as its parent.
	 */
	private static class VirtualServiceUsagePerClient extends VirtualEntity
	{
		public VirtualServiceUsagePerClient(VirtualService parent)
		{
			super(new MetricGroup("", "ServiceUsagePerClient", parent.group));
		}
		
		public VirtualServiceUsagePerClient(String name, VirtualService parent)
		{
			super(new MetricGroup(name, "ServiceUsagePerClient", parent.group));
		}
		
		public void incrementNumMessages(boolean realtime)
		{
			incrementBucketValue("numMessages", 1, realtime);
	    }
		public void incrementSuccesses(boolean realtime)
		{
			incrementBucketValue("successes", 1, realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			incrementBucketValue("failures", 1, realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			incrementBucketValue("exceptions", 1, realtime);
		}
	}

	/**
	 * Shared listener group; the gateway creates one for port 8080 and http, and all services use
	 * it.
	 */
	private static class VirtualInboundProtocol extends VirtualEntity
	{
		private VirtualInboundProtocol(String name, MetricGroupType type)
		{
			super(new MetricGroup(name, type));
		}
		
		/**
		 * The type name joins the base name and the protocol, for example "InboundProtocol:http".
		 * If the registry lacks it, a new type is built with copies of the base "InboundProtocol"
		 * metric types.
		 */
		public static VirtualInboundProtocol create(String name, String protocol)
		{
			String type = "InboundProtocol:" + protocol;
	        MetricGroupType metricGroupType = MetricGroupTypeRegistry.getInstance().getMetricGroupType(type);
	        if (metricGroupType == null)
	        {
				MetricGroupType inboundProtocolType = MetricGroupTypeRegistry.getInstance().getMetricGroupType("InboundProtocol");
		        List<MetricType> metricTypes = new ArrayList<MetricType>(inboundProtocolType.getMetricTypes().values());
	            metricGroupType = new MetricGroupType(type, metricTypes);
	        }
	        return new VirtualInboundProtocol(name, metricGroupType);
		}

		public void incrementSuccesses(boolean realtime)
		{
			incrementBucketValue("successes", 1, realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			incrementBucketValue("failures", 1, realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			incrementBucketValue("exceptions", 1, realtime);
		}
	}
	
	/**
	 * Per-client protocol group that forwards each count to the shared protocol entity, so
	 * protocol totals are the sums over all clients.
	 */
	private static class VirtualInboundProtocolUsagePerClient extends VirtualEntity
	{
		private VirtualInboundProtocol virtualInboundProtocol;
		public VirtualInboundProtocolUsagePerClient(String name, VirtualInboundProtocol parent)
		{
			super(new MetricGroup(name, "InboundProtocolUsagePerClient", parent.group));
			this.virtualInboundProtocol = parent;
		}
		public void incrementSuccesses(boolean realtime)
		{
			incrementBucketValue("successes", 1, realtime);
			this.virtualInboundProtocol.incrementSuccesses(realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			incrementBucketValue("failures", 1, realtime);
			this.virtualInboundProtocol.incrementFailures(realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			incrementBucketValue("exceptions", 1, realtime);
			this.virtualInboundProtocol.incrementExceptions(realtime);
		}
		
		@Override
		public void writeTimeWindow(MetricsManager metricsManager, long timestamp, int twType, boolean realtime)
		{
			// The shared protocol entity is written once by the gateway, not again for each client.
			super.writeTimeWindow(metricsManager, timestamp, twType, realtime);
		}
		
		/**
		 * Clearing the shared protocol again for every client gives the same result each time, and
		 * it happens only after the gateway has written all entities.
		 */
		@Override
		public void nextTimewindow(int twType)
		{
			super.nextTimewindow(twType);
			this.virtualInboundProtocol.nextTimewindow(twType);
		}
	}

	/**
	 * A client group with two child groups, one for service usage and one for protocol usage;
	 * every count goes to all three, and through the protocol child to the shared protocol.
	 */
	private static class VirtualClient extends VirtualEntity
	{
		private VirtualServiceUsagePerClient usage = null;
		private VirtualInboundProtocolUsagePerClient protocol = null;
		
		public VirtualClient(String name, VirtualService parent, VirtualInboundProtocol inbound)
		{
			super(new MetricGroup(name, "Client"));
			this.usage = new VirtualServiceUsagePerClient(name, parent);
			this.protocol = new VirtualInboundProtocolUsagePerClient(name, inbound);
		}

		public void incrementNumMessages(boolean realtime)
		{
			this.usage.incrementNumMessages(realtime);
			incrementBucketValue("numMessages", 1, realtime);
		}
		public void incrementSuccesses(boolean realtime)
		{
			this.usage.incrementSuccesses(realtime);
			this.protocol.incrementSuccesses(realtime);
			incrementBucketValue("successes", 1, realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			this.usage.incrementFailures(realtime);
			this.protocol.incrementFailures(realtime);
			incrementBucketValue("failures", 1, realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			this.usage.incrementExceptions(realtime);
			this.protocol.incrementExceptions(realtime);
			incrementBucketValue("exceptions", 1, realtime);
		}

		@Override
		public void writeTimeWindow(MetricsManager metricsManager, long timestamp, int twType, boolean realtime)
		{
			super.writeTimeWindow(metricsManager, timestamp, twType, realtime);
			this.usage.writeTimeWindow(metricsManager, timestamp, twType, realtime);
			this.protocol.writeTimeWindow(metricsManager, timestamp, twType, realtime);
		}

		@Override
		public void nextTimewindow(int twType)
		{
			super.nextTimewindow(twType);
			this.usage.nextTimewindow(twType);
			this.protocol.nextTimewindow(twType);
		}
		
		/**
		 * Processing times go only to the service-usage child, not to the client's own buckets.
		 */
		@Override
		public void setMinMaxAvgValueBucketValue(String bucket, int value, boolean realtime)
		{
			this.usage.setMinMaxAvgValueBucketValue(bucket, value, realtime);
		}
		
	}

	
	/**
	 * Gateway-wide client counter incremented once for every simulated request.
	 */
	private static class VirtualClients extends VirtualEntity
	{
		public VirtualClients()
		{
			super(new MetricGroup("AccumalativeAuthenticatedClientsCount", "Clients"));
		}
		
		public void incrementNumMessages(boolean realtime)
		{
			incrementBucketValue("numMessages", 1, realtime);
	    }
	}

	/**
	 * One entity per host:port, shared by every service that names it; it counts transactions,
	 * byte volumes and range hits for response time and status, and keeps its own response-time
	 * statistics.
	 */
	private static class VirtualTargetServer extends VirtualEntity
	{
		/**
		 * Key 1 holds short-window statistics and key 2 hourly ones; each holds count, total, min
		 * and max, where a min of 0 means no sample yet.
		 */
		private Map<Integer, Map<String, Integer>> respTime = new HashMap<Integer, Map<String, Integer>>();

		public VirtualTargetServer(String name)
		{
			super(new MetricGroup(name, "TargetServer"));
	        
			for(int i = 0; i < 2; i++){
				int twType = i == 0 ? 1 : 2;

				Map<String, Integer> map = new HashMap<String, Integer>();
				map.put("respTimeCount", 0);
				map.put("respTimeTotal", 0);
				map.put("respTimeMin", 0);
				map.put("respTimeMax", 0);
				this.respTime.put(twType, map);
			}
		}
				
		/**
		 * In catch-up mode response times 300 then 100 leave min 100, max 300 and avg 200 in both
		 * bucket sets.
		 */
		public void incrementNumMessages(VirtualRequestState state, int respTime, int respCode, int volumeBytesIn, int volumeBytesOut, boolean realtime)
		{
			incrementBucketValue("numTransactions", 1, realtime);
			incrementBucketValue("volumeBytesIn", volumeBytesIn, realtime);
			incrementBucketValue("volumeBytesOut", volumeBytesOut, realtime);
			incrementRangeValue("respTimeRange", respTime, realtime);
			incrementRangeValue("respStatRange", respCode, realtime);
		
			if(!realtime){
				for(int i = 0; i < 2; i++){
					int twType = i == 0 ? 1 : 2;
					int respTimeCount = this.respTime.get(twType).get("respTimeCount");
					int respTimeTotal = this.respTime.get(twType).get("respTimeTotal");
					int respTimeMin = this.respTime.get(twType).get("respTimeMin");
					int respTimeMax = this.respTime.get(twType).get("respTimeMax");

					respTimeTotal += respTime;
					respTimeCount++;
					// With min at 0 no sample is present yet, so the first response time becomes
					// the minimum.
					respTimeMin = respTimeMin == 0 ? respTime : Math.min(respTimeMin, respTime);
					respTimeMax = Math.max(respTimeMax, respTime);
					
					this.respTime.get(twType).put("respTimeCount", respTimeCount);
					this.respTime.get(twType).put("respTimeTotal", respTimeTotal);
					this.respTime.get(twType).put("respTimeMin", respTimeMin);
					this.respTime.get(twType).put("respTimeMax", respTimeMax);
					
					// Each pass writes its accumulator into the map of its own window type.
					Map<String, Integer> twb = i == 0 ? ((VirtualEntity)this).buckets : ((VirtualEntity)this).buckets1h;
					twb.put("respTimeMin", respTimeMin);
					twb.put("respTimeMax", respTimeMax);
					twb.put("respTimeAvg", respTimeTotal / respTimeCount);
				}
			}
		}
		
		@Override
		public void nextTimewindow(int twType)
		{
			super.nextTimewindow(twType);
			// Resets only the accumulator that matches the cleared bucket set: type 1 selects key
			// 1 and any other type key 2.
			Map<String, Integer> map = this.respTime.get(twType == 1 ? 1 : 2);
			map.put("respTimeTotal", 0);
			map.put("respTimeCount", 0);
			map.put("respTimeMin", 0);
			map.put("respTimeMax", 0);
		}
	}

	/**
	 * One per service name, holding its clients, its target servers, a randomly chosen payload
	 * protocol, and its own response-time mean and activity chance.
	 */
	private static class VirtualService extends VirtualEntity
	{
		public MessageGenerator.Protocol proto;

		private VirtualGateway gw;
		private VirtualInboundProtocol inboundProtocol;
		private List<VirtualClient> subjects = new ArrayList<VirtualClient>();
		private List<VirtualTargetServer> vhosts = new ArrayList<VirtualTargetServer>();
		/**
		 * Uniform between 200 and 1199 ms, fixed for the service's lifetime.
		 */
		private int responseTimeMean = rand.nextInt(1000) + 200; // milliseconds
		/**
		 * Drawn once from a normal distribution around the configured chance with deviation 6 and
		 * truncated; a draw of 20 + 6 * 0.5 gives 23.
		 */
		private int chanceServiceIsActive = (int)nextGaussian(CHANCE_A_SERVICE_IS_ACTIVE, 6.0d);
		private double responseTimeStdDev = 30.0d;
		
		public VirtualService(VirtualGateway gw, VirtualInboundProtocol protocol, String name)
		{
			super(new MetricGroup(name, "Service"));
			this.gw = gw;
			this.inboundProtocol = protocol;
			// Uniform over the three protocols; the ordinal picks the template row in
			// MessageGenerator.
			this.proto = MessageGenerator.Protocol.values()[rand.nextInt(MessageGenerator.Protocol.values().length)];
		}

		public void incrementSuccesses(boolean realtime)
		{
			incrementBucketValue("successes", 1, realtime);
		}
		public void incrementFailures(boolean realtime)
		{
			incrementBucketValue("failures", 1, realtime);
		}
		public void incrementExceptions(boolean realtime)
		{
			incrementBucketValue("exceptions", 1, realtime);
		}
		public void incrementNumMessages(boolean realtime)
		{
			incrementBucketValue("numMessages", 1, realtime);
	    }

		public void addVirtualHost(VirtualTargetServer vhost)
		{
			vhosts.add(vhost);
		}

		public void addUser(String user)
		{
			subjects.add(new VirtualClient(user, this, this.inboundProtocol));
		}
		
		/**
		 * Returns null when no target server is attached, which happens when addRemoteHost skipped
		 * a localhost or malformed URL.
		 */
		public VirtualTargetServer getNextVirtualRemoteHost()
		{
	        if( vhosts.size() > 0){
	            int index = rand.nextInt( vhosts.size() );
	            return vhosts.get(index);
	        }
	        return null;
		}
		
		/**
		 * Credits one request to a random client, to the gateway-wide service and client counters,
		 * to the service and to the target server, then records the outcome on the system
		 * overview, client and service. The client list must not be empty: Random.nextInt(0)
		 * throws IllegalArgumentException, which ends the pass in run's catch.
		 */
		public void incrementNumMessages(VirtualTargetServer vhost, VirtualRequestState state, int respTime, int respCode, int volumeBytesIn, int volumeBytesOut, boolean realtime)
		{
			// just pick any user for now
	        VirtualClient subject = this.subjects.get(rand.nextInt( this.subjects.size() ));

			this.gw.getVirtualServices().incrementNumMessages(realtime);
			this.gw.getVirtualSubjects().incrementNumMessages(realtime);
			subject.incrementNumMessages(realtime);
			this.incrementNumMessages(realtime);

        	if(vhost != null) vhost.incrementNumMessages(state, respTime, respCode, volumeBytesIn, volumeBytesOut, realtime);
        	
			// The service keeps processing-time statistics in its own buckets, while the client
			// passes them to its service-usage child.
			this.setMinMaxAvgValueBucketValue("processingTime", respTime, realtime);
			subject.setMinMaxAvgValueBucketValue("processingTime", respTime, realtime);

			if (state == VirtualRequestState.Success)
			{
				this.gw.getVirtualSystemOverview().incrementSuccesses(realtime);
				subject.incrementSuccesses(realtime);
				this.incrementSuccesses(realtime);
			}
			else if (state == VirtualRequestState.Fail)
			{
				this.gw.getVirtualSystemOverview().incrementFailures(realtime);
				subject.incrementFailures(realtime);
				this.incrementFailures(realtime);
			}
			else if (state == VirtualRequestState.Exception)
			{
				this.gw.getVirtualSystemOverview().incrementExceptions(realtime);
				subject.incrementExceptions(realtime);
				this.incrementExceptions(realtime);
			}
		}
		
		public byte[] generateMessage(Map<String, String[]> replacements)
		{
			return MessageGenerator.generate( proto, replacements);
		}
		
		/**
		 * Absolute value of a normal draw around the service mean with deviation 30; for a mean of
		 * 500 most values fall between 440 and 560.
		 */
		public int generateResponseTime()
		{
			return Math.abs( (int)nextGaussian(this.responseTimeMean, this.responseTimeStdDev ));
		}

		/*
		 * In the long run, there would be four times less activity during the
		 * weekend and somewhat less activity on Mondays and Fridays
		 */
		public boolean generateIsActive(Calendar calendar)
		{
			// With a chance of 23: weekends test 23 / 4 = 5, Mondays and Fridays test (int)(18.4)
			// = 18, and other days test 23.
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) return testProbability(this.chanceServiceIsActive / 4);
			else if(dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.FRIDAY) return testProbability((int)(this.chanceServiceIsActive * 0.8));
			
			return testProbability(this.chanceServiceIsActive);
		}
		
		
		/**
		 * Writes the service group, then each client, which in turn writes its two child groups.
		 */
		@Override
		public void writeTimeWindow(MetricsManager metricsManager, long timestamp, int twType, boolean realtime)
		{
			super.writeTimeWindow(metricsManager, timestamp, twType, realtime);
			for (VirtualClient subject : this.subjects)
			{
				subject.writeTimeWindow(metricsManager, timestamp, twType, realtime);
			}
		}
		
		@Override
		public void nextTimewindow(int twType)
		{
			super.nextTimewindow(twType);
			for (VirtualClient subject : this.subjects)
			{
				subject.nextTimewindow(twType);
			}
		}
		
		
	}

	/**
	 * Root of the simulated topology, holding the gateway-wide groups, target servers keyed by
	 * host:port and services keyed by name; writeTimeWindow and nextTimewindow walk all of them.
	 */
	private static class VirtualGateway
	{
		private VirtualInboundProtocol virtualHttpInboundProtocol = VirtualInboundProtocol.create("8080", "http");
		private VirtualSystemOverview virtualSystemOverview = new VirtualSystemOverview();
		private VirtualServices virtualServices = new VirtualServices();
		private VirtualClients virtualSubjects = new VirtualClients();
		private Map<String, VirtualTargetServer> remoteHosts = new HashMap<String, VirtualTargetServer>();
		private Map<String, VirtualService> services = new HashMap<String, VirtualService>();

		private MetricsManager metricsManager = null;

		/**
		 * Shared by all services of this gateway, so SLA raise and clear messages alternate across
		 * services rather than per service.
		 */
		private boolean slaAlerted = false;
		
		public VirtualGateway(MetricsManager metricsManager)
		{
			this.metricsManager = metricsManager;
		}
		
		public VirtualSystemOverview getVirtualSystemOverview()
		{
			return this.virtualSystemOverview;
		}

		public VirtualServices getVirtualServices()
		{
			return this.virtualServices;
		}

		public VirtualClients getVirtualSubjects()
		{
			return this.virtualSubjects;
		}

		/**
		 * A name already present keeps its existing service and clients.
		 */
		public void addService(String serviceName)
		{
			VirtualService vservice = null;
			
			if(this.services.containsKey(serviceName)) vservice = this.services.get(serviceName);
			else{
				vservice = new VirtualService(this, virtualHttpInboundProtocol, serviceName);
				this.services.put(serviceName, vservice);
			}
			
		}
		
		public void addRemoteHost(String serviceName, String remoteHostUrl)
		{
			String remoteHost = null;
			try {
				URL rurl = new URL(remoteHostUrl);
				if( rurl.getHost().toLowerCase().compareTo("localhost") != 0){
					remoteHost = rurl.getHost();
					remoteHost += ':';
					if(rurl.getPort() > 0) remoteHost +=  String.valueOf(rurl.getPort());
					else remoteHost += "80";
				}
			} catch (MalformedURLException e) {
				return;
			}			
			
			if(remoteHost == null) return;
			
			VirtualTargetServer vhost = null;
			if(this.remoteHosts.containsKey(remoteHost)) vhost = this.remoteHosts.get(remoteHost);
			else{
				vhost = new VirtualTargetServer(remoteHost);
				this.remoteHosts.put(remoteHost, vhost);
			}
			
			VirtualService vservice = null;
			if(this.services.containsKey(serviceName)){
				vservice = this.services.get(serviceName);
				vservice.addVirtualHost(vhost);
			}
		}
		
		/**
		 * Ignored for an unknown service; repeating a name adds a second, separate client entity.
		 */
		public void addClient(String serviceName, String clientName)
		{
			VirtualService vservice = null;
			if(this.services.containsKey(serviceName)){
				vservice = this.services.get(serviceName);
				vservice.addUser(clientName);
			}			
		}
		
		/**
		 * Clears the chosen bucket set on every entity after a write or a skipped write, so the
		 * next window starts from zero.
		 */
		public void nextTimewindow(int twType)
		{
			this.virtualSystemOverview.nextTimewindow(twType);
			this.virtualServices.nextTimewindow(twType);
			this.virtualSubjects.nextTimewindow(twType);
			this.virtualHttpInboundProtocol.nextTimewindow(twType);
			for(Map.Entry<String, VirtualTargetServer> entry : this.remoteHosts.entrySet()) entry.getValue().nextTimewindow(twType);
			for(Map.Entry<String, VirtualService> entry : this.services.entrySet()) entry.getValue().nextTimewindow(twType);
		}
		
		/**
		 * When not in realtime and the window is already stored, the buffers are still cleared so
		 * the old data does not leak into the next window, and false is returned. In realtime the
		 * entity writes return at once, so this call only clears the buffers.
		 */
		public boolean writeTimeWindow(Date timestamp, int twType, boolean realtime)
		{
			long ts = timestamp.getTime();			
			if(!realtime && this.metricsManager.timewindowExists( ts, twType )){
				this.nextTimewindow(twType);
				return false;
			}
			
			this.virtualSystemOverview.writeTimeWindow(this.metricsManager, ts, twType, realtime);
			this.virtualServices.writeTimeWindow(this.metricsManager, ts, twType, realtime);
			this.virtualSubjects.writeTimeWindow(this.metricsManager, ts, twType, realtime);
			this.virtualHttpInboundProtocol.writeTimeWindow(this.metricsManager, ts, twType, realtime);
			for(Map.Entry<String, VirtualTargetServer> entry : this.remoteHosts.entrySet()) entry.getValue().writeTimeWindow(this.metricsManager, ts, twType, realtime);
			for(Map.Entry<String, VirtualService> entry : this.services.entrySet()) entry.getValue().writeTimeWindow(this.metricsManager, ts, twType, realtime);
			this.nextTimewindow(twType);
			return true;
		}
		
		/**
		 * One simulated step at the clock's instant: system readings in catch-up mode, a fresh
		 * DATE token, then a burst of requests for each service that is active at that instant.
		 */
		public void pulse(Calendar calendar, boolean realtime)
		{
			if(!realtime) this.virtualSystemOverview.incrementActive(false);
			replacements.put("DATE", new String[] {new Date().toString()});
			
	        for(Map.Entry<String, VirtualService> entry : this.services.entrySet()){
	        	VirtualService vservice = entry.getValue();
	        
	        		// is vservice active at this point in time?
		        	if(!vservice.generateIsActive(calendar)){
		        		continue;
		        	}
		        	
		        	// generate numMessages accordingly ...
			        int numMessages = (int) nextGaussian(6.0, 5.0);
			        while(numMessages > 0){
			        	numMessages--;
			        	
				        VirtualRequestState state = VirtualRequestState.Success;
				        int respTime = 0;
				        int respCode = 200;
				        int volumeBytesIn = 0;
				        int volumeBytesOut = 0;
				        
				        // The target server might not be available at all times
				        VirtualTargetServer vhost = vservice.getNextVirtualRemoteHost();
				        if(vhost != null){
				        	replacements.put("HOST", new String[] { vhost.group.getName() });
				        	replacements.put("HOSTNAME", new String[] { vhost.group.getName().split(":")[0] });
				        }
				        
				        byte[] payload = vservice.generateMessage( replacements );
			    		
				        // A new correlation id for each request, disposed at the end of the loop
				        // body.
				        CorrelationID correlationId = new CorrelationID(null);
				        
				        String messageId = "Id-" + correlationId.toString();
				    	
				        // service failure / response code ...
				        if(testProbability(CHANCE_A_SERVICE_DOES_NOT_SUCCEED )){
				        	// A draw with deviation 0.5 lies beyond ±1 only past two deviations,
				        	// about 5% of non-successes, which become Exception with code 200; the
				        	// rest are Fail with code 500.
				        	double gfail = nextGaussian(0, 0.5);
				        	
				        	if(gfail < -1 || gfail > 1){
				        		state = VirtualRequestState.Exception;
					        	respCode = 200;
				        	}else{
				        		state = VirtualRequestState.Fail;
					        	respCode = 500;
				        	}
				        	
				        	// alert id
				        	String id = genRandomString(8);
				        	id += ':';
				        	id += genRandomString(11);
				        	id += ":-";
				        	id += genRandomString(4);
				        
				            // generate audit record and possibly an alert message
				            if(vhost != null && testProbability(CHANCE_A_SERVICE_AUDITS_A_MESSAGE)){
				            	MetricsGenerator.logMessage( calendar, correlationId, 1, vhost, entry.getValue().group.getName(), payload );
				            
					            if(testProbability(CHANCE_A_SERVICE_ALERTS)){
				
					                String alert_message = null;
					                AlertMessage alert = null;
					                
					                if(!testProbability(CHANCE_A_SERVICE_ALERT_IS_SLA)){
						                // get message
						                int alertState = 2;
						                // State 1 marks an exception and 2 a plain failure.
						                if (state == VirtualRequestState.Exception) alertState = 1;
						 
						                int index = rand.nextInt( alert_messages.length );
						                alert_message = alert_messages[index];
						                
						                // generate security record
						                alert = new AlertMessage(id, calendar.getTimeInMillis(), alertState, messageId, alert_message, null);
									}
					                else{
					                	SelectorString<String> template = null;
					                	
						                // alternate between raising and clearing the SLA alert
						                if(!this.slaAlerted){
						                	this.slaAlerted = true;
						                	template = (SelectorString<String>)alert_sla_messages[0];
							                this.getVirtualSystemOverview().incrementNumSLABreaches(realtime);
						                }
						                else{
						                	this.slaAlerted = false;
						                	template = (SelectorString<String>)alert_sla_messages[1];
						                }
						                
									    Map<String, Object> props = new HashMap<String, Object>();
									    props.put("sla.name", entry.getValue().group.getName());
									    props.put("sla.time", new Date().toString());

									    // Fills the template's ${sla.name} and ${sla.time} from
									    // the property map, naming the current service and the
									    // wall-clock time.
									    alert_message = template.substitute( new Dictionary.MapAs( props ) );
					            		alert = new SlaBreachAlertMessage(id, alert_message);
					                }
					                
					                // log alert
					                AlertManager.getInstance().process( alert , new ArrayList<String>() );            	
					            }
							}
				        }
				        else if(vhost != null && testProbability(CHANCE_A_SERVICE_AUDITS_A_MESSAGE)){
			            	// Successful requests with a target server may still produce a level-3
			            	// audit record, drawn from the success rows.
			            	MetricsGenerator.logMessage( calendar, correlationId, 3, vhost, entry.getValue().group.getName(), payload );
				        }
		        			        
				        respTime = vservice.generateResponseTime();
		        	
				        // Inbound volume is the generated payload's byte length; outbound volume
				        // is a normal draw around 400 bytes.
				        volumeBytesIn = payload.length;
				        volumeBytesOut = (int) nextGaussian(400.0, 15.0 ); //bytes
		
			        // increment global and service metric buckets  
			        vservice.incrementNumMessages( vhost, state, respTime, respCode, volumeBytesIn, volumeBytesOut, realtime); 
			        
			        correlationId.dispose();
			        }
			}
		}		
	}
	
	/**
	 * Builds the raw text of a fake HTTP request from templates chosen by protocol, filling
	 * ${NAME} tokens from the shared replacement table.
	 */
	public static class MessageGenerator
	{
	    // Available protocols
	    public static enum Protocol { HTTP, SOAP, REST }

		// Tokens: [FUNCTION], [SOAPVERSION], [QUERY], [ID]
	    private static final String[][] message_formats = {
	    	{"GET /${FUNCTION}?${QUERY} HTTP/1.1\r\nContent-Type: text/html\r\nUser-Agent: ${USERAGENT}\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: ${LANG},en;q=0.5\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nAccept-Encoding: gzip, deflate\r\nHost: fenlefen-gateway:8080\r\nConnection: keep-alive\r\n\r\n",
			"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nUser-Agent: ${USERAGENT}\r\nAccept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\nAccept-Language: ${LANG},en;q=0.5\r\nAccept-Encoding: gzip, deflate\r\nAccept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\nHost: fenlefen-gateway:8080\r\nConnection: keep-alive\r\n\r\nname=${USERNAME}&${QUERY}"},
	    
	    	{"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\nUser-Agent: Gateway\r\nHost: fenlefen-gateway:8080\r\n\r\n" +
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n" +
			"<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n" +
			"<soap12:Body>\r\n" +
			"<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\"/>\r\n" +
			"</soap12:Body>\r\n" +
			"</soap12:Envelope>\r\n",
	    
			"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/soap+xml; action=\"http://${HOSTNAME}/${FUNCTION}.asmx\"\r\nUser-Agent: Gateway\r\nHost: fenlefen-gateway:8080\r\n\r\n" +
			"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n" +
			"<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\r\n" +
			"<soap12:Body>\r\n" +
			"<tns:${FUNCTION} xmlns:tns=\"http://${HOSTNAME}/\">\r\n" +
			"<tns:ID>${ID}</tns:ID>\r\n</tns:${FUNCTION}>\r\n" +
			"</soap12:Body>\r\n" +
			"</soap12:Envelope>\r\n"},
			
			{"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: fenlefen-gateway:8080\r\n\r\n" +
			"{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",

			"PUT /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: fenlefen-gateway:8080\r\n\r\n" +
			"{\"op\":\"${FUNCTION}\", \"cat\":\"${CATEGORY}\", \"auth-id\":\"${ID}\", \"created\": \"${DATE}\", \"name\":\"${USERNAME}\"}",         
				
			"GET /${FUNCTION}/${ID} HTTP/1.1\r\nContent-Type: application/json\r\nDate: ${DATE}\r\nAccept: application/json,application/xml\r\nContent-Type: application/json\r\nUser-Agent: ${USERAGENT}\r\nHost: fenlefen-gateway:8080\r\n\r\n",
	     
			"DELETE /${FUNCTION}/${ID} HTTP/1.1\r\nDate: ${DATE}\r\nAccept: application/json,application/xml\r\nContent-Type: application/json\r\nUser-Agent: ${USERAGENT}\r\nHost: fenlefen-gateway:8080\r\n\r\n",
	    			
			"POST /${FUNCTION} HTTP/1.1\r\nContent-Type: application/json\r\nAccept: application/json,application/xml\r\nDate: ${DATE}\r\nUser-Agent: ${USERAGENT}\r\nHost: fenlefen-gateway:8080\r\n\r\n" +
			"{\"date\": \"${DATE}\", \"index\":\"${ID}\"}"}
	    };

	    /**
	     * message_formats holds one row per Protocol ordinal: two templates for HTTP, two for SOAP
	     * and five for REST. One is picked at random and encoded with the platform default
	     * charset.
	     */
	    public static byte[] generate(Protocol proto, Map<String, String[]> replacements)
	    {
	    	String[] formats = message_formats[ proto.ordinal() ];
	    	int msg = rand.nextInt( formats.length );
	    	String format = formats[msg];

	    	String message = replace(format, replacements);
	        return message.getBytes();
	    }

	    /**
	     * Group 1 is the whole ${NAME} token and group 2 the bare name made of word characters.
	     */
	    private static Pattern pattern = Pattern.compile("(\\$\\{(\\w+)\\})");
	    /**
	     * Copies the text between tokens and replaces each known token with a random value. A
	     * value chosen for a key is reused for every later token with the same key, so
	     * "${FUNCTION}/${FUNCTION}" with values {"a","b"} gives "a/a" or "b/b". Unknown tokens are
	     * copied verbatim.
	     */
	    private static String replace(String source, Map<String, String[]> replacements)
	    {
	        Matcher matcher = pattern.matcher(source);

	        int i = 0;
	        StringBuilder builder = new StringBuilder();

	        Map<String, String> map = new HashMap<String, String>();
	        while(matcher.find()){

	            String key = matcher.group(2);

	            builder.append( source.substring(i, matcher.start()));

	            if (replacements.containsKey(key)){

	            	String value = null;

	            	if (map.containsKey(key)) value = map.get(key);
	            	else{
	                    String[] options = replacements.get(key);
	                    value = options[rand.nextInt( options.length )];
		                map.put(key, value);
	                }
	                builder.append( value );
	            }
	            else builder.append( matcher.group(1));

	            i = matcher.end();
	        }
	        // Appends the text after the last token, or the whole source when there is none.
	        builder.append( source.substring(i, source.length()));
	        return builder.toString();
	    }
	}

    /**
     * A Message built from raw request text: it reads the request line, the Host header and any
     * SOAP action to set the verb, version and URI, then parses the headers and body from the
     * bytes that follow.
     */
    public static class PayloadMessage extends Message
    {
		private static final long serialVersionUID = -3668405195108191368L;

		public PayloadMessage(CorrelationID correlationId, byte[] payload) throws FenlefenException
        {
    		super(correlationId, payload);
            try {
                StringReader reader = new StringReader(new String(payload));
                BufferedReader buffered = new BufferedReader(reader);
                
                String line = null;
                String path = null;
                String host = null;
                String url = null;
                
                int index = 0;
                while((line = buffered.readLine()) != null){
                    
                    // get path
                    if (index == 0){
                        // "GET /orders?x=1 HTTP/1.1" gives verb GET, path "/orders?x=1" and
                        // version "1.1"; a request line with fewer than three parts throws
                        // ArrayIndexOutOfBoundsException.
                        String[] parts = line.split(" ");
                        put("http.request.verb", parts[0]);
                        
                        path = parts[1];
                        
                        if( parts[2].startsWith("HTTP/")){
                            String version = parts[2].split("/")[1];
                            put("http.request.version", version);
                        }
                        
                        // Only the request line advances index, so the stream skip below depends
                        // on that line's length alone, plus its two-byte CRLF.
                        index += line.length() + 2;
                    }
                    // Get host
                    else if(line.startsWith("Host:")){
                        // Splitting on ':' keeps only the text before any port, so "Host:
                        // fenlefen-gateway:8080" gives "fenlefen-gateway".
                        host = line.split(":")[1].trim(); 
                    }
                    // get url
                    else if(line.startsWith("Content-Type:") && (line.contains("action="))){
                        // The 8 skips 'action=' plus its opening quote; the URL runs to the next
                        // quote.
                        int start = line.indexOf("action=") + 8;
                        int end = line.indexOf('"', start);
                        
                        url = line.substring(start, end);
                    }
                }
                ByteArrayInputStream ins = new ByteArrayInputStream(payload);
                // The stream now starts at the first header line, so parseMIME sees headers and
                // not the request line.
                ins.skip(index);
                
                if( url != null){
                    URI uri = new URI(url);
                    put("http.request.uri", uri);
               }
               else {
                    if( path == null) throw new FenlefenException("Missing path");

                    URI uri = new URI("http://" + host + path);
                    put("http.request.uri", uri);
                }
                HeaderSet headers = new HeaderSet();
                // Headers are parsed from the stream, and the same stream then supplies the body
                // content.
                headers.parseMIME(ins);
                ContentType ct = (ContentType)headers.getParsed(ContentType.parser);
                // Without a Content-Type header the body falls back to Body.CT_TEXT_XML_UTF8.
                if (ct == null) {
                    ct = Body.CT_TEXT_XML_UTF8;
                }
                
                ContentSource cs = new InputStreamContentSource(ins);
                
                Body body = Body.create(headers, ct, cs);
                put("content.body", body);
            }
            catch(IOException e){ throw new FenlefenException("Failed to create Message", e); }
            catch (URISyntaxException e){ throw new FenlefenException("Failed to create Message", e); }
        }
   }

	/**
	 * Writes one audit record for a simulated request: level 3 draws a row from the success table
	 * and any other level from the error table. The record carries the service name as circuit,
	 * the payload and the simulated clock's time, and goes to LogManager.
	 */
	private static void logMessage( Calendar calendar,  CorrelationID correlationId, int level, VirtualTargetServer vhost, String circuitName, byte[] payload )
	{
        Message msg = null;
        String[] audit_message = null;

		// select random service event lines
		if (level == 3){
			int index = rand.nextInt( filter_audit_messages.length );
            audit_message = filter_audit_messages[index];
		}
		else{
			int index = rand.nextInt( filter_audit_error_messages.length );
			audit_message = filter_audit_error_messages[index];
		}
		
		final String filterCategory = audit_message[0];
		final String filterType = audit_message[1];
		final String filterName = audit_message[2];
		final String message = audit_message[3];

		try {
			msg = new PayloadMessage( correlationId, payload );
			msg.put("monitoring.enabled", false);
			// A processor whose invoke does nothing and returns false is given to LogMessage,
			// which takes one as a constructor argument.
			MessageProcessor proc = new MessageProcessor() {
				public boolean invoke(Circuit c, Message m) throws CircuitAbortException {  return false; }
			};

			// instantiate a log message
			// set the correct circuit name
			LogMessage logMessage = new LogMessage(level, msg, proc, circuitName);
			//set the log text
			logMessage.setLogText( message );
			// Set the filter name
			logMessage.setFilterName( filterName );
			// Set the filter type
			logMessage.setFilterType( filterType );
			// set category
			logMessage.setCategory( filterCategory );
			// set payload
			logMessage.setPayload( payload );
			// set timestamp
	        logMessage.setTimeStamp( calendar.getTimeInMillis() );
	        
			LogManager.getInstance().logMessagePayload(logMessage, msg, new LogFormatter());
		}
		catch(FenlefenException e){
			// A message that cannot be parsed is printed and produces no log record.
			e.printStackTrace();
		}
		finally{
			// Each message that was created is completed, whether or not logging succeeded.
			if (msg != null){
				msg.complete();
			}
		}    
	}

	public static boolean testProbability( int chance )
	{
		int value = rand.nextInt( 100 );
		// The chance is a percentage tested against a draw from 0 to 99 with <. A chance of 5
		// therefore passes on 5 draws in 100, and a chance of 0 never.
		return value < chance; 
	}

	/**
	 * Long.toHexString drops leading zeros, so one piece can be shorter than 16 characters. A
	 * longer piece is cut, so length 8 keeps its first 8 characters, and a shorter one gets
	 * another random piece appended until long enough, for example a 1-character "0" from 0.0.
	 */
	private static String genRandomString(int length)
	{
		String str = Long.toHexString(Double.doubleToLongBits(rand.nextDouble()));
		
		int strlen = str.length();
		if(length < strlen) return str.substring(0, length);
		else if(length > strlen) str += genRandomString(length - strlen);
		
		return str;
	}

	
	/**
	 * Scales a standard normal draw: a mean of 6 and deviation of 5 with a draw of -1 gives 1.
	 */
	private static double nextGaussian(double mean, double stddev)
	{
		return mean + stddev * rand.nextGaussian(); 
	}
	
	/**
	 * One Random shared by every draw in this class and its nested classes, so all generators
	 * interleave one sequence.
	 */
	private static Random rand = new Random();
}
