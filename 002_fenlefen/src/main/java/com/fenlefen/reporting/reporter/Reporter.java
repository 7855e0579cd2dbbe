/*
 * Loads the reporter's settings, connects the audit database and runs report-generation jobs on a
 * Quartz scheduler while tracking each job's status. configure must run first: it initialises the
 * data providers on one Cayenne runtime, builds a ReporterConfig, starts the scheduler and starts
 * a worker that rebuilds the schedule whenever the report cache has signalled a change.
 * scheduleReport turns a Report into a Quartz job and trigger, either one-shot for "now" or
 * cron-based. The JobListener callbacks record job status in jobMap, which the status and
 * file-name lookups read under a lock on that map. unload stops the worker, then the scheduler,
 * then the providers and the runtime.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.api.reports.metrics.db.MetricGroupTypeRegistry;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.common.Platform;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionBasic;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.emt.EmtUtils;
import com.fenlefen.emt.ExternallyManagedTopology;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.reporting.reporter.audit.AuditTrailDataProvider;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class Reporter implements LoadableModule, ReportCache.IObserver, JobListener {

	private static Reporter instance;
	private static ReportCache reportCache = ReportCache.getInstance();

	/**
	 * Quartz cron fields are seconds, minutes, hours, day-of-month, month, day-of-week and
	 * optional year; a generate time of "14:30" gives "0 30 14 * * ?" for the daily form.
	 */
	private static final String CRON_DAILY = "0 %d %d * * ?"; //minute hour
	/**
	 * With day "mon", upper-cased by scheduleReport, 14:30 becomes "0 30 14 ? * MON"; day-of-month
	 * must be "?" when day-of-week is set.
	 */
	private static final String CRON_WEEKLY = "0 %d %d ? * %s"; //minute hour dayofWeek
	private static final String CRON_MONTHLY_FIRST = "0 %d %d 1 * ? *"; //minute hour, first day of month
	/**
	 * "L" in the day-of-month field fires on the last day of each month.
	 */
	private static final String CRON_MONTHLY_LAST = "0 %d %d L * ? *"; //minute hour, last day of month

	/**
	 * Entity-store key of the HTTP interface; configure decodes it to read the port the reporter
	 * listens on.
	 */
	private static final String HTTPPK = "<key type='NetService'><id field='name' value='Service'/><key type='HTTP'><id field='name' value='Management Services'/><key type='InetInterface'><id field='name' value='Reporter HTTP Interface'/></key></key></key>";

	/**
	 * Plain holder of settings read from the Reporter entity; scheduleReport places the whole
	 * object in each job's data map.
	 */
	public  static class ReporterConfig {
		public String httpPort = "8040";
		public boolean sendEmail;
		public boolean generateReports;
		public boolean cleanFiles;
		public String emailTo;
		public String emailFrom;
		public String smtpHost;
		public String smtpPort;
		public String smtpType;
		public String smtpUser;
		public String smtpMessage;
		public String  generatePdfCmd ;
		public String generateProcessUser;
		public String generateProcessPassword;
		public String generateProcessTemp ;
		public com.fenlefen.circuit.smtp.SendEmail.Authenticator smtpAuthenticator;

		/**
		 * Reads every string through trim, so none of those fields is null. It also clears the
		 * shared wkhtmltopdfOk flag when the temp directory, process user or process password is
		 * unusable, which stops all PDF scheduling.
		 */
		public ReporterConfig(Entity reporter, PasswordCipher cipher) throws EntityStoreException,GeneralSecurityException{
			this.sendEmail = reporter.getBooleanValue("emailReports");
			this.generateReports = reporter.getBooleanValue("runScheduledReport");
			// The stored flag is negative, so it is inverted: files are cleaned unless the entity
			// asks to keep them.
			this.cleanFiles = !reporter.getBooleanValue("dontDeleteIntermediaryFiles");
			this.emailTo = trim(reporter.getStringValue("emailTo"));
			this.emailFrom = trim(reporter.getStringValue("emailFrom"));
			this.smtpHost = trim(reporter.getStringValue("smtpHost"));
			this.smtpPort = trim(reporter.getStringValue("smtpPort"));
			this.smtpUser = trim(reporter.getStringValue("smtpUsername"));
			this.smtpType = trim(reporter.getStringValue("smtpConnectionType"));
			
			this.generateProcessUser = trim(reporter.getStringValue("generateProcessUser"));
			this.generateProcessTemp = trim(reporter.getStringValue("generateProcessTemp"));
            // The configured directory is tried first, then java.io.tmpdir; PDF generation is only
            // disabled if both fail.
            if (!isValidReportsDirectory(this.generateProcessTemp)) {
                Trace.info("Directory for generated reports is not valid  " + this.generateProcessTemp + ", using default: " + System.getProperty("java.io.tmpdir"));
                this.generateProcessTemp = System.getProperty("java.io.tmpdir");
                if (!isValidReportsDirectory(this.generateProcessTemp)) {
                    Trace.error("Default directory for generated reports is not valid  " + this.generateProcessTemp);
                    wkhtmltopdfOk = false;
                }
            }
			// An SMTP authenticator is only built when email is enabled and a user name is set; a
			// missing stored password becomes an empty string.
			if(this.sendEmail && this.smtpUser != null && this.smtpUser.length() > 0){
				byte[] ppass = reporter.getBinaryValue("smtpPassword");
				if(ppass != null){
					ppass = cipher.decrypt(ppass);
				}
				this.smtpAuthenticator = new  com.fenlefen.circuit.smtp.SendEmail.Authenticator(this.smtpUser, ppass != null ? new String(ppass) : "");
			}
			// The process password is only decrypted when a user is set, so an empty user also
			// leaves the password null and both checks below fail.
			if(this.generateProcessUser.length() > 0){
				byte[] ppass = reporter.getBinaryValue("generateProcessPassword");
				if(ppass != null){
					this.generateProcessPassword = new String(cipher.decrypt(ppass), java.nio.charset.StandardCharsets.UTF_8);
				}
			}
			if(this.generateProcessUser.length() == 0){
				Trace.error("Generate reports process user not set; PDF report generation disabled");
				wkhtmltopdfOk = false;
			}
			if(this.generateProcessPassword == null || this.generateProcessPassword.length() == 0){
				Trace.error("Generate reports process password not set; PDF report generation disabled");
				wkhtmltopdfOk = false;
			}
		}
		
		public static String trim(String s) {
			return s == null? "": s.trim();
		}

        /**
         * Has a side effect: a missing directory is created, parent directories included. It
         * accepts only an existing directory that is both writable and readable; null or empty
         * input is rejected at once.
         */
        public static boolean isValidReportsDirectory(String reportsDirPath) {
            if (reportsDirPath == null || reportsDirPath.length() == 0) {
                return false;
            }
            File reportDir = new File(reportsDirPath);
            if (!reportDir.exists()) {
                Trace.info("Reports directory '" + reportDir + "' does not exist. Creating...");
                boolean created = reportDir.mkdirs();
                if (!created) {
                    Trace.info("Reports directory cannot be created: " + reportDir);
                    return false;
                }
            } else {
                if (!reportDir.isDirectory()) {
                    Trace.info("Reports destination is not a directory: " + reportDir);
                    return false;
                }
            }

            if (!Files.isWritable(Paths.get(reportsDirPath))) {
                Trace.info("Write permissions required, cannot use this directory: " + reportDir);
                return false;
            }

            if (!Files.isReadable(Paths.get(reportsDirPath))) {
                Trace.info("Read permissions required, cannot use this directory: " + reportDir);
                return false;
            }

            return true;
        }
	}

	/**
	 * Returns the most recently constructed Reporter, or null before any has been built.
	 */
	public static Reporter getInstance(){
		return instance;
	}
	private DbConnection dbConnection;
	private ReporterConfig config;

	/**
	 * Per-job status entry: status is "running", "complete" or "error", and type comes from the
	 * report and serves as the output file extension.
	 */
	private class Job {
		String id;
		String type;
		String status;

	}
	/**
	 * Guarded by synchronizing on the map itself, because Quartz worker threads update it while
	 * status requests read it.
	 */
	private Map<String, Job> jobMap = new HashMap<String, Job>();

	private boolean initializedOk;
	/**
	 * Static and shared with ReporterConfig; once cleared, nothing in this class sets it back to
	 * true.
	 */
	private static boolean wkhtmltopdfOk = true;
	/**
	 * Starts true so the first worker pass, 30 seconds after configure, schedules all reports.
	 */
	private volatile boolean isDirty = true;
	private ScheduledExecutorService dirtyWorker = null;
	private static final String EMAIL_REPORT_TEXT = "EMAIL_REPORT_TEXT";
	private static String PDF_GENERATE_CMD;
	static {
	    // Chooses which resource key holds the PDF command line, so Windows and other platforms
	    // can use different commands.
	    if(Platform.WINDOWS)
            PDF_GENERATE_CMD = "PDF_GENERATE_CMDWIN32" ;// resource key of the Windows command
	    else
	        PDF_GENERATE_CMD = "PDF_GENERATE_CMD" ; // resource key of the command on other platforms
	}
	private static final String resourceName = "com.fenlefen.reporting.reporter.resources";
	private static ResourceBundle resources;

	public Reporter(){
		initializedOk = false;
		instance = this;
		dbConnection = null;
	}

	public void load(LoadableModule parent, String entityType){
	}

	/**
	 * Waits without limit for the worker so no refresh can rebuild the scheduler after it has been
	 * stopped. The providers are shut down before the Cayenne runtime they were initialised with.
	 */
	public void unload() {
		Trace.debug("unloading server instance");
		initializedOk = false;
		if(dirtyWorker != null){
			dirtyWorker.shutdown();
			try {
				dirtyWorker.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		stopScheduler();
		AuditTrailDataProvider.shutdown();
		MetricsDataProvider.shutdown();
		MetricGroupTypeRegistry.shutdown();
		com.fenlefen.reporting.CayenneRuntime.getInstance().shutdown();
	}

	/**
	 * Every step is attempted even after an earlier one fails; each failure is logged and clears
	 * initializedOk, so the outcome is reported once at the end.
	 */
	public synchronized void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
		Trace.info("Initializing server");
		this.initializedOk = true;

		dbConnection = null;
		EntityStore es = pack.getStore();
		PasswordCipher cipher = pack.getCipher();
		if (ExternallyManagedTopology.checkEmtEnabled()) {
			EmtUtils.setTraceLevel();
		}
		//Audit database
		try{
			// The same Cayenne runtime is handed to all three data providers, so they share one
			// database connection.
			ESPK dbEntityKey = obj.getReferenceValue("dbConn");
			dbConnection = DbConnectionCache.getConnection(es, dbEntityKey, cipher, true);
			com.fenlefen.reporting.CayenneRuntime cay = com.fenlefen.reporting.CayenneRuntime.getInstance();
			cay.init(dbConnection);
			AuditTrailDataProvider.init(cay);
			MetricsDataProvider.init(cay);
			MetricGroupTypeRegistry.init(cay);
		}catch(Exception ex){
			Trace.fatal("The database connection could not be established.");
			Trace.fatal(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			initializedOk = false;
		}

		try {
			//config
			config = new ReporterConfig(obj, cipher);
			
			// email message
			config.smtpMessage = resolve(EMAIL_REPORT_TEXT);
			//pdf command line
			config.generatePdfCmd = resolve(PDF_GENERATE_CMD);
			
			// The HTTP port keeps its default of 8040 when the interface key cannot be decoded.
			EntityStore store = Service.getInstance().getStore();
			ESPK httpPk = store.decodePK(HTTPPK);
			if(httpPk != null){
				config.httpPort = store.getEntity(httpPk).getStringValue("port");
			}
			
		}catch(Exception ex){
			Trace.fatal("The configuration could not be loaded.");
			Trace.fatal(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
			initializedOk = false;
		}

		// clean up
		cleanReports(config != null ? config.generateProcessTemp : null);
		
		// The listener is registered for all jobs of this scheduler, so every job's lifecycle
		// reaches the callbacks that fill jobMap.
		try {
			SchedulerFactory schedulerFactory = new StdSchedulerFactory();

			quartzScheduler = schedulerFactory.getScheduler();
			quartzScheduler.getListenerManager().addJobListener(this);
			quartzScheduler.start();
		} catch (SchedulerException ex) {
			Trace.error("Scheduling error", ex);
			initializedOk = false;
		}

		// check if the reports need to be refreshed every minute
		Runnable dirtyTask = new Runnable(){
			public void run(){
				if(isDirty){
					refreshReports();
				}
			}
		};
		// Fixed delay: the first check comes after 30 seconds, and each later one 60 seconds after
		// the previous check ends, so refreshes never overlap.
		dirtyWorker = Executors.newSingleThreadScheduledExecutor();
		dirtyWorker.scheduleWithFixedDelay(dirtyTask, 30, 60, TimeUnit.SECONDS);
		// check wkhtmltopdf executable
		File exec = ScheduledReport.getExecutorFileName();
		// If the PDF tool's executable file is absent, PDF generation is disabled for every
		// report.
		if(!exec.isFile())
		{
			wkhtmltopdfOk = false;
			Trace.info("PDF report generation is disabled");
		}
		if(initializedOk){
			Trace.info("Server initialized");
		}else{
			Trace.error("Server did not initialize properly");
		}
		// Registered last, so change notifications only start once the worker that consumes
		// isDirty exists.
		reportCache.observe(this);
	} 
	
		
	/**
	 * Takes the first Reporter entity's "dbConn" reference. If the store does not know the
	 * Reporter type, it falls back to the first LogManager's first DatabaseLogger connection. Any
	 * path that does not return a connection ends in an exception.
	 */
	public static DbConnection getDatabaseConnection() throws Exception{
		try{
			EntityStore reporterStore = Service.getInstance().getStore();
            ESPK rootPK = reporterStore.getRootPK();
            Collection <ESPK> reporters = reporterStore.listChildren(rootPK, reporterStore.getTypeForName("Reporter"));

            if (reporters.size() == 0) {
            	Trace.error("No Reporter");
            } else {
                ESPK reporterPk = reporters.iterator().next();
                ESPK dbConnPk = reporterStore.getEntity(reporterPk).getReferenceValue("dbConn");
                if (dbConnPk != EntityStore.ES_NULL_PK) {
                	return new DbConnectionBasic(reporterStore.getEntity(dbConnPk), Service.getInstance().getPasswordCipher() );
                } else {
                	Trace.error("No database connection configured for audit trail");
                }
            }
        } catch (UnknownTypeException e) {
        	// fall back to the LogManager's database logger
        	
    		EntityStore auditStore = Service.getInstance().getStore();
            ESPK rootPK = auditStore.getRootPK();
            Collection <ESPK> logMangers = auditStore.listChildren(rootPK, auditStore.getTypeForName("LogManager"));

            if (logMangers.size() == 0) {
            	Trace.error("No LogManager");
            } else {
                ESPK logManager = logMangers.iterator().next();
                Collection<ESPK> databaseLoggers = auditStore.listChildren(logManager, 
                		auditStore.getTypeForName("DatabaseLogger"));
                
                if(databaseLoggers.size() ==0){
                	Trace.error("No DatabaseLogger");
                	throw new Exception("Failed to configure database connection");
                }
                
            	ESPK databaseLoggerPk = databaseLoggers.iterator().next();
            	Entity databaseLoggerE = auditStore.getEntity(databaseLoggerPk);
            	ESPK dbConnPk = databaseLoggerE.getReferenceValue("connection");
                if (dbConnPk != EntityStore.ES_NULL_PK) {
                	return new DbConnectionBasic(auditStore.getEntity(dbConnPk), Service.getInstance().getPasswordCipher() );
                } else {
                	Trace.error("No database connection configured for audit trail");
                }
            }
         } 
		throw new Exception("Failed to configure database connection");
	}
	
	public final boolean isInitializedOk() {
		return initializedOk;
	}

	/**
	 * Builds the JSON reply by concatenation; an id not in jobMap, including one already removed,
	 * is reported as complete with an empty type.
	 */
	public String getScheduleReportStatus(String jobId) {
		Job job = null;
		synchronized (jobMap) {
			if(!jobMap.containsKey(jobId)){
				return "{\"id\":\"" + jobId + "\", \"type\":\"" + "" + "\", \"status\":\"complete\"}";
			}
			job = jobMap.get(jobId);
			return "{\"id\":\"" + job.id + "\", \"type\":\"" + job.type + "\", \"status\":\"" + job.status + "\"}";
		}
	}

	/**
	 * Returns the public job id, which is the output file name without its .csv or .pdf suffix, or
	 * null on any failure. Only for "now" is this also the Quartz job identity. Recurring jobs use
	 * "id-<millis>-<report id>" internally, e.g. "id-12345-r1".
	 */
	public synchronized String scheduleReport(Report report) {
		Trigger trigger;
		
		try{
			String scheduled = report.getScheduled();
			Date atTime = new Date();
			String jobId = "id-" + atTime.getTime() + "-" + report.getId();// unique per document: id-12334234-uuid
			String fname = getJobFileName(report);

			// A one-shot report is refused outright when PDF generation is disabled; the exception
			// is caught below and null is returned.
			if(scheduled.equals("now")){
				if(!wkhtmltopdfOk){
					throw new UnsupportedOperationException("wkhtmltopdf does not exist");
				}
				// at the time of the schedule the file name will have the current date
				fname = replaceDateFormat(fname);
				// Date tokens are expanded before the suffix is stripped, so "sales-${ts}.pdf"
				// gives the job id "sales-1234" for a time value of 1234. The job identity then
				// equals the id returned to the caller.
				jobId = fname.replaceAll("\\.(?:csv|pdf)$", "");
				trigger = TriggerBuilder.newTrigger().withIdentity(jobId, "Analytics").build();
			}else{
				// prepare cron syntax for frequency
				String[] generateTime = report.getGenerateTime().split(":");
				String cron = "";
				if(scheduled.equals("daily")){
					cron = String.format(CRON_DAILY, Integer.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				}else if(scheduled.equals("weekly")){
					cron = String.format(CRON_WEEKLY, Integer.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]), report.getDayOfWeek().toUpperCase());
				}else if(report.getDayOfMonth().equals("first")){
					cron = String.format(CRON_MONTHLY_FIRST, Integer.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				}else if(report.getDayOfMonth().equals("last")){
					cron = String.format(CRON_MONTHLY_LAST, Integer.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				}else{
					Trace.error("Report scheduled for unknown interval: " + scheduled);
					return null;
				}
				trigger = TriggerBuilder.newTrigger().withIdentity(jobId, "Analytics").withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
			}
			// quartz job data
			JobDetail jobDetail = JobBuilder.newJob(ScheduledReport.class).withIdentity(jobId, "Analytics").build(); 
			JobDataMap jobData = jobDetail.getJobDataMap();
			
			jobData.put("Report", report);
			jobData.put("Config", config);
			jobData.put("scheduled", scheduled);
			jobData.put("fileName", fname);

			//emailing
			if(config.sendEmail){
				// Combines the global and per-report recipients with ";" between them, e.g. "ops"
				// and "team" give "ops;team". A trailing ";" on the global list is not doubled.
				String recipient = "";
				if(config.emailTo != null && !config.emailTo.isEmpty()){
					recipient = config.emailTo;
				}
				String emailTo = report.getEmail();
				if(emailTo != null && !emailTo.isEmpty()){
					if(!recipient.isEmpty() && !recipient.endsWith(";")){
						recipient = recipient + ";";
					}
					recipient = recipient + emailTo;
				}
				// check if valid host/destination
				if(recipient.length() == 0 || config.smtpHost.length() == 0){
					Trace.debug("Job will not use email");
				}else{
					Emailer emailer = new Emailer(config.smtpHost, config.smtpAuthenticator, false, config.smtpPort, config.smtpType, recipient, config.emailFrom, report.getCustomReport().getName());
					jobData.put("Emailer", emailer);
				}
			}

			// Recurring reports are only handed to Quartz when scheduled generation is enabled;
			// one-shot "now" reports always are. An id is returned either way.
			if(config.generateReports || (report.getScheduled().equals("now"))){
				try{
					quartzScheduler.scheduleJob(jobDetail, trigger);
				}catch(ObjectAlreadyExistsException ex){
					Trace.error("    Report : " + report.getId() + " " + report.getName() + " already scheduled");
				}
				// The trigger's next fire time is read after scheduleJob, which is where Quartz
				// computes it.
				Trace.debug("    Report scheduled for " + trigger.getNextFireTime().toString() + ": " + report.getName());
			}else{
				Trace.debug("    Report generation disabled");
			}
			// return the jobId (publicly)
			return fname.replaceAll("\\.(?:csv|pdf)$", "");
		} catch (SchedulerException ex) {
			Trace.error("Job scheduler exception", ex);
		} catch(Exception ex) {
			Trace.error("Exception", ex);
		}
		return null;
	}
	
	/**
	 * A "now" report without an id gets a generated name such as "r7-id-12345", or "id-12345" when
	 * it has no custom report id. The bare form is the pattern cleanReports deletes on start-up.
	 */
	private String getJobFileName(Report report) {
		String fname = "";
		if(report.getScheduled().equals("now")){
			// at the time of the schedule the file name will have the current date 
			if(report.getId() != null && report.getId().length() > 0){
				fname = report.getName();
			}else{
				if(report.getCustomReport() != null && report.getCustomReport().getId() != null){
					fname = report.getCustomReport().getId() + "-";
				}
				Date atTime = new Date();
				fname += "id-" + atTime.getTime();
			}
		}else{
			fname = report.getName();
		}
		return fname;
	}

	/**
	 * job file name for ScheduledReport to identify the output file.
	 * @param jobId Quartz job id
	 * @return - fileName for this job
	 */
	public String getJobFileName(String jobId) {
		Job job = null;
		synchronized (jobMap) {
			job = jobMap.get(jobId);
			if(job == null){
				Trace.error("Cannot find job: " + jobId);
				return null;
			}
		}
		// results are stored as PDF or CSV
		return jobId + "." + job.type;
	}

	/**
	 * Once removed, the job's status reads as complete and its file name can no longer be looked
	 * up.
	 */
	public void removeJob(String jobId){
		synchronized (jobMap) {
			if(jobMap.containsKey(jobId)){
				jobMap.remove(jobId);
			}
		}
	}

	//
	//scheduler
	//
	private Scheduler quartzScheduler = null;

	/**
	 * Captures the text inside "${...}" lazily, so each token ends at its first closing brace.
	 */
	static private final Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
	static private final Pattern patternReportFile = Pattern.compile("id-[0-9]+\\.(?:pdf|csv)");
	
	/**
	 * Replace the tokens ${format string} for date/time 
	 * @param source: raw name before processing.
	 * @return - with the ${format string} replaced, or the source unchanged if nothing was replaced
	 */
	static String replaceDateFormat(String source) {
		java.util.Date now = new java.util.Date();

		Matcher matcher = pattern.matcher(source);
		StringBuffer sb = new StringBuffer();
		// Tracks whether any token was replaced; a token whose format is invalid is logged and
		// left for the tail copy.
		boolean isAppendTail = false;
		while (matcher.find()) {
			try {
				// "ts", in any case, is replaced by epoch milliseconds, so "r-${ts}.csv" becomes
				// "r-1234.csv". Other tokens are treated as SimpleDateFormat patterns applied to
				// the current time.
				if (matcher.group(1).toLowerCase().equals("ts")) {
					matcher.appendReplacement(sb, Long.valueOf(now.getTime()).toString());
					isAppendTail = true;
				} else {
					SimpleDateFormat formatter = new SimpleDateFormat(matcher.group(1));
					matcher.appendReplacement(sb, formatter.format(now));
					isAppendTail = true;
				}
			} catch (IllegalArgumentException ex) {
				Trace.error("Date format error: " + ex.getMessage() + " pattern: " + matcher.group(0));
			}
		}
		if(isAppendTail) matcher.appendTail(sb);
		// Nothing was appended when no token was found or none could be replaced, so the source is
		// returned as it is.
		if (sb.length() == 0) {
			return source;
		}
		return sb.toString();
	}


	/*
	 * Clean any old report files from the destination directory.
	 */
	private void cleanReports(String path){
		if(path == null || path.isEmpty()){
			return;
		}
		File dir = new File(path);
		File[] files = dir.listFiles(new FilenameFilter(){ 
			// delete any files that match the id-[0-9]+.[pdf|csv] format
			public boolean accept(File dir, String name) { 
				return patternReportFile.matcher(name).matches();
			} 
		});
		if(files == null){
			return;
		}
		for (int i = 0; i < files.length; i++) {
			Trace.info("Cleaning: " + files[i].getName());
			files[i].delete();
		}
	}
	
	/**
	 * Rebuilds the whole schedule: it waits for running jobs, obtains a fresh scheduler and
	 * reschedules every enabled report, then starts it. When scheduled generation is disabled it
	 * returns before clearing isDirty, so the check repeats every minute.
	 */
	private synchronized void refreshReports(){
		try{
			if(!config.generateReports){
				// do not schedule new reports if the generating reports is disabled
				return;
			}
			stopScheduler();

			Trace.debug("Refreshing reports cache");
			// Cleared before the rebuild, so a change signalled during it marks the cache dirty
			// again for the next pass.
			isDirty = false;

			try {

				SchedulerFactory schedulerFactory = new StdSchedulerFactory();
				quartzScheduler = schedulerFactory.getScheduler();
				quartzScheduler.getListenerManager().addJobListener(this);

				reportCache.refresh();
				Collection<Report> reports = reportCache.getAll();

				for(Report report : reports){
					if (!report.getEnabled()){ // don't schedule deactivated reports
						continue;
					}
					// When PDF generation is disabled, no report is scheduled at all.
					if (!wkhtmltopdfOk){
						continue;
					}
					scheduleReport(report);
				}

				// Jobs are added before start so all triggers begin together once the schedule is
				// complete.
				quartzScheduler.start();

			} catch (SchedulerException ex) {
				Trace.error("Failed to start scheduler", ex);
			} catch(Exception ex){
				Trace.error("Failed to start scheduler", ex);
			}
		}catch(Exception ex){
			Trace.error("Exception caught in refreshReports", ex);
		}
	}

	/**
	 * shutdown(true) waits for running jobs to finish; the field is nulled so a second call does
	 * nothing.
	 */
	private synchronized void stopScheduler(){
		if (quartzScheduler != null) {
			try{
				quartzScheduler.shutdown(true);
			}catch(SchedulerException e){
				Trace.error("Error shutting down Quartz job scheduler.", e);
			}
			quartzScheduler = null;
		}
	}
	
	public ReporterConfig getConfig(){
		return config;
	}

	/**
	 * If the bundle failed to load, resources is null and this throws; configure's catch then
	 * marks initialization as failed.
	 */
	public static String resolve(String name){
		return resources.getString(name);
	}
	
	/*
	 * Observer for when a report is added, deleted or modified.
	 */
	public void onChangedReport(Report report) {
		// mark the reports for rescheduling on the next refresh
		isDirty = true;
	}

	/*
	 * Observer for when a report is added, deleted or modified.
	 */
	public void onCreatedReport(Report report) {
		isDirty = true;
	}

	public void onRemovedReport(Report report) {
		isDirty = true;
	}
	
	static {
		try{
			resources = ResourceBundle.getBundle(resourceName);
		}catch(Exception e){
			Trace.error("Resources " + "\'" + resourceName + "\'" + " not found");
			Trace.error(e);
		}
	}
	@Override
	public String getName() {
		return "Reporter Job Listener";
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext ctx) {
		synchronized (jobMap) {
			JobDataMap data = ctx.getJobDetail().getJobDataMap();
			Report report = (Report)data.get("Report");
			String jobId = ctx.getJobDetail().getKey().getName();
			if (!jobMap.containsKey(jobId)) {
				Job job = new Job();
				job.id = jobId;
				job.type = report.getType();
				job.status = "complete";
				jobMap.put(jobId, job);
			}
			Job job = jobMap.get(jobId);
			job.type = report.getType();
			job.status = "complete";
		}
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext ctx) {
		synchronized (jobMap) {
			JobDataMap data = ctx.getJobDetail().getJobDataMap();
			Report report = (Report)data.get("Report");
			String jobId = ctx.getJobDetail().getKey().getName();
			if (!jobMap.containsKey(jobId)) {
				Job job = new Job();
				job.id = jobId;
				job.type = report.getType();
				job.status = "running";
				jobMap.put(jobId, job);
			}
			Job job = jobMap.get(jobId);
			job.type = report.getType();
			job.status = "running";
		}
	}

	@Override
	public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException ex) {
		synchronized (jobMap) {
			JobDataMap data = ctx.getJobDetail().getJobDataMap();
			Report report = (Report)data.get("Report");
			String jobId = ctx.getJobDetail().getKey().getName();
			if (!jobMap.containsKey(jobId)) {
				Job job = new Job();
				job.id = ctx.getJobDetail().getKey().getName();
				job.type = report.getType();
				job.status = "complete";
				jobMap.put(jobId, job);
			}
			Job job = jobMap.get(jobId);
			job.type = report.getType();
			if (data.containsKey("error")) {
				job.status = "error";
			} else {
				job.status = "complete";
			}
			jobMap.put(ctx.getJobDetail().getKey().getName(), job);
		}
	}
	
}
