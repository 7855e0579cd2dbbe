/*
 * Runs as a Quartz job that builds one analytics report file, then may email it and stamp the
 * cached report's last-run time. execute reads the Report, ReporterConfig, "fileName", "scheduled"
 * and an optional Emailer from the job data map. It passes any failure back to its caller by
 * putting an "error" string into that same map. PDF output comes from an external generator script
 * pointed at a localhost URL built from the report parameters. CSV output comes from a group
 * summary query, or is a header-only file when the query returns no rows. The inner Executor runs
 * the generator and logs its arguments with the password value masked.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.reports.metrics.db.MetricsDataProvider;
import com.fenlefen.api.reports.metrics.db.MetricsReportBase;
import com.fenlefen.api.reports.metrics.model.CustomReport;
import com.fenlefen.api.reports.metrics.model.Level;
import com.fenlefen.api.reports.metrics.model.Report;
import com.fenlefen.api.reports.metrics.model.ReportCache;
import com.fenlefen.api.reports.metrics.model.VisibleMetric;
import com.fenlefen.common.Config;
import com.fenlefen.common.Dictionary;
import com.fenlefen.common.Platform;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduledReport implements Job {
    static final long GENERATE_TIMEOUT = 30000L;
    /**
     * Same key as the system property that generatePDF reads to fill the javascript_delay
     * placeholder.
     */
    static final String JAVASCRIPT_DELAY = "javascriptDelay";
    /**
     * Index 0 is blank so that the entries line up with day numbers starting at 1 for Sunday.
     */
    static final String[] DAYS = { "", "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
    /**
     * Quartz entry point. Every exception, including the JobExecutionException from a failed PDF
     * command, is caught here and logged, so callers must check the data map's "error" key rather
     * than rely on a thrown exception.
     */
    public void execute(JobExecutionContext jContext) throws JobExecutionException {
        JobDataMap data = jContext.getJobDetail().getJobDataMap();
        Report report = (Report)data.get("Report");
        Reporter.ReporterConfig config = (Reporter.ReporterConfig)data.get("Config");
        // Copied locally so this run can turn cleanup off without touching the shared config
        // object.
        boolean cleanFiles = config.cleanFiles;
        File reportFile = null;
        try {
            // If the output directory is missing and cannot be created, or the path is not a
            // directory, the method sets "error" and returns. reportFile is still null then, so
            // the finally block has nothing to delete.
            File reportDir = new File(config.generateProcessTemp);
            if (!reportDir.exists()) {
                Trace.info("Reports directory '" + reportDir + "' does not exist. Creating...");
                boolean created = reportDir.mkdirs();
                if (!created) {
                    Trace.error("Error: Reports directory cannot be created: " + reportDir);
                    data.put("error", "Cannot generate reports - please see the logs for more information.");
                    return;
                } 
            } else if (!reportDir.isDirectory()) {
                Trace.error("Error: Reports destination is not a directory: " + reportDir);
                data.put("error", "Cannot generate reports - please see the logs for more information.");
                return;
            } 
            // The date pattern is expanded first, then the type is appended as an extension if
            // missing. For example, "weekly" with type "csv" becomes "weekly.csv", while
            // "weekly.csv" is left unchanged.
            String fname = Reporter.replaceDateFormat((String)data.get("fileName"));
            if (!fname.endsWith("." + report.getType()))
                fname = fname + "." + report.getType(); 
            reportFile = new File(reportDir.getCanonicalPath() + File.separator + fname);
            // Removing the old file first means a file from an earlier run with the same name is
            // not left behind if this generation fails.
            if (reportFile.exists()) {
                Trace.info("Deleting existing analytics report: " + reportFile);
                reportFile.delete();
            } 
            Trace.info("Running scheduled report: " + report.getId() + " " + fname);
            if (report.getType().equals("pdf")) {
                // generatePDF returns false only when the renderer is not installed, after it has
                // already set "error". A failing generator command throws instead and ends up in
                // the catch blocks below.
                if (!generatePDF(data, report, config, reportFile))
                    return; 
            } else if (report.getType().equals("csv")) {
                generateCSV(data, report, reportFile);
            } 
            Trace.debug("Done generating report: " + report.getId() + " " + reportFile.getAbsolutePath());
            Emailer emailer = null;
            if (data.containsKey("Emailer"))
                emailer = (Emailer)data.get("Emailer"); 
            // The file is kept on disk whenever there is no emailer or the run is marked "now".
            // Only an emailed scheduled run deletes it in finally.
            if (emailer == null || data.getString("scheduled").equals("now"))
                cleanFiles = false; 
            if (emailer != null) {
                Trace.info("Emailing report: " + report.getId() + " " + reportFile.getAbsolutePath());
                // The SMTP message template is filled from the dictionary keys file, name,
                // scheduled, from, to, time and reportGroup.
                WildcardedString wildMessage = new WildcardedString(config.smtpMessage);
                Map<String, Object> dictionary = new HashMap<>();
                dictionary.put("file", reportFile.getName());
                dictionary.put("name", report.getCustomReport().getName());
                dictionary.put("scheduled", report.getScheduled());
                dictionary.put("from", report.getFromDate());
                dictionary.put("to", report.getToDate());
                dictionary.put("time", report.getGenerateTime());
                dictionary.put("reportGroup", report.getReportGroup());
                String message = wildMessage.substitute(new Dictionary.MapAs(dictionary));
                emailer.send(message, reportFile.getAbsolutePath());
                Trace.debug("Done emailing report: " + report.getId() + " " + reportFile.getAbsolutePath());
            } 
            // The last-run time is set on the cached original report, looked up by id, not on the
            // copy held by this job. Reports without an id are not stamped.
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
            if (cleanFiles && reportFile != null)
                reportFile.delete(); 
        } 
    }

    /**
     * Chooses between two writers by the row count of the group summary query. Both writers wrap
     * the FileWriter in a BufferedWriter and close it, which also closes the file.
     */
    public void generateCSV(JobDataMap data, Report report, File reportFile) throws IOException, JobExecutionException, IllegalArgumentException, ParseException, org.json.simple.parser.ParseException {
        Map<String, String> query = getCSVQuery(report);
        ApiResponse<Collection<Map<String, Object>>> response = new ApiResponse(MetricsDataProvider.getGroupSummaryReport(query));
        if (response.getResult().size() > 0) {
            writeResponseToCSV(response.getResult(), new FileWriter(reportFile.getAbsoluteFile()));
        } else {
            writeEmptyResponceToCSV(report, new FileWriter(reportFile.getAbsoluteFile()));
        } 
    }

    /**
     * Each report parameter is turned into text with String.valueOf, so a null value becomes
     * "null". id, from and to are put last, so they override any parameters with the same names.
     */
    private Map<String, String> getCSVQuery(Report report) {
        Map<String, String> query = new HashMap<>();
        Map<String, Object> reportParams = report.getReportParameters();
        for (Map.Entry<String, Object> entry : reportParams.entrySet())
            query.put(entry.getKey(), String.valueOf(entry.getValue())); 
        query.put("id", report.getId());
        query.put("from", report.getFromDate());
        query.put("to", report.getToDate());
        return query;
    }

    /**
     * Serialising the rows to JSON text and parsing them back turns each row into a JSONObject.
     * The header takes its column order from the first row only, and later rows are written in
     * their own entry order. Values made only of digits are written bare; all others are quoted
     * with inner quotes doubled. For example, 42 stays 42, 4.5 becomes "4.5", and a"b becomes
     * "a""b".
     */
    private void writeResponseToCSV(Collection<Map<String, Object>> csvResults, FileWriter fileWriter) throws IOException, org.json.simple.parser.ParseException {
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        try {
            String json = JSONArray.toJSONString((List)csvResults);
            JSONArray result = (JSONArray)(new JSONParser()).parse(json);
            boolean bFirst = true;
            for (int i = 0; i < result.size(); i++) {
                JSONObject row = (JSONObject)result.get(i);
                Set<Map.Entry<?, ?>> set = row.entrySet();
                if (bFirst) {
                    Iterator<Map.Entry<?, ?>> it = set.iterator();
                    String header = "";
                    while (it.hasNext()) {
                        Map.Entry<?, ?> entry = it.next();
                        if (header.length() > 0)
                            header = header + ","; 
                        header = header + "\"" + entry.getKey().toString() + "\"";
                    } 
                    bufferedWriter.write(header);
                    // Character 10 is the line feed, so each line ends with "\n".
                    bufferedWriter.write(10);
                } 
                String csv = "";
                Iterator<Map.Entry<?, ?>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> entry = it.next();
                    if (csv.length() > 0)
                        csv = csv + ","; 
                    String value = entry.getValue().toString();
                    if (value.matches("[0-9]+")) {
                        csv = csv + value;
                        continue;
                    } 
                    csv = csv + "\"" + value.replace("\"", "\"\"") + "\"";
                } 
                bufferedWriter.write(csv);
                bufferedWriter.write(10);
                bFirst = false;
            } 
        } catch (Throwable throwable) {
            try {
                bufferedWriter.close();
            } catch (Throwable throwable1) {
                throwable.addSuppressed(throwable1);
            } 
            throw throwable;
        } 
        bufferedWriter.close();
    }

    /**
     * With no rows, writes just a header line. It lists the chosen level's non-empty group-by
     * names first, then one column per visible metric. If no header can be built, it writes a
     * localized no-data line instead.
     */
    private void writeEmptyResponceToCSV(Report report, FileWriter fileWriter) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        try {
            ArrayList<String> reportHeaders = new ArrayList<>();
            CustomReport customReport = report.getCustomReport();
            if (customReport != null) {
                String metricGroupTypeName = customReport.getType();
                List<MetricsReportBase.MetricInfo> metrics = MetricsReportBase.getMetricList(metricGroupTypeName);
                // The report's "level" parameter must be an Integer. It selects which level of the
                // custom report supplies the columns.
                Level customReportLevel = (Level)customReport.getLevels().get((Integer)report.getReportParameters().get("level"));
                if (customReportLevel != null) {
                    for (String groupByName : customReportLevel.getGroupBy()) {
                        if (groupByName.length() > 0)
                            reportHeaders.add("\"" + groupByName + "\""); 
                    } 
                    Collection<VisibleMetric> vmetrics = customReportLevel.getMetrics();
                    for (VisibleMetric vmetric : vmetrics) {
                        String metricName = vmetric.getName();
                        for (MetricsReportBase.MetricInfo metricInfo : metrics) {
                            // A visible metric whose name matches a MetricInfo for this report
                            // type is labelled with that info's aggregated name. A metric with no
                            // match keeps its own name.
                            if (vmetric.getName().equals(metricInfo.getMetricName())) {
                                metricName = metricInfo.getAggregatedMetricName();
                                break;
                            } 
                        } 
                        reportHeaders.add("\"" + metricName + "\"");
                    } 
                } 
            } 
            String reportHeader = StringUtils.join(reportHeaders, ",");
            if (reportHeader.length() == 0)
                reportHeader = Reporter.__("CSV_FILE_NO_DATA_TO_DISPLAY"); 
            bufferedWriter.write(reportHeader);
            bufferedWriter.write(10);
        } catch (Throwable throwable) {
            try {
                bufferedWriter.close();
            } catch (Throwable throwable1) {
                throwable.addSuppressed(throwable1);
            } 
            throw throwable;
        } 
        bufferedWriter.close();
    }

    /**
     * Returns false only when the renderer is missing. A non-zero exit from the generator throws
     * instead.
     */
    public boolean generatePDF(JobDataMap data, Report report, Reporter.ReporterConfig config, File reportFile) throws UnsupportedEncodingException, MissingPropertyException, JobExecutionException {
        if (!testWkhtmltopdf()) {
            Trace.error("Error generating report - wkhtmltopdf is not installed");
            data.put("error", "Cannot generate reports - please see the logs for more information.");
            return false;
        } 
        String url = "https://localhost:" + config.httpPort + "/?";
        String reportId = report.getId();
        // Falls back to the custom report's id when the report itself has no id.
        if (reportId == null)
            reportId = report.getCustomReport().getId(); 
        url = url + "id=" + reportId;
        Map<String, Object> params = report.getReportParameters();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            url = url + "&" + (String)entry.getKey() + "=";
            if (value instanceof String) {
                url = url + URLEncoder.encode((String)value, "utf-8");
            } else if (value instanceof Integer) {
                url = url + String.valueOf(((Integer)value).intValue());
            } else if (value instanceof Boolean) {
                url = url + String.valueOf(((Boolean)value).booleanValue());
            } 
        } 
        url = url + "&from=" + report.getFromDate();
        url = url + "&to=" + report.getToDate();
        Trace.debug("URL: " + url);
        List<String> command = new ArrayList<>();
        File exec = getExecutorFileName();
        // The script path is the first argument. generatePdfCmd is split on single spaces, and
        // only tokens containing "${" are substituted from cmddict. A substituted value that
        // contains spaces therefore still stays a single argument.
        command.add(exec.getAbsolutePath());
        Map<String, Object> cmddict = new HashMap<>();
        cmddict.put("url", url);
        cmddict.put("guser", config.generateProcessUser);
        cmddict.put("gpass", config.generateProcessPassword);
        cmddict.put("url", url);
        cmddict.put("output", reportFile.getAbsolutePath());
        // If the system property is unset, a delay of "300000" is passed to the command.
        cmddict.put("javascript_delay", System.getProperty("javascriptDelay", "300000"));
        String[] parts = config.generatePdfCmd.split(" ");
        for (String part : parts) {
            if (part.contains("${")) {
                WildcardedString wildMessage = new WildcardedString(part);
                command.add(wildMessage.substitute(new Dictionary.MapAs(cmddict)));
                continue;
            } 
            command.add(part);
        } 
        StringBuffer errbuff = new StringBuffer();
        Executor executor = new Executor(command);
        // The localized password switch is passed only so Executor can mask the argument after it
        // when logging a failure.
        int rc = executor.execute(errbuff, Reporter.__("PASSWORD_SWITCH"));
        if (rc != 0) {
            String message = "Running command for generating report pdf file failed (result code " + rc + ")";
            Trace.debug(message);
            // The message goes into the data map first, so execute's generic catch keeps it. The
            // exit code is carried as the exception's error code.
            data.put("error", message);
            JobExecutionException ex = new JobExecutionException(message);
            ex.setErrorCode(rc);
            throw ex;
        } 
        return true;
    }

    /**
     * Resolved under the VINSTDIR install directory, using a .bat script on Windows and a plain
     * script elsewhere.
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
     * Checks only that the file exists. On POSIX the path is VINSTDIR/<OS
     * dir>/bin/wkhtmltopdf/wkhtmltopdf; on Windows it uses lib instead of bin and adds ".exe".
     */
    public static boolean testWkhtmltopdf() {
        String exePath = Platform.getOSDir();
        if (Platform.WINDOWS) {
            exePath = exePath + "/lib";
        } else {
            exePath = exePath + "/bin";
        }
        exePath = exePath + "/wkhtmltopdf/wkhtmltopdf";
        if (Platform.WINDOWS)
            exePath = exePath + ".exe";
        File file = new File(Config.getVDir("VINSTDIR"), exePath);
        return file.exists();
    }

    class Executor extends ProcessExecutor {
        List<String> command;

        public Executor(List<String> command) {
            this.command = command;
        }

        // Builds the command line for logging, masking the argument that follows the password switch.
        private StringBuilder getDisplayableCommandlineParams(String passwordSwitch) {
            // Returns null for an empty or missing command, and execute skips logging the
            // parameters in that case.
            if (this.command == null || this.command.size() < 1)
                return null; 
            StringBuilder cmdArgs = new StringBuilder();
            String[] params = this.command.toArray(new String[0]);
            int indexPasswordParam = -1;
            passwordSwitch = passwordSwitch.toUpperCase();
            for (int index = 0; index < params.length; index++) {
                String argument = params[index];
                // The match is a case-insensitive substring test, and the argument after the match
                // is masked. For example, ["gen","-Password","secret"] with the switch "-password"
                // sets the index to 2 at index 1, so the log shows "gen -Password ********".
                if (argument.toUpperCase().contains(passwordSwitch))
                    indexPasswordParam = index + 1; 
                if (indexPasswordParam > -1 && index == indexPasswordParam) {
                    argument = "********";
                    indexPasswordParam = -1;
                } 
                cmdArgs.append(argument);
                if (index < params.length - 1)
                    cmdArgs.append(" "); 
            } 
            return cmdArgs;
        }

        /**
         * The result code is returned unchanged. Only on a non-zero code does it log the
         * executable, the inherited error stream text and the masked argument list.
         */
        public int execute(StringBuffer errbuff, String passwordSwitch) {
            String[] params = this.command.toArray(new String[0]);
            int rc = super.execute(params, null, null, errbuff);
            if (rc != 0) {
                Trace.error("Error executing: " + params[0]);
                Trace.error("Error stream: " + this.err);
                StringBuilder cmdArgs = getDisplayableCommandlineParams(passwordSwitch);
                if (cmdArgs != null && cmdArgs.length() > 0)
                    Trace.error("Command line parameters used were [" + cmdArgs.toString() + "]"); 
            } 
            return rc;
        }
    }
}
