/*
 * Runs scheduled and on-demand report generation through a Quartz scheduler and tracks each job's
 * state for status queries. configure reads the settings into a ReporterConfig, opens the database
 * the data providers use, starts a scheduler and starts a background task. Starting 30 seconds
 * later, and then 60 seconds after each run, that task rebuilds the scheduler from the report
 * cache whenever a cache change has set the dirty flag. scheduleReport turns a Report into a
 * Quartz job that carries the report, the config and an optional Emailer. The job listener
 * callbacks record running, complete or error under the job name, and getScheduleReportStatus
 * reads that state.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.api.reports.metrics.db.MetricGroupTypeRegistry;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.circuit.smtp.SendEmail;
import com.fenlefen.common.Platform;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.common.db.DbConnectionCache;
import com.fenlefen.dwe.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.UnknownTypeException;
import com.fenlefen.precipitate.SolutionPack;
import com.fenlefen.reporting.CayenneRuntime;
import com.fenlefen.reporting.reporter.audit.AuditTrailDataProvider;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Acts as its own report-cache observer and as a global Quartz job listener, so report edits and
 * job lifecycle events both land on this object.
 */
public class Reporter implements LoadableModule, ReportCache.IObserver, JobListener {

	//////////////////////////////
	// PRIVATE STATIC MEMBERS	//
	//////////////////////////////
	private static Reporter instance;
	/**
	 * Shared report cache; configure registers this object as its observer, and refreshReports
	 * reads every report from it.
	 */
	private static ReportCache reportCache = ReportCache.getInstance();
	
	private static final String CRON_DAILY = "0 %d %d * * ?";			// 0 $minute $hour * * ?
	private static final String CRON_WEEKLY = "0 %d %d ? * %s";			// 0 $minute $hour ? * $day
	/**
	 * Quartz fields are seconds, minutes, hours, day-of-month, month, day-of-week and year;
	 * day-of-month 1 fires on the first of each month, and "?" leaves day-of-week unset.
	 */
	private static final String CRON_MONTHLY_FIRST = "0 %d %d 1 * ? *";
	/**
	 * "L" in the day-of-month field makes Quartz fire on the last day of each month, whatever its
	 * length.
	 */
	private static final String CRON_MONTHLY_LAST = "0 %d %d L * ? *";
	
	/**
	 * Key of the management HTTP interface entity; configure decodes it and copies that entity's
	 * "port" into config.httpPort.
	 */
	private static final String HTTPPK = "<key type='NetService'><id field='name' value='Service'/><key type='HTTP'><id field='name' value='Management Services'/>"
			+ "<key type='InetInterface'><id field='name' value='Reporter HTTP Interface'/></key></key></key>";
	
	/**
	 * Matches each ${...} placeholder in a report name; the lazy group stops at the first closing
	 * brace, so "${a}${b}" gives two matches.
	 */
	private static final Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");
	/**
	 * Matches generated file names such as "id-" followed by digits and a .pdf or .csv extension;
	 * cleanReports deletes only files whose whole name matches.
	 */
	private static final Pattern patternReportFile = Pattern.compile("id-[0-9]+\\.(?:pdf|csv)");
	

	//////////////////////////////
	// PRIVATE MEMBERS			//
	//////////////////////////////
	private Scheduler quartzScheduler = null;
	/**
	 * Single thread that runs the dirty check; it must stop before the scheduler so it cannot
	 * rebuild a scheduler after unload.
	 */
	private ScheduledExecutorService dirtyWorker = null;
	private DbConnection dbConnection;
	private ReporterConfig config;
	/**
	 * Job name to state ("running", "complete" or "error"). Quartz worker threads write it through
	 * the listener callbacks while request threads read and remove entries, hence the concurrent
	 * map.
	 */
	private Map<String,String> jobMap = new ConcurrentHashMap<String,String>();
	/**
	 * Appended to cron job names so that two reports scheduled in the same millisecond still get
	 * distinct job names.
	 */
	private final AtomicLong jobSequence = new AtomicLong();
	
	/**
	 * Set true at the start of configure, set false by each step there that fails, and reset by
	 * unload.
	 */
	private boolean initializedOk;
	private boolean wkhtmltopdfOk = true; // Assume OK until tested otherwise
	private volatile boolean isDirty = true; // True if the "jobs" need to be reconciled to the reports -- set to true to load initially

	
	//////////////////////////////
	// INNER CLASSES			//
	//////////////////////////////
	public class ReporterConfig {

		// Attributes
		public String httpPort = "8040";
		public String emailTo;
		public String emailFrom;
		public String smtpHost;
		public String smtpPort;
		public String smtpType;
		public String smtpUser;
		public String smtpMessage;
		public String generatePdfCmd;		
		public String generateProcessUser;
		public String generateProcessPassword;
		public String generateProcessTemp;
		public SendEmail.Authenticator smtpAuthenticator;
		
		
		public boolean sendEmail;
		public boolean generateReports;
		public boolean cleanFiles;

		/**
		 * Reads the settings from the Reporter entity. Passwords are stored encrypted and are
		 * decrypted with the solution pack's cipher. This constructor also clears the outer
		 * wkhtmltopdfOk flag when the generator credentials are missing.
		 */
		public ReporterConfig(Entity reporter, PasswordCipher cipher) throws EntityStoreException, GeneralSecurityException {

			sendEmail = reporter.getBooleanValue("emailReports");
			generateReports = reporter.getBooleanValue("runScheduledReport");
			// The entity stores the opposite flag, so files are cleaned unless
			// "dontDeleteIntermediaryFiles" is set.
			cleanFiles = !reporter.getBooleanValue("dontDeleteIntermediaryFiles");
			emailTo = reporter.getStringValue("emailTo");
			
			emailFrom = reporter.getStringValue("emailFrom");
			smtpHost = reporter.getStringValue("smtpHost");
			smtpPort = reporter.getStringValue("smtpPort");
			smtpUser = reporter.getStringValue("smtpUsername");
			smtpType = reporter.getStringValue("smtpConnectionType");

			generateProcessUser = reporter.getStringValue("generateProcessUser");
			generateProcessTemp = reporter.getStringValue("generateProcessTemp");

			// An authenticator is built only when email is enabled and a user name is set;
			// otherwise smtpAuthenticator stays null.
			if (sendEmail && smtpUser != null && smtpUser.length() > 0) {
				byte[] password = reporter.getBinaryValue("smtpPassword");
				if (password != null) password = cipher.decrypt(password);
				// A missing stored password gives an empty password rather than a null one.
				smtpAuthenticator = new SendEmail.Authenticator(smtpUser, password != null ? new String(password) : "");
			}

			// The generator password is read only when a process user is set, so with no user it
			// stays null and the check below also disables PDFs.
			if (generateProcessUser.length() > 0) {
				byte[] password = reporter.getBinaryValue("generateProcessPassword");
				if (password != null) generateProcessPassword = new String(cipher.decrypt(password));
			}
			// An empty output directory falls back to the JVM temp directory, which cleanReports
			// then scans.
			if (generateProcessTemp.length() == 0) {
				generateProcessTemp = System.getProperty("java.io.tmpdir");
				Trace.info("Output directory for generated reports is not set, using default: " + generateProcessTemp);
			}
			
			if (generateProcessUser.length() == 0) {
				Trace.error("Generate reports process user not set; PDF report generation disabled");
				wkhtmltopdfOk = false;
			}
			if (generateProcessPassword == null || generateProcessPassword.length() == 0) {
				Trace.error("Generate reports process password not set; PDF report generation disabled");
				wkhtmltopdfOk = false;
			}
		}
	};
	


	//////////////////////////////
	// CONSTRUCTOR/DESTRUCTOR	//
	//////////////////////////////
	public Reporter() {
		initializedOk = false;
		// The most recently constructed Reporter becomes the one getInstance returns.
		instance = this;
		dbConnection = null;
	}
	
	//////////////////////////////
	// PUBLIC STATIC METHODS	//
	//////////////////////////////
	public static Reporter getInstance() {
		// Returns null until a Reporter has been constructed.
		return instance;
	}

	//////////////////////////////
	// PUBLIC METHODS			//
	//////////////////////////////
	public void load(LoadableModule parent, String name) {
		// nothing to load
	}
	
	public void unload() {
		Trace.debug("unloading server instance");
		initializedOk = false;

		// awaitTermination with Long.MAX_VALUE blocks until any refresh in progress finishes. On
		// interruption it restores the interrupt flag and carries on shutting down.
		if (dirtyWorker != null) {
			dirtyWorker.shutdown();
			try {
				dirtyWorker.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		// shutdown(true) inside waits for running report jobs to finish.
		stopScheduler();

		// The data providers are shut down before Cayenne, because configure initialised them from
		// that runtime.
		AuditTrailDataProvider.shutdown();
		MetricsDataProvider.shutdown();
		MetricGroupTypeRegistry.shutdown();
		
		CayenneRuntime.getInstance().shutdown();
	}

	public synchronized void configure(SolutionPack sp, Entity reporter) throws EntityStoreException {

		Trace.info("Initializing server");
		// Set optimistically; each failing step below clears it, but the later steps still run, so
		// the module comes up partially.
		initializedOk = true;
		dbConnection = null;
		
		EntityStore es = sp.getStore();
		PasswordCipher key = sp.getCipher();

		//
		// Initialize database connection for audit trail queries
		// (CayenneRuntime needs to be initialized before the reports, below)
		//
		try {
			ESPK analytics_dbConn = reporter.getReferenceValue("dbConn");
			// Cayenne and the three data providers must be set up before reports are scheduled,
			// since report jobs query through them.
			dbConnection = DbConnectionCache.getConnection(es, analytics_dbConn, key);
			
			CayenneRuntime cay = CayenneRuntime.getInstance();
			cay.init(dbConnection);
			AuditTrailDataProvider.init(cay);
			MetricsDataProvider.init(cay);
			MetricGroupTypeRegistry.init(cay);
		}
		catch(Exception e) {
			Trace.fatal("The database connection could not be established.");
			Trace.fatal(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			// Only the cause's message is logged when there is one, since the wrapper message is
			// often generic.
			initializedOk = false;
		}
		
		//
		// Read the server configuration
		//		
		try
		{
			// If the resource bundle failed to load, resources is null and __ throws; that lands
			// in the catch below and marks initialization failed.
			config = new ReporterConfig(reporter, key);

			config.smtpMessage = __(EMAIL_REPORT_TEXT);
			config.generatePdfCmd = __(PDF_GENERATE_CMD);
			
			EntityStore store = Service.getInstance().getStore();
			// Looks up the HTTP interface through the service's global store rather than the
			// solution pack's store; a null key leaves the default port "8040".
			ESPK httpPk = store.decodePK(HTTPPK);
			if (httpPk != null) config.httpPort = store.getEntity(httpPk).getStringValue("port");
		}
		catch(Exception e) {
			Trace.fatal("The configuration could not be loaded.");
			Trace.fatal(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			initializedOk = false;
		}
		
		//
		// Clean previously generated reports
		//
		cleanReports(config != null ? config.generateProcessTemp : null);

		//
		// Initialize the scheduling engine
		//
		try {
			// The scheduler started here has no jobs. Because isDirty starts true, the first dirty
			// run about 30 seconds later replaces it with one built from the report cache.
			SchedulerFactory schedulerFactory = new StdSchedulerFactory();
			quartzScheduler = schedulerFactory.getScheduler();
			quartzScheduler.addGlobalJobListener(this);
			quartzScheduler.start();
		} catch (SchedulerException e) {
			Trace.error("Failed to start scheduler", e);
			initializedOk = false;
		}

		//
		// Refresh the report cache (sets up the reports themselves)
		//
		Runnable dirtyTask = new Runnable() {
			// Checks the volatile flag on the worker thread; the observer callbacks set it from
			// other threads.
			public void run() {
				if (isDirty) {
					refreshReports();
				}
			}
		};
		
		dirtyWorker = Executors.newSingleThreadScheduledExecutor();
		// Fixed delay means the next check starts 60 seconds after the previous refresh ends, so
		// runs never overlap.
		dirtyWorker.scheduleWithFixedDelay(dirtyTask, 30, 60, TimeUnit.SECONDS);

		//
		// Enable/disable PDF report generation (depending on presence of the executable)
		//
		File exec = ScheduledReport.getExecutorFileName();
		// PDF generation is disabled if the generator executable is missing, in addition to the
		// credential checks in ReporterConfig.
		if (!exec.isFile()) {
			wkhtmltopdfOk = false;
			Trace.info("PDF report generation is disabled");
		}

		//
		// Check for success. If false, log an error.
		//
		if (initializedOk)
			Trace.info("Server initialized");
		else {
			Trace.error("Server did not initialize properly");
		}
		
		// Observation starts last, but the initial isDirty value already guarantees one refresh.
		reportCache.observe(this);
	}
	
	/**
	 * Builds a fresh connection from the first Reporter found under the store root. A store
	 * without a Reporter type falls back to the first LogManager's first DatabaseLogger. Every
	 * path that finds no connection ends in the exception at the bottom.
	 */
	public static DbConnection getDatabaseConnection() throws Exception
	{
		try {
			// Lookup audit trail connection
			EntityStore store = Service.getInstance().getStore();
			ESPK rootPK = store.getRootPK();
			Collection<ESPK> reporters = store.listChildren(rootPK, store.getTypeForName("Reporter"));			
			if (reporters.size() == 0) {
				Trace.error("No Reporter");
			}
			else {
				ESPK reporterPk = reporters.iterator().next();
				ESPK dbConnPk = store.getEntity(reporterPk).getReferenceValue("dbConn");
				// ES_NULL_PK marks an unset reference, so a Reporter without dbConn logs an error
				// and falls through to the throw.
				if (dbConnPk != EntityStore.ES_NULL_PK) {
					return new DbConnection(store.getEntity(dbConnPk), Service.getInstance().getPasswordCipher());
				}
				else {
					Trace.error("No database connection configured for audit trail");
				}
			}
		}
		catch(UnknownTypeException e) {
			// Not a Reporter interface, use the LogManager connection pool
			EntityStore store = Service.getInstance().getStore();
			ESPK rootPK = store.getRootPK();
			// Reached only when the "Reporter" type is unknown to the store, which getTypeForName
			// signals with UnknownTypeException.
			Collection<ESPK> logMangers = store.listChildren(rootPK, store.getTypeForName("LogManager"));			
			if (logMangers.size() == 0)
			{
				Trace.error("No LogManager");
			}
			else
			{
				ESPK logManager = logMangers.iterator().next();
				Collection<ESPK> databaseLoggers = store.listChildren(logManager, store.getTypeForName("DatabaseLogger"));			
				if (databaseLoggers.size() == 0) {
					Trace.error("No DatabaseLogger");
					// A LogManager with no DatabaseLogger throws here directly; the other failure
					// paths throw at the end.
					throw new Exception("Failed to configure database connection");
				}
				
				ESPK databaseLoggerPk = databaseLoggers.iterator().next();
				Entity databaseLoggerE = store.getEntity(databaseLoggerPk);
				ESPK dbConnPk = databaseLoggerE.getReferenceValue("connection");
				
				if (dbConnPk != EntityStore.ES_NULL_PK) {
					return new DbConnection(store.getEntity(dbConnPk), Service.getInstance().getPasswordCipher());
				}
				else {
					Trace.error("No database connection configured for audit trail");
				}			
			}
		}
		
		// The success paths return early, so reaching this line means no connection could be
		// found.
		throw new Exception("Failed to configure database connection");

	}

	public final boolean isInitializedOk() {
		return initializedOk;
	}

	public String getScheduleReportStatus(String job) {
		// Unknown job names, including names already read once after finishing, report "error".
		if (!jobMap.containsKey(job)) return "error";
		String state = jobMap.get(job); 
		if (state.equals("running")) return state;
		
		// A finished state is handed out only once. For example, a job marked "complete" returns
		// "complete" on the first call and "error" on the next, while "running" is kept and
		// repeated.
		jobMap.remove(job);
		return state;
	}

	/**
	 * Returns the file name without its extension, or null on failure or an unknown interval. For
	 * an instant report with an id, the job id is that name without its extension, so the returned value
	 * can be used as the status key.
	 */
	public synchronized String scheduleReport(Report report) {

		String jobId;
		
		try {

			// "now" runs once immediately. "daily" and "weekly" use the report's time, and any
			// other value falls through to the day-of-month check for monthly reports.
			String scheduled = report.getScheduled();
			
			Date atTime = new Date();
			// The default id comes from the current time in milliseconds; it is replaced below for
			// instant reports with an id and extended for cron reports.
			jobId = "id-" + atTime.getTime();
			String fname = getJobFileName(report);

			Trigger trigger;
			JobDetail jobDetail;
			
			if (scheduled.equals("now")) {
				if (!wkhtmltopdfOk) {
					throw new UnsupportedOperationException("wkhtmltopdf does not exist");
				}
				// An instant report with an id is keyed by its file name without the extension,
				// which matches the value returned at the end, so callers can poll the status with
				// it.
				if (report.getId() != null && report.getId().length() > 0)
					jobId = fname.replaceAll("\\.(?:csv|pdf)$", "");
				// A SimpleTrigger with only a name and group fires once, immediately.
				trigger = new SimpleTrigger(jobId, "Analytics");
			}		
			else {
				
				// Convert free-form time to ints
				String[] generateTime = report.getGenerateTime().split(":");
				// The time is "hour:minute". For example, "14:30" splits to ["14","30"], so daily
				// gives "0 30 14 * * ?" and weekly with day "mon" gives "0 30 14 ? * MON".
				String cron = "";
				if (scheduled.equals("daily")) {
					cron = String.format(CRON_DAILY, Integer
							.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				} else if (scheduled.equals("weekly")) {
					cron = String.format(CRON_WEEKLY, Integer
							.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]),
							report.getDayOfWeek().toUpperCase());
				} else if (report.getDayOfMonth().equals("first")) {
					// The monthly branch is taken for any interval other than now, daily or weekly
					// whose day-of-month is "first" or "last".
					cron = String.format(CRON_MONTHLY_FIRST, Integer
							.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				} else if (report.getDayOfMonth().equals("last")) {
					cron = String.format(CRON_MONTHLY_LAST, Integer
							.parseInt(generateTime[1]), Integer.parseInt(generateTime[0]));
				} else {
					// An interval that matches no branch schedules nothing and returns null,
					// without adding a job.
					Trace.error("Report scheduled for unknown interval: " + scheduled);
					return null;
				}

				jobId += "-" + jobSequence.incrementAndGet();
				// CronTrigger parses the expression here and throws ParseException if it is
				// malformed; that is caught at the bottom, which returns null.
				trigger = new CronTrigger(jobId, "A nalytics", cron);
			}
				
			// Prepare the job
			jobDetail = new JobDetail(jobId, "Analytics",
					ScheduledReport.class);

			// These entries are the job's inputs: the report, the shared config, the interval, the
			// output file name and, when mail is on, an Emailer.
			JobDataMap jobData = jobDetail.getJobDataMap();
			jobData.put("Report", report);
			jobData.put("Config", config);
			jobData.put("scheduled", scheduled);
			jobData.put("fileName", fname);
				
			if (config.sendEmail) {
				String recipient = "";
				
				// The recipient list joins the configured address and the report's own address
				// with ";". For example, "a" and "b" give "a;b", "a;" and "b" give "a;b", and an
				// empty config value gives just "b".
				if (config.emailTo != null && !config.emailTo.isEmpty()) {
					recipient = config.emailTo;
				}
				
				String emailTo = report.getEmail(); 
				if (emailTo != null && !emailTo.isEmpty()) {
					if (!recipient.isEmpty() && !recipient.endsWith(";")) {
						recipient += ";";
					}
					recipient += emailTo;
				}
				
				Emailer emailer = new Emailer(config.smtpHost, config.smtpAuthenticator, false, config.smtpPort, config.smtpType, 
											recipient, config.emailFrom, report.getName());
				
				jobData.put("Emailer", emailer);
			}	
				
			// Schedule the job, if enabled, unless it is an instant Report (always schedule those!)
			if (config.generateReports || report.getScheduled().equals("now")) {
				// A job whose name already exists is ignored, and the method still returns the
				// file name.
				try {
					quartzScheduler.scheduleJob(jobDetail, trigger);
				} 
				catch (ObjectAlreadyExistsException ex) {
				}
				Trace.debug("    Report scheduled for " + trigger.getNextFireTime().toString() + ": " + report.getName());
			}
			else {
				Trace.debug("    Report generation disabled");
			}
			// Returns the file name with any trailing .csv or .pdf removed, whether or not the job
			// was actually scheduled.
			return fname.replaceAll("\\.(?:csv|pdf)$", "");

		} catch (SchedulerException ex) {
			Trace.error("Job scheduler exception", ex);
		
		} catch (ParseException ex) {
			Trace.error("Parse exception", ex);			
		}
		
		return null;
	}
		
	/**
	 * Scheduled reports and instant reports with an id use the report name. Instant reports
	 * without an id use "id-" plus the current time in milliseconds. Date placeholders are
	 * expanded in every case.
	 */
	private String getJobFileName(Report report) {
		Date atTime;
		String fname;
		if (report.getScheduled().equals("now")) {
			if (report.getId() != null && report.getId().length() > 0) {
				fname = report.getName();
			}
			else {
				atTime = new Date();
				fname = "id-" + atTime.getTime();
			}
		} else {
			fname = report.getName();			
		}
		return replaceDateFormat(fname);
	}
		
	/**
	 * Expands each placeholder using one captured instant, so several placeholders in a name
	 * agree. "${ts}" in any letter case becomes the epoch milliseconds, and any other content is
	 * used as a SimpleDateFormat pattern, so "${yyyy}" becomes the four-digit year.
	 */
	private String replaceDateFormat(String source) {
		Date now = new Date();
		Matcher matcher = pattern.matcher(source);
		StringBuffer sb = new StringBuffer();	
		do {
			try {
				// The loop exits only when no further placeholder is found; a bad pattern skips
				// just that match.
				if (matcher.find() == false)
					break; 
				else if (matcher.group(1).toLowerCase().equals("ts"))
					matcher.appendReplacement(sb, String.valueOf(now.getTime()));
				else {
					// A new formatter is built for each match, since the pattern text differs from
					// one placeholder to the next.
					SimpleDateFormat formatter = new SimpleDateFormat(matcher.group(1)); 
					matcher.appendReplacement(sb, formatter.format(now));				
				}
			}
			catch(IllegalArgumentException ex) {
				Trace.error("Date format error: " + ex.getMessage() + " pattern: " + matcher.group(0));
				// Leave this placeholder as it is and go on with the next one
			}
		} while(true);
		// Keep the text that follows the last placeholder
		matcher.appendTail(sb);
		// With an empty source the buffer stays empty and the source is returned unchanged.
		if (sb.length() == 0)
			return source;
		else
			return sb.toString();
	}

	/**
	 * Removes generated report files left in the output directory by an earlier run. A null or
	 * empty path does nothing.
	 */
	private void cleanReports(String path) {
		if (path == null || path.isEmpty()) return;

		File dir = new File(path);
        File[] files = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return patternReportFile.matcher(name).matches();
                }
            });
        // listFiles returns null when the path is not a readable directory, which is treated as
        // nothing to clean.
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            Trace.info("Cleaning: " + files[i].getName());
            files[i].delete();
        }		
	}
		
	/**
	 * Rebuilds the scheduler and reschedules all enabled reports from the report cache.
	 */
	
	private synchronized void refreshReports() {

		// With scheduled generation off, the dirty flag stays set and no refresh happens, so
		// instant reports keep using the scheduler from configure.
		if (config == null || !config.generateReports) return;			

		// The old scheduler is shut down and waited on before a new one is made, so jobs are never
		// scheduled twice.
		stopScheduler();
		
		Trace.debug("Refreshing reports cache");
		// Cleared before the work rather than after, so a change that arrives during the refresh
		// sets it again and triggers another run.
		isDirty = false;

		// Restart the scheduler
		try {
			SchedulerFactory schedulerFactory = new StdSchedulerFactory();
			quartzScheduler = schedulerFactory.getScheduler();
			// The new scheduler needs the listener again, or job status would stop being recorded.
			quartzScheduler.addGlobalJobListener(this);
			
			// Refresh and schedule the reports
			reportCache.refresh();
			Collection<Report> reports = reportCache.getAll();
			
			for (Report report : reports) {
				// Disabled reports are skipped, and no report is scheduled when PDF generation is
				// off.
				if (!report.getEnabled()) continue;
				if (!wkhtmltopdfOk) continue;
				
				try {
					// scheduleReport is synchronized on this same object, which is re-entrant
					// here; a runtime failure for one report does not stop the others.
					scheduleReport(report);
				} catch (RuntimeException ex) {
					Trace.error("Failed to schedule report: " + report.getName(), ex);
				}
			}
			// Started only after all jobs are added, so none fires against a half-built schedule.
			quartzScheduler.start();
			
		} catch (SchedulerException ex) {
			Trace.error("Failed to start scheduler", ex);
		} catch (Exception ex) {
			Trace.error("Failed to start scheduler", ex);
		}
	}

	private synchronized void stopScheduler() {
		if (quartzScheduler != null) {
			try {
				// true waits for executing jobs to complete before returning.
				quartzScheduler.shutdown(true);
			} catch (SchedulerException e) {
				Trace.error("Error shutting down Quartz job scheduler.", e);
			}
			// Cleared so a second call, for example from unload after a failed refresh, does
			// nothing.
			quartzScheduler = null;
		}
	}
	
	//////////////////////////////
	// GETTERS/SETTERS			//
	//////////////////////////////
	public ReporterConfig getConfig() {
		return config;
	}



	//////////////////////////////
	// STATIC RESOURCES 		//
	//////////////////////////////
	
	private final static String EMAIL_REPORT_TEXT = "EMAIL_REPORT_TEXT";

	private static String PDF_GENERATE_CMD;
	
	private final static String resourceName = "com.fenlefen.reporting.reporter.resources";
	private static ResourceBundle resources;
	static {
		// Picks which resource key holds the PDF command, so the generator command can differ
		// between Windows and other platforms.
		if (Platform.WINDOWS) {
			PDF_GENERATE_CMD = "PDF_GENERATE_CMDWIN32";
		}
		else {
			PDF_GENERATE_CMD = "PDF_GENERATE_CMD";
		}
		
		// If the bundle is missing, resources stays null and the class still loads; the failure
		// surfaces later when __ is called.
		try {
			resources = ResourceBundle.getBundle(resourceName);
		}
		catch (Exception exp) {
			Trace.error("Resources '" + resourceName + "' not found");
			Trace.error(exp);
		}
	}
	
	/**
	 * Looks up a message by key in the bundle; ResourceBundle throws MissingResourceException for
	 * an absent key.
	 */
	private String __(String msg) {
		return resources.getString(msg);
	}

	//
	// Implementation: ReportCache.IObserver
	//
	public void onChangedReport(Report report) {
		// Only marks the schedule dirty; the background task does the rebuild on its next run.
		isDirty = true;	
	}

	public void onCreatedReport(Report report) {
		isDirty = true;	
	}

	public void onRemovedReport(Report report) {
		isDirty = true;
	}

	//
	// Implementation: JobListener
	//
	public String getName() {
		return "Reporter Job Listener";
	}
	
	public void jobExecutionVetoed(JobExecutionContext ctx) {
		// The context has been vetoed when a TriggerListener vetoes the job
		jobMap.put(ctx.getJobDetail().getName(), "complete");
	}

	/**
	 * Called before each run, so a status query during generation sees "running".
	 */
	public void jobToBeExecuted(JobExecutionContext ctx) {
		jobMap.put(ctx.getJobDetail().getName(), "running");
	}
	
	public void jobWasExecuted(JobExecutionContext ctx, JobExecutionException ex) {
		// The job reports failure through an "error" entry in its data map, not through the
		// exception argument, which is ignored here.
		if (ctx.getJobDetail().getJobDataMap().containsKey("error"))
			jobMap.put(ctx.getJobDetail().getName(), "error");
		else
			jobMap.put(ctx.getJobDetail().getName(), "complete");
	}
}
