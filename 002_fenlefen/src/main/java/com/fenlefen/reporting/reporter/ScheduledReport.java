/*
 * Runs one scheduled report as a Quartz job: execute reads the Report, the
 * Reporter.ReporterConfig, the file name and an optional Emailer from the job data map. It writes
 * a PDF or CSV file into the configured temp directory, emails it when an Emailer is present, and
 * records the last-run time in ReportCache. PDF output comes from an external generate script run
 * through the nested Executor, after a check that the wkhtmltopdf binary exists. CSV output comes
 * from a GET to the local summary REST endpoint, whose JSON rows are written as quoted CSV.
 * Failures are reported by putting an "error" string into the same job data map, since execute
 * catches every exception itself.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.api.reports.metrics.db.MetricsReportBase;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.Platform;
import com.fenlefen.common.base64.Base64Util;
import com.fenlefen.common.util.MissingPropertyException;
import com.fenlefen.common.util.ProcessExecutor;
import com.fenlefen.common.util.WildcardedString;
import com.fenlefen.trace.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job to run a scheduled report
 * 
 */
public class ScheduledReport implements Job {

    /**
     * Timeout while waiting for report to be generated
     */
    static final long GENERATE_TIMEOUT = 30000L;
    /**
     * System property name read by generatePDF; its value, "15000" when unset, fills the
     * javascript_delay placeholder of the PDF command.
     */
    static final String JAVASCRIPT_DELAY = "javascriptDelay";

    /**
     * Strings representing the days of the week. Indexed starting from 1, with the 0th entry being blank. From
     * 
     * <pre>
     * java.util.Calendar
     * </pre>
     */
    static final String[] DAYS = { "", "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
    
    /* 
     * NOTE: This error message from wkhtmltopdf is ignored.
     */ 
    static final String UNKNOWN_CONTENT_ERROR = "Exit with code 1 due to network error: UnknownContentError\n";

    /*
     * (non-Javadoc)
     * 
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    public void execute(JobExecutionContext jContext) throws JobExecutionException {
        // The job data map is both input and output: "Report", "Config", "fileName", "scheduled"
        // and the optional "Emailer" are read from it, and "error" is written to it on failure.
        JobDataMap data = jContext.getJobDetail().getJobDataMap(); // Contains information about the job
        Report report = (Report) data.get("Report"); // The report object is stored un the data.
        Reporter.ReporterConfig config = (Reporter.ReporterConfig) data.get("Config");
        // Local copy, so cleaning can be switched off for this run without touching the shared
        // config.
        boolean cleanFiles = config.cleanFiles;
        // Declared outside the try so the finally block can delete it.
        File reportFile = null;
        try {
                File reportDir = new File(config.generateProcessTemp);
                // Date placeholders in the configured name are expanded by
                // Reporter.replaceDateFormat before the extension check.
                String fname = Reporter.replaceDateFormat((String)data.get("fileName"));
                //add extension
                if (!fname.endsWith("."+report.getType())) {
                	fname+="."+report.getType();
                }
                reportFile = new File(reportDir.getCanonicalPath() + File.separator + fname);
                if (reportFile.exists()) {
                    Trace.info("Deleting existing analytics report: " + reportFile);
                    reportFile.delete();
                }
                Trace.info("Running scheduled report: " + report.getId() + " " + fname);
                // Only "pdf" and "csv" produce output; any other type goes straight on to the
                // email and last-run steps.
                if (report.getType().equals("pdf")) {
                    // False means wkhtmltopdf is missing and "error" is already set; returning
                    // skips the email and last-run steps, but the finally block still runs.
                    if (!generatePDF(data, report, config, reportFile))
                        return;
                }
                else if (report.getType().equals("csv"))
                	generateCSV(data, report, config, reportFile);
                Trace.debug("Done generating report: " + report.getId() + " " +reportFile.getAbsolutePath());
                Emailer emailer = null;
                if (data.containsKey("Emailer")) { // email the data
                	emailer = (Emailer) data.get("Emailer");
                }

                // Because of short-circuiting, "scheduled" is read only when an Emailer exists; if
                // the key is then missing, the resulting NullPointerException lands in the generic
                // catch below.
                if (emailer == null || data.getString("scheduled").equals("now")) {
                    cleanFiles = false; // never clean the files when running a report "now" or when they are not being emailed
                }

                if (emailer != null) {
                    Trace.info("Emailing report: " + report.getId() + " " + reportFile.getAbsolutePath());
                    // config.smtpMessage is a template whose wildcards are filled from the
                    // dictionary built below (file, name, scheduled, from, to, time, reportGroup).
                    WildcardedString wildMessage = new WildcardedString(config.smtpMessage);
                    Map<String, Object> dictionary = new HashMap<String, Object>();
                    dictionary.put("file", reportFile.getName());
                    dictionary.put("name", report.getCustomReport().getName());
                    dictionary.put("scheduled", report.getScheduled());
                    dictionary.put("from", report.getFromDate());
                    dictionary.put("to", report.getToDate());
                    dictionary.put("time", report.getGenerateTime());
                    dictionary.put("reportGroup", report.getReportGroup());
                    String message = wildMessage.substitute(new Dictionary.MapAs(dictionary));
                    // The emailer receives the substituted message text and the absolute path of
                    // the generated file.
                    emailer.send(message, reportFile.getAbsolutePath());
                    Trace.debug("Done emailing report: " + report.getId() + " " + reportFile.getAbsolutePath());
                }
        	
        	//save report state
            if (report.getId() != null && report.getId().length() > 0) {
                Date now = new Date();
                ReportCache reportCache = ReportCache.getInstance();
                Report orig = reportCache.get(report.getId());
                if (orig != null) {
                    orig.setLastRun(now.getTime());
                    reportCache.put(orig, false);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            Trace.error("Error generating scheduled report.", ex);
        } catch (IOException ex) {
            Trace.error("Error generating scheduled report.", ex);
            data.put("error", "Cannot generate reports - please see the logs for more information.");
        } catch (MissingPropertyException ex) {
            Trace.error("Error generating scheduled report.", ex);
            data.put("error", "Cannot generate reports - please see the logs for more information.");
        } catch (Exception ex) {
            Trace.error("Error generating scheduled report.", ex);
            if (!data.containsKey("error"))
                data.put("error", "Cannot generate reports - please see the logs for more information.");
        } finally {
            // If generation fails before the emailer check, cleanFiles still holds the configured
            // value, so a partial file is removed whenever cleaning is configured.
            if (cleanFiles && reportFile != null)
                reportFile.delete();
        }
    }

    /**
     * Generate the CSV report
     * 
     * @param data         Data map representing the schedule
     * @param report       report data
     * @param config       the configuration used to generate the report
     * @param reportFile   the file to create
     * @throws IOException
     * @throws MissingPropertyException
     */
    public boolean generateCSV(JobDataMap data, Report report, Reporter.ReporterConfig config, File reportFile) throws IOException, JobExecutionException, MissingPropertyException {
                
        //create auth token
        String userpass = config.generateProcessUser + ":" + config.generateProcessPassword;
        // HTTP Basic credentials: "user:password" as UTF-8 bytes, Base64-encoded and sent in the
        // Authorization header below.
        String auth = com.fenlefen.common.base64.Base64Util.encodeBytes(userpass.getBytes(StandardCharsets.UTF_8));

        // build URL
        int reportLevel = 0;
        // The path always ends in level 0; reportLevel separately tracks the "level" parameter and
        // is used only to choose header columns when the result is empty.
        String url = "https://localhost:" + config.httpPort + "/api/reports/metrics/summary/"+report.getId()+"/0";
            
        Map<String, Object> params = report.getReportParameters();
        boolean bFirst = true;
        // Each parameter is appended as key=value: strings are URL-encoded, Integer and Boolean
        // values become their text, and any other type leaves the value empty; keys are not
        // encoded.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (bFirst) {
                url += "?";
                bFirst = false;
            } else {
                url += "&";
            }
            url += entry.getKey() + "=";
            if (value instanceof String)
                url += URLEncoder.encode((String) value, StandardCharsets.UTF_8);
            else if (value instanceof Integer)
                url += ((Integer) value).toString();
            else if (value instanceof Boolean)
                url += ((Boolean) value).toString();
            // Only an Integer "level" updates reportLevel; a String "level" keeps it at 0.
            if (entry.getKey().equals("level") && value instanceof Integer) reportLevel = (int)entry.getValue();
        }
        
        // "from" opens the query with "?" when there were no parameters, else joins with "&", e.g.
        // {level=1} gives ".../0?level=1&from=...&to=...".
        url += (bFirst ? "?" : "&") + "from=" + report.getFromDate(); 
        // Blank dates throw MissingPropertyException before any request is sent.
        url += "&to=" + determineToDateForCSV(report.getFromDate(), report.getToDate());
        
        Trace.debug("URL: " + url);

        // REST URI destination
        Client client = ClientBuilder.newBuilder().hostnameVerifier(new HostnameVerifier() {
            @Override public boolean verify(String hostname, SSLSession sslSession) {
              return true;
            }
          }).build();
        SSLContext sslcontext = client.getSslContext();
        TrustManager trustManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
            @Override public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        try {
			sslcontext.init(null, new TrustManager[] { trustManager }, new SecureRandom());
		} catch (KeyManagementException e) {
			throw new IllegalStateException(e);
    		}
        // The GET below asks for JSON and carries the Basic authorization header built above.
        WebTarget webResource = client.target(url);
        // send GET and receive response
        Response response = webResource.request(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + auth).get();
        
        try {
            int statusCode = response.getStatus();

            // Any status other than 200 records the message under "error" and throws; finally
            // still closes the response and client, and execute's generic catch keeps the message.
            if (statusCode != 200) {
                String message = "Running command for generating report pdf file failed (status code "+statusCode + "), url: " + url;
                Trace.debug(message);
                data.put("error", message);
                throw new JobExecutionException(message);
            }
            
            // The FileWriter is closed through the BufferedWriter in the try-with-resources below.
            FileWriter fileWriter = new FileWriter(reportFile.getAbsoluteFile());
            try (BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                String json = response.readEntity(String.class);
                // The body must be a JSON object with a "result" array; anything else raises a
                // ClassCastException or NullPointerException that propagates to execute.
                JSONObject results = (JSONObject) JSONValue.parse(json);
                JSONArray result = (JSONArray) results.get("result");
                
                bFirst = true;
                if (result.size() > 0) {
                   for (int i = 0; i < result.size(); i++) {
                       JSONObject row = (JSONObject) result.get(i);
                       // Columns follow each row's entry-set order; the header comes from the
                       // first row only, and later rows are written in their own order without
                       // checking them against it.
                       Set<Map.Entry<?, ?>> set = row.entrySet();
                       
                       if (bFirst) {
                           Iterator<Map.Entry<?, ?>> it = set.iterator();
                           String header = "";
                           while (it.hasNext()) {
                              Map.Entry<?, ?> entry = it.next();
                              if (header.length() > 0) header += ",";
                              // Keys are quoted with embedded quotes doubled, e.g. a"b becomes
                              // "a""b".
                              header += "\"" + entry.getKey().toString().replace("\"", "\"\"") + "\"";
                           }
                           bufferedWriter.write(header);
                           // 10 is the line-feed character, so every line ends with LF.
                           bufferedWriter.write(10);
                       }
                       
                       String csv = "";
                       Iterator<Map.Entry<?, ?>> it = set.iterator();
                       while (it.hasNext()) {
                           Map.Entry<?, ?> entry = it.next();
                           if (csv.length() > 0) csv += ",";
                           String value = entry.getValue().toString();
                           // Only all-digit values stay unquoted: 42 is written as 42, but -3, 1.5
                           // and true are written as "-3", "1.5" and "true".
                           if (value.matches("[0-9]+"))
                               csv += value;
                           else
                               csv += "\"" + value.replace("\"", "\"\"") + "\"";
                        }
                       bufferedWriter.write(csv);
                       bufferedWriter.write(10);
                       
                       bFirst = false;
                    }
                }
                else {
                    // With no rows, a header line is built from the custom report's level
                    // definition so the file still names its columns.
                    ArrayList<String> reportHeaders = new ArrayList<>();
                    CustomReport customReport = report.getCustomReport();
                    if (customReport != null) {
                        String metricGroupTypeName = customReport.getType();
                        List<MetricsReportBase.MetricInfo> metrics = MetricsReportBase.getMetricList(metricGroupTypeName);
                        
                        // The level is chosen by the "level" parameter, or level 0 when none was
                        // given as an Integer.
                        Level customReportLevel = customReport.getLevels().get(reportLevel);
                        if (customReportLevel != null) {
                            for (String groupByName : customReportLevel.getGroupBy()) {
                                // Empty group-by names add no column.
                                if (groupByName.length() > 0) {
                                    reportHeaders.add("\"" + groupByName + "\"");
                                }
                            }
                            Collection<VisibleMetric> vmetrics = customReportLevel.getMetrics();
                            for (VisibleMetric vmetric : vmetrics) {
                                String metricName = vmetric.getName();
                                // The first MetricInfo with a matching name supplies the
                                // aggregated name; when there is no match, the visible metric's
                                // own name is kept.
                                for (MetricsReportBase.MetricInfo metricInfo : metrics) {
                                    if (vmetric.getName().equals(metricInfo.getMetricName())) {
                                        // use the aggregated metric name if one is known, otherwise just use the metric name
                                        metricName = metricInfo.getAggregatedMetricName();
                                        break;
                                    }
                                }
                                reportHeaders.add("\"" + metricName + "\"");
                            }                        
                        }
                    }
                    // Group-by and metric names were wrapped in quotes without doubling inner
                    // quotes, then joined here with commas.
                    String reportHeader = StringUtils.join(reportHeaders, ",");
                    // With no custom report or no level entry, the resolved
                    // CSV_FILE_NO_DATA_TO_DISPLAY text is written as the only line.
                    if (reportHeader.length() == 0) {
                        reportHeader = Reporter.resolve("CSV_FILE_NO_DATA_TO_DISPLAY");
                    }
                    bufferedWriter.write(reportHeader);
                    bufferedWriter.write(10);
                }
            }
        }
        finally {
            // Runs on success and also after the non-200 throw or a parse failure.
            response.close();
            client.close();
        }
        
        // Always true when it returns; every failure leaves as an exception instead.
        return true;
    }

    /**
     * Determines the 'to' date for CSV reports. If the value of 'from' date is 'yesterday', then 'today' is used
     * as the 'to' date.
     * 
     * @param fromDate
     * @param toDate
     * @return
     * @throws MissingPropertyException
     */
    private String determineToDateForCSV(String fromDate, String toDate) throws MissingPropertyException {
        // Both dates are required; a from date of "yesterday" returns "today" for any to date, and
        // any other pair returns the to date unchanged.
        if (StringUtils.isBlank(fromDate) || StringUtils.isBlank(toDate)) {
            throw new MissingPropertyException("Missing From Date and/or To Date");
        }
        if (fromDate.equals("yesterday")) {
            toDate = "today";
        }
        return toDate;
    }

    /**
     * Generate the PDF report
     * 
     * @param data
     * @param report
     * @param config
     * @param reportFile
     * @return
     * @throws UnsupportedEncodingException
     * @throws MissingPropertyException
     * @throws JobExecutionException
     */
    public boolean generatePDF(JobDataMap data, Report report, Reporter.ReporterConfig config, File reportFile)
        throws UnsupportedEncodingException, MissingPropertyException, JobExecutionException {
        // A missing binary returns false instead of throwing, so execute stops quietly after
        // recording "error".
        if (!testWkhtmltopdf()) {
            Trace.error("Error generating report - wkhtmltopdf is not installed");
            data.put("error", "Cannot generate reports - please see the logs for more information.");
            return false;
        }

        // build URL
        String url = "https://localhost:" + config.httpPort + "/?";
        String reportId = report.getId();
        // Falls back to the custom report's id when the report itself has none.
        if (reportId == null) {
            reportId = report.getCustomReport().getId();
        }
        url += "id=" + reportId;

        Map<String, Object> params = report.getReportParameters();
        // Unlike the CSV URL, every parameter follows "&", since "id" already opened the query
        // string.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            url += "&" + entry.getKey() + "=";
            if (value instanceof String)
                url += URLEncoder.encode((String) value, StandardCharsets.UTF_8);
            else if (value instanceof Integer)
                url += ((Integer) value).toString();
            else if (value instanceof Boolean)
                url += ((Boolean) value).toString();
        }
        url += "&from=" + report.getFromDate(); 
        url += "&to=" + report.getToDate();
        
        Trace.debug("URL: " + url);
        
        // build command
        List<String> command = new ArrayList<String>();
        // Platform-specific generate script, always the first element of the command.
        File exec = getExecutorFileName();
        command.add(exec.getAbsolutePath());

        // Keys available to the placeholders in config.generatePdfCmd: url, guser, gpass, output
        // and javascript_delay.
        Map<String, Object> cmddict = new HashMap<String, Object>();
        cmddict.put("url", url);
        cmddict.put("guser", config.generateProcessUser);
        cmddict.put("gpass", config.generateProcessPassword);
        cmddict.put("output", reportFile.getAbsolutePath());
        cmddict.put("javascript_delay", System.getProperty(JAVASCRIPT_DELAY, "15000")); // Delay to wait for javascript if necessary

        // Splitting on single spaces happens before substitution, so a substituted value stays one
        // argument even if it contains spaces; parts without "${" pass through unchanged.
        String[] parts = config.generatePdfCmd.split(" ");
        for (String part : parts) {
            if (part.contains("${")) {
                WildcardedString wildMessage = new WildcardedString(part);
                command.add(wildMessage.substitute(new Dictionary.MapAs(cmddict)));
            } else {
                command.add(part);
            }

        }
        StringBuffer errbuff = new StringBuffer();
        Executor executor = new Executor(command);
        // The resolved PASSWORD_SWITCH text names the switch whose next argument is masked if the
        // command's error is logged.
        int rc = executor.execute(errbuff, Reporter.resolve("PASSWORD_SWITCH"));
        // An UnknownContentError exit has already been turned into 0 by Executor; any other
        // non-zero code records "error" and throws.
        if (rc != 0) {
            String message = "Running command for generating report pdf file failed (result code " + rc + ")";
            Trace.debug(message);
            data.put("error", message);
            throw new JobExecutionException(message);
        }
        return true;
    }

    /**
     * Gets the executable that will generate the PDF
     * 
     * @return
     */
    public static File getExecutorFileName() {
        // Path relative to VINSTDIR: a .bat script on Windows, a shell script on other platforms.
        String exePath;
        if (Platform.WINDOWS)
            exePath = "win32/bin/generatepdf.bat";
        else
            exePath = "posix/bin/generatepdf";
        return new File(Config.getVDir("VINSTDIR"), exePath);
    }

    /**
     * Checks whether the wkhtmltopdf executable is installed.
     * 
     * @return
     */
    public static boolean testWkhtmltopdf() {
        // The result is, e.g., the OS directory plus "/bin/wkhtmltopdf/wkhtmltopdf" under
        // VINSTDIR, or "/lib/wkhtmltopdf/wkhtmltopdf.exe" on Windows; only existence is checked,
        // not whether it runs.
        String exePath = Platform.getOSDir();
        if (Platform.WINDOWS) {
            exePath += "/lib"; // Yes, windows stashes it in lib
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

    /**
     * Subclass to do actual process execution and return string buffer of error output
     * 
     */
    class Executor extends ProcessExecutor {
        // the command to run
        List<String> command;

        /**
         * Keeps the caller's list; execute converts it to an array at call time.
         */
        public Executor(List<String> command) {
            this.command = command;
        }

        /**
         * exracts the command line parameters. The idea behind this method is to make sure that the password is not displayes in
         * the log files.
         * 
         * @param passwordSwitch the switch used to provide the password to the underlying process
         * @return the parameters passed <b>as an array of strings</b> in the method execute. This method assume that the password
         *         parameter would be immediately after the password switch (which is normal practice in most cases, since password
         *         parameters are generally typed in clear text) and can therefore mask this parameter.
         */
        private StringBuilder getDisplayableCommandlineParams(String passwordSwitch) {
            // Null tells execute there is no command line worth logging.
            if (this.command == null || this.command.size() < 1) {
                return null;
            }

            StringBuilder cmdArgs = new StringBuilder();

            String[] params = command.toArray(new String[]{});
            int indexPasswordParam = -1;

            // making sure, we're comparing uppercased switches to avoid problems
            passwordSwitch = passwordSwitch.toUpperCase();
            // Matching is a case-insensitive substring test, so any argument containing the switch
            // marks the next one, e.g. with switch "-p", ["gen", "-p", "secret"] becomes "gen -p
            // ********"; a switch in the last position masks nothing.
            for (int index = 0; index < params.length; index++) {
                String argument = params[index];
                if (argument.toUpperCase().contains(passwordSwitch)) {
                    // Then we'll be masking the next parameter
                    indexPasswordParam = index + 1;
                }
                // The masked text replaces the value before it is appended, and the index is reset
                // so only one argument is masked per switch.
                if (indexPasswordParam > -1 && index == indexPasswordParam) {
                    argument = "********";
                    indexPasswordParam = -1;
                }

                cmdArgs.append(argument);
                // Spaces go between arguments, with none after the last.
                if (index < params.length - 1) {
                    cmdArgs.append(" ");
                }
            }
            
            return cmdArgs;
        }

        public int execute(StringBuffer errbuff, String passwordSwitch) {
            String params[] = command.toArray(new String[]{});
            // The parent ProcessExecutor runs the array and fills errbuff; its err field is read
            // below for the error text.
            int rc = super.execute(params, null, null, errbuff);
            if (rc != 0) {
                // Only an exact match, including the trailing newline, counts as success and
                // returns 0.
                if (super.err.toString().equals(UNKNOWN_CONTENT_ERROR)) {
                    Trace.info("Ignoring wkhtmltopdf network error: UnknownContentError");
                    return 0;
                }
                // On any other failure, the executable path, the error stream and the masked
                // command line are logged.
                Trace.error("Error executing: " + params[0]);
                Trace.error("Error stream: " + super.err);

                StringBuilder cmdArgs = getDisplayableCommandlineParams(passwordSwitch);

                if (cmdArgs != null && cmdArgs.length() > 0) {
                    Trace.error("Command line parameters used were [" + cmdArgs.toString() + "]");
                }
            }
            // Zero, or the unmodified non-zero code, goes back to generatePDF.
            return rc;
        }
    }

}
