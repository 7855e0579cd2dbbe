/*
 * Runs one scheduled offload pass: it forces audit logs to roll over, then pushes the rolled files
 * one at a time through a circuit to a remote audit server. invokeCiruit sets up a FileProcessor
 * for raw files and hands it to uploadFiles. uploadFiles handles the Node Manager first and then
 * each local instance found on disk, resetting that service's log before uploading its audit
 * directory and, when enabled, its transaction audit directory. For each file, process builds a
 * fresh Message from a per-service factory, runs it through the processor, audits the connection
 * outcome and throws unless the upload succeeded. A marker in each directory records the last
 * uploaded rolled file.
 */
package com.fenlefen.audit.service;

import com.fenlefen.api.domainaudit.DomainAudit;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.audit.Audit;
import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.net.ConnectionProcessor;
import com.fenlefen.common.Config;
import com.fenlefen.config.Circuit;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.dirscan.FileProcessor;
import com.fenlefen.dwe.scheduler.InvokeCircuitJob;
import com.fenlefen.el.Selector;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * Quartz job that overrides invokeCiruit, the hook InvokeCircuitJob gives the configured circuit
 * to.
 */
public class AuditLogOffloadJob extends InvokeCircuitJob
{
    /**
     * Job data map key under which the scheduler stores extra message attributes; createMsg copies
     * that map into every message it builds.
     */
    public static final String EXTRA_MSG_ATTRIBUTES_FIELD = "extraMsgAttributesField";
    /**
     * Empty request body sent with each per-instance rollover reset POST.
     */
    private static final ApiData<String> NODATA = new ApiData<String>("");

    /**
     * Lists the local instances, with their directories and transaction audit settings, under the
     * distribution directory.
     */
    private final DiskManager dm = new DiskManager();

    @Override
    protected void invokeCiruit(JobExecutionContext context, Circuit circuit) throws IOException
    {
        // The processor is only told how to read each file and which circuit to send it through,
        // with no completion action; which files get sent is decided by the marker logic in
        // uploadRolloverLogs.
        final FileProcessor fp = new FileProcessor(FileProcessor.FileProcessorContext.FILE_LOAD);
        fp.setProcessingSettings(null, null, FileProcessor.InputFileType.RAWFILE, null, circuit);
        fp.setCompletionSettings(null, FileProcessor.CompletionType.NOTHING, null, null);
        uploadFiles(fp, context);
    }

    /**
     * Returns a factory bound to one service; each createMsg call builds a new Message, so
     * attributes set while uploading one file do not carry into the next.
     */
    protected OffloaderMsgFact createMessageFactory(final JobExecutionContext context, final String serviceId)
    {
        return new OffloaderMsgFact()
        {
            @Override
            public Message createMsg()
            {
                Message result = new Message(null, this);
                // Stores the id as given under raw.service.id and URL-encoded under service.id,
                // e.g. an id containing a space gets + in its place in service.id, ready to sit
                // inside a request URI.
                addRawAndEnc(result, "service.id", serviceId);
                final JobDataMap data = context.getJobDetail().getJobDataMap();
                // Copied after service.id is set, so an extra attribute with the same key replaces
                // it; AuditLogOffloader fills this map with the request URI and verb when it
                // schedules the job.
                final Map<String, Object> extraAttributes = (Map<String, Object>) data.get(EXTRA_MSG_ATTRIBUTES_FIELD);
                if (null != extraAttributes)
                {
                    result.putAll(extraAttributes);
                }
                else
                {
                    Trace.debug("No extra attributes");
                }
                // Expanded last, so selectors in the configured URI can refer to service.id and to
                // the extra attributes; the expanded string replaces the template in the message.
                preSubstitute(result, "http.request.uri");
                return result;
            }

            private void addRawAndEnc(Message msg, String attr, String value)
            {
                msg.put("raw." + attr, value);
                msg.put(attr, URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
            
            private void preSubstitute(Message msg, String attr)
            {
                msg.put(attr, new Selector<String>((String) msg.get(attr), String.class).substitute(msg));
            }
        };
    }
    
    /**
     * A reset failure does not stop the upload; it is passed on as uploadCurrentLog, so the
     * current, unrotated log is also sent for that service.
     */
    private void uploadFiles(FileProcessor fp, JobExecutionContext context) throws IOException
    {
        Trace.debug("Forcing Node Manager audit log rollover");
        boolean rolloverFailure = true;
        // Serves both as the Node Manager's own service directory and as the root in which
        // DiskManager looks for local instances.
        final String vDir = Config.getVDir("VDISTDIR").getAbsolutePath();
        try
        {
            DomainAudit.resetAuditLogs();
            rolloverFailure = false;
        }
        catch(Exception ex)
        {
            Trace.error("Error forcing audit log rollover for Node Manager", ex);
        }
        final String nmId = Service.getInstance().getID(); 
        upoadFilesForService(fp,
                             createMessageFactory(context, nmId),
                             nmId,
                             new File(vDir),
                             getTxAuditCfg(),
                             rolloverFailure);

        for (LocalInstanceInfo each : dm.getLocalInstances(vDir))
        {
            final String serviceId = each.getServiceId();
            Trace.debug("Forcing audit log rollover for service " +  serviceId);

            // Each instance resets its own logs through the router; only 204 No Content counts as
            // success, and any other status marks a rollover failure for that service alone.
            Response response = RouterService.getInstance().processServicePost(serviceId,
                                                                               "api/domainaudit/log/reset",
                                                                               null,
                                                                               NODATA,
                                                                               AuditLogOffloader.DEFAULTHEADERS);
            boolean rollOverFailure = response.getStatus() != Response.Status.NO_CONTENT.getStatusCode();
            if (rollOverFailure)
            {
                Trace.error("Error forcing audit log rollover for service " +  serviceId +
                            ". Response code is " + response.getStatus());
            }
            upoadFilesForService(fp,
                                 createMessageFactory(context, serviceId),
                                 serviceId,
                                 each.getServiceDir(),
                                 each.getTxAuditCfg(),
                                 rollOverFailure);
        }
    }
    
    /**
     * The Node Manager reads its transaction audit settings from its own store, while instances
     * supply theirs through LocalInstanceInfo.
     */
    private LocalInstanceInfo.TxLoggerConfig getTxAuditCfg()
    {
        final LocalInstanceInfo.TxLoggerConfig result = DiskManager.getTxAuditCfg(Service.getInstance().getStore());
        if (Trace.isDebugEnabled())
        {
            Trace.debug("Retrieved NM config: "  + result);
        }
        return result;
    }

    /**
     * The standard directory, 'logs' with base name 'audit' under the service directory, is always
     * processed; the transaction audit directory is processed only when enabled. Each gets its own
     * lookup and marker, and a failure in the first does not prevent the second because
     * uploadRolloverDirSafe catches it.
     */
    private void upoadFilesForService(FileProcessor fp,
                                      OffloaderMsgFact mf,
                                      String serviceId,
                                      File serviceDir,
                                      LocalInstanceInfo.TxLoggerConfig txAuditCfg,
                                      boolean uploadCurrentLog)
    {
        uploadRolloverDirSafe(new RolloverLogDirLookup(serviceDir, "logs", "audit"),
                              fp,
                              mf,
                              serviceId,
                              uploadCurrentLog);
        if (txAuditCfg.isEnabled())
        {
            uploadRolloverDirSafe(new RolloverLogDirLookup(serviceDir,
                                                           txAuditCfg.getDir(),
                                                           txAuditCfg.getBaseName()),
                                  fp,
                                  mf,
                                  serviceId,
                                  uploadCurrentLog);
        }
    }

    /**
     * Upload errors do not escape: they are traced and recorded as a failure audit event. files is
     * filled as each upload succeeds, so the event still lists what was sent before a failure.
     */
    public void uploadRolloverDirSafe(RolloverLogDirLookup rldl,
                                      FileProcessor fp,
                                      OffloaderMsgFact mf,
                                      String serviceId,
                                      boolean uploadCurrentLog)
    {
        List<File> files = new ArrayList<>();
        String outcome = "success";
        String auditMsg = "Audit log files have been off-loaded to external directory.";
        try
        {
            uploadRolloverLogs(files, rldl, fp, mf, uploadCurrentLog);
        }
        catch(Exception ex)
        {
            Trace.error("Error uploading audit logs in directory: " + rldl.getLogsDir());
            outcome = "failure";
            auditMsg =  "Audit log files were not fully off-loaded to external directory";
        }
        finally
        {
            Map<String, String> auditMeta = new HashMap<>();
            auditMeta.put("serviceID", serviceId);
            auditMeta.put("externalAuditStorageLocation", rldl.getLogsDir().getPath());
            if (!files.isEmpty())
            {
                // Files are recorded in upload order as file1, file2 and so on, e.g. uploads of a
                // and then b give file1=a and file2=b.
                int i = 1;
                for (File file : files)
                {
                    auditMeta.put("file" + i, file.getName());
                    i++;
                }
            }
            // An audit event is written on any failure or when at least one file was sent; a
            // successful run with nothing new writes none.
            boolean uploadAttempted = (!"success".equals(outcome)) || (!files.isEmpty());
            if (uploadAttempted)
            {
                Audit.write(auditMsg,
                            11,
                            "N/A",
                            outcome,
                            "",
                            auditMeta);
            }
            else
            {
                Trace.debug("Don't audit when there is just nothing to upload");
            }
        }
    }


    /**
     * Sends the current log first when asked, then every rolled file the lookup returns as newer
     * than the marker, adding each to files only after it succeeds. The first failed upload ends
     * the loop with an exception.
     */
    public void uploadRolloverLogs(List<File> files,
                                   RolloverLogDirLookup rldl,
                                   FileProcessor fp,
                                   OffloaderMsgFact mf,
                                   boolean uploadCurrentLog) throws FileNotFoundException, IOException
    {
        // Boolean.getBoolean reads a system property, so starting the JVM with
        // auditLogOffloadNeverDuplicate=true suppresses this upload even after a failed rollover.
        // The current file is never written to the marker.
        if (uploadCurrentLog && (!Boolean.getBoolean("auditLogOffloadNeverDuplicate")))
        {
            final RollFileInfo current = rldl.getCurrentFile();
            Trace.info("Uploading current audit log: " + current);
            process(fp, mf, current);
            files.add(current.getFilePath());
        }

        // the previously uploaded marker is read from disk on every run rather than cached between runs
        final RollFileInfo previouslyUploaded = rldl.getMarkedFile();
        // Index -1 means the marked file is not present among the rolled files; a null hash
        // separates having no marker at all from having a marker whose file has since rotated out.
        if (-1 == previouslyUploaded.getIndex())
        {
            if (null == previouslyUploaded.getHash())
            {
                Trace.debug("Audit log upload marker not found. Likely uploading for the first time");
            }
            else
            {
                Trace.error("Last uploaded audit log file has been rotated. "
                            + "Likely loss of audit data. Please, adjust audit log uploading schedule");
            }
        }
        else
        {
            Trace.debug("Previously uploaded file exists");
        }

        // Holds the last file for which process returned without throwing; stays null if nothing
        // newer existed or the first upload failed.
        RollFileInfo lastUpload = null;
        try
        {
            for(RollFileInfo each: rldl.getFilesNewerThan(previouslyUploaded))
            {
                Trace.debug("Uploading audit log: " + each);
                process(fp, mf, each);
                files.add(each.getFilePath());
                lastUpload = each;
            }
    
            // Checked only after the loop, so a rotation during upload is reported but nothing is
            // retried.
            if (rldl.hasRotationOccured())
            {
                Trace.error("Files in directory " + rldl.getLogsDir() + " have been rotated during upload. Audit upload schedule needs to be modified");
            }
            else
            {
                Trace.debug("Success: Files in directory "  + rldl.getLogsDir() + " were not rotated during upload");
            }
        }
        finally
        {
            // Runs even when an upload threw, so the marker moves to the last successful file and
            // the next run's getFilesNewerThan starts from it instead of resending. A marker write
            // error is only traced, so the upload exception still propagates.
            try
            {
                if (null != lastUpload)
                {
                    Trace.debug("Updating marker file on disk with: " + lastUpload);
                    rldl.updateMarker(lastUpload);
                }
                else
                {
                    Trace.debug("No rotated files were uploaded. Marker file not changed");
                }
            }
            catch(Exception ex)
            {
                Trace.error("Error updating marker file", ex);
            }
        }
    }

    /**
     * Turns any unsuccessful outcome into an exception: fp.process must return true and, when the
     * message carries http.response.status, that status must be in the 2xx family.
     */
    private void process(FileProcessor fp, OffloaderMsgFact mf, RollFileInfo rfi) throws IOException
    {
        final Message msg = mf.createMsg();
        String localHostname = null;
        boolean result = false;
        try
        {
            // Resolved before processing so it is available to the audit text in finally; if the
            // lookup throws, the file is not processed but finally still runs.
            localHostname = InetAddress.getLocalHost().getCanonicalHostName();
            result = fp.process(rfi.getFilePath().getAbsolutePath(), msg);
        }
        finally
        {
            // Read in finally so the connection attempt is audited even when fp.process threw; a
            // null value means no attempt was recorded, and nothing is audited.
            final ConnectionProcessor.ProcessorResult processorResult = (ConnectionProcessor.ProcessorResult) msg.get("filter.connect.to.url.result");
            if (ConnectionProcessor.ProcessorResult.SUCCESS.equals(processorResult))
            {
                String auditMsg =  "Connection to remote audit log server " + msg.get("http.request.uri") +
                                   " established from Node Manager on " + localHostname;
                Audit.write(auditMsg,
                            13,
                            "N/A",
                            "success",
                            "");
            }
            else if (null != processorResult)
            {
                String auditMsg =  "Error connecting to remote audit log server " + msg.get("http.request.uri") +
                                   " from Node Manager on " + localHostname + ". " + msg.get("filter.connect.to.url.failure.description");
                Audit.write(auditMsg,
                            14,
                            "N/A",
                            "failure",
                            "");
            }
            else
            {
                Trace.debug("Connection attempt was not made, nothing to audit");
            }
            
        }
        final Integer status = (Integer) msg.get("http.response.status");
        // E.g. status 500 is in the server-error family, so a true result becomes false; 204 is
        // successful and kept. A missing status leaves the result as returned.
        if (result && null != status && !Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(status)))
        {
            Trace.error("Upload audit log failure: " + rfi.getFilePath() + ". HTTP response code: " + status);
            result = false;
        }
        if (!result)
        {
            // Unchecked, so it leaves process even though only IOException is declared, ends the
            // loop in uploadRolloverLogs and is caught in uploadRolloverDirSafe.
            throw new RuntimeException("Unexpected error uploading file: " + rfi.getFilePath());
        }
    }
        
    /**
     * Supplies a new per-service Message for each file upload.
     */
    private static interface OffloaderMsgFact
    {
        Message createMsg();
    }
}
