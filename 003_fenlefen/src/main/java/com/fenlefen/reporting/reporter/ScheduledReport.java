package com.fenlefen.reporting.reporter;

import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.Platform;
import com.fenlefen.common.util.ProcessExecutor;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Generate report.
 */
public class ScheduledReport implements Job {

	final static long GENERATE_TIMEOUT = 1000 * 30;
	static final String[] DAYS = new String[] { "", "sun", "mon", "tue", "wed",
			"thu", "fri", "sat" };

	/**
	 * Generate report takes Report object from JobDataMap and produces a pdf
	 * report and mails it to recipients if it was scheduled. Updates the time
	 * the report was last run when the report has an id. If the command
	 * generating the report fails then the error message is stored in the
	 * JobDataMap under "error".
	 * 
	 * @throws JobExecutionException
	 */
	public void execute(JobExecutionContext jContext)
			throws JobExecutionException {

		// The job data must hold "Report", "Config", "fileName" and "scheduled"; only "Emailer"
		// may be absent. A missing required entry fails here, before the try block, so nothing is
		// traced.
		JobDataMap data = jContext.getJobDetail().getJobDataMap();

		Emailer emailer = null;
		if (data.containsKey("Emailer"))
			emailer = (Emailer) data.get("Emailer");

		Report report = (Report) data.get("Report");
		Reporter.ReporterConfig config = (Reporter.ReporterConfig) data
				.get("Config");

		// The URL id falls back to the custom report's id when the report has none of its own.
		String reportId = report.getId();
		if (reportId == null)
			reportId = report.getCustomReport().getId();

		boolean cleanFiles = config.cleanFiles;
		// Without an emailer the generated file is the only result of the run, so it is kept.
		if (emailer == null)
			cleanFiles = false;

		String fname = (String) data.get("fileName");
		// "weekly" becomes "weekly.pdf"; "weekly.pdf" is left as is.
		if (!fname.endsWith(".pdf"))
			fname = fname + ".pdf";

		// generated files for run now are not cleaned up
		if (data.getString("scheduled").equals("now"))
			cleanFiles = false;

		Trace.info("Running scheduled report: " + fname);

		File reportFile = null;

		try {
			// make sure the temp directory is actually there

			reportFile = new File(config.generateProcessTemp);

			// Returns without running the command and without storing "error" in the job data.
			if (!reportFile.exists() || !reportFile.isDirectory()) {
				Trace.error("Path does not exist: "
						+ config.generateProcessTemp);
				return;
			}

			// Any existing file with this name is removed so the output on disk always comes from
			// this run.
			reportFile = new File(reportFile.getCanonicalPath()
					+ File.separator + fname);
			// remove old file
			if (reportFile.exists())
				reportFile.delete();

			if (!testWkhtmltopdf()) {
				Trace.fatal("Error generating report - wkhtmltopdf is not installed");
				return;
			}

			// build the URL that we'll pass to WKHTMLtoPDF
			String url = "http://localhost:" + config.httpPort + "/?";

			// String values are URL-encoded, Integer and Boolean values are added as they are, and
			// any other type gives an empty "&key=". Keys are never encoded. Example:
			// id=42&region=eu+west&from=...&to=...
			url += "id=" + reportId;

			Map<String, Object> params = report.getReportParameters();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				Object value = entry.getValue();
				url += "&" + entry.getKey() + "=";
				if (value instanceof String)
					url += URLEncoder.encode((String) value,"utf-8");
				else if (value instanceof Integer)
					url += String.valueOf((Integer) value);
				else if (value instanceof Boolean)
					url += String.valueOf((Boolean) value);
			}
			url += "&from=" + report.getFromDate();
			url += "&to=" + report.getToDate();
			
			Trace.debug("URL: " + url);
			// run the command
			List<String> command = new ArrayList<String>();

			File exec = getExecutorFileName();
			command.add(exec.getAbsolutePath());
			

			Map<String,Object> cmddict = new HashMap<String,Object>();
			cmddict.put("url",url);
			cmddict.put("guser", config.generateProcessUser);
			cmddict.put("gpass", config.generateProcessPassword);
			cmddict.put("url",url);
			cmddict.put("output",reportFile.getAbsolutePath());
			// The command is split on single spaces. Only tokens containing "${" are substituted,
			// so a placeholder always stays one argument even when its value holds spaces.
			// Example: "--out ${output}" gives "--out" and "/tmp/r.pdf". Two spaces in a row give
			// an empty argument.
			String[] parts = config.generatePdfCmd.split(" ");
			for(String part:parts){
				if(part.contains("${")){
					WildcardedString wildMessage = new WildcardedString(part);
					command.add(wildMessage.substitute(new Dictionary.MapAs(cmddict)));
				} else
					command.add(part);
			}
			
			StringBuffer errbuff = new StringBuffer();
			Executor executor = new Executor(command);
			int rc = executor.execute(errbuff);
			// A non-zero code stores "error" and throws. The catch below handles it, so the
			// last-run time is not updated and no mail is sent.
			if (rc != 0) {
				String message = "Running command for generating report pdf file failed (result code "
						+ rc + ")";
				Trace.debug(message);
				data.put("error", message);
				JobExecutionException ex = new JobExecutionException(message);
				ex.setErrorCode(rc);
				throw ex;
			}

			// "Run now" reports are generated but never mailed.
			if (!data.getString("scheduled").equals("now")) {
				Trace.debug("Done generating report"
						+ reportFile.getAbsolutePath());
				if (emailer != null) {
					Trace.info("Emailing report: "
							+ reportFile.getAbsolutePath());

					WildcardedString wildMessage = new WildcardedString(config.smtpMessage);
					Map<String, Object> dictionary = new HashMap<String, Object>();
					dictionary.put("file", reportFile.getName());
					dictionary.put("name", report.getCustomReport().getName());
					dictionary.put("scheduled", report.getScheduled());
					dictionary.put("from", report.getFromDate());
					dictionary.put("to", report.getToDate());
					dictionary.put("time", report.getGenerateTime());
					dictionary.put("reportGroup", report.getReportGroup());
					dictionary.put("url", url);

					String message = wildMessage.substitute(new Dictionary.MapAs(
							dictionary));

					emailer.send(message, reportFile.getAbsolutePath());

					Trace.debug("Done emailing report: "
							+ reportFile.getAbsolutePath());
				}
			}

			// Only reports with a non-empty own id are stamped. The cached copy is updated, not
			// the Report in the job data.
			if (report.getId() != null && report.getId().length() > 0) {
				// get the time to stamp
				Date now = new Date();

				ReportCache reportCache = ReportCache.getInstance();
				Report orig = reportCache.get(report.getId());
				if (orig != null) {
					orig.setLastRun(now.getTime());

					// put it back in the cache
					reportCache.put(orig);
				}
			}
		} catch (Throwable ex) {
			Trace.error("Error generating scheduled report.", ex);
			if (!data.containsKey("error"))
				data.put("error", "Cannot generate reports - please see the logs for more information.");
		} finally {
			// Runs on success and failure alike, and only when cleanup stayed enabled.
			if (cleanFiles && reportFile != null)
				reportFile.delete();
		}
	}


	/**
	 * The returned path is relative to the VINSTDIR directory.
	 */
	public static File getExecutorFileName() {
		String exePath;
		if (Platform.WINDOWS) {
			exePath = "win32/bin/generatepdf.bat";
		} else {
			exePath = "posix/bin/generatepdf";
		}
		return new File(Config.getVDir("VINSTDIR"), exePath);
	}

	/**
	 * Only checks that the binary exists, not that it runs. Example:
	 * <osdir>/lib/wkhtmltopdf/wkhtmltopdf.exe on Windows, <osdir>/bin/wkhtmltopdf/wkhtmltopdf
	 * elsewhere.
	 */
	public static boolean testWkhtmltopdf() {
		String exePath = Platform.getOSDir();
		if (Platform.WINDOWS) {
			exePath += "/lib";
		} else {
			exePath += "/bin";
		}
		exePath += "/wkhtmltopdf/wkhtmltopdf";
		if (Platform.WINDOWS) {
			exePath += ".exe";
		}
		File file = new File(Config.getVDir("VINSTDIR"), exePath);
		return file.exists();
	}
	

	class Executor extends ProcessExecutor {

		List<String> command;

		public Executor(List<String> command) {
			this.command = command;
		}

		/**
		 * Runs the command, tracing the executable and the error stream on
		 * failure.
		 * 
		 * @return the result code of the process
		 */
		public int execute(StringBuffer errbuff) {
			// params[0] is always the executable, because the command list is built starting with
			// its path.
			String[] params = command.toArray(new String[0]);

			int rc = super.execute(params, null, null, errbuff);
			if (rc != 0) {
				// only the executable is traced, the arguments may hold credentials
				Trace.error("Error executing: " + params[0]);
				Trace.error("Error stream: " + super.err);
			}

			return rc;
		}

	}
}
