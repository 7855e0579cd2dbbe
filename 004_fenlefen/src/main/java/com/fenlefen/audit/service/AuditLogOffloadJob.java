/*
 * Quartz job that collects rolled-over audit and transaction log files for the Node Manager and
 * for every local service instance and hands each file to a FileProcessor, which uploads it with a
 * per-service Message. For each service it first asks for a log rollover. If the rollover fails,
 * the still-open current log is uploaded too. After that, only files newer than a marker are sent,
 * and the marker is moved to the last file that uploaded. Upload failures are caught per directory
 * and turned into an Audit record, so one failing service does not stop the others.
 */
package com.fenlefen.audit.service;

import com.fenlefen.api.domainaudit.DomainAudit;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.audit.Audit;
import com.fenlefen.audit.MetadataKeys;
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
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class AuditLogOffloadJob extends InvokeCircuitJob {
   /**
    * Job data map key whose value, when present, must be a Map<String, Object>; a value of any
    * other type fails the cast in createMsg.
    */
   public static final String EXTRA_MSG_ATTRIBUTES_FIELD = "extraMsgAttributesField";
   /**
    * Empty body sent with the rollover reset POST to each local service.
    */
   private static final ApiData<String> NODATA = new ApiData<String>("");
   private final DiskManager dm = new DiskManager();

   @Override
   protected void invokeCiruit(JobExecutionContext context,
                               Circuit circuit) throws IOException {
      // The completion type is NOTHING, so the processor takes no completion action on uploaded
      // files; progress between runs is kept by the RolloverLogDirLookup marker instead.
      FileProcessor fp = new FileProcessor(FileProcessor.FileProcessorContext.FILE_LOAD);
      fp.setProcessingSettings(null, null, FileProcessor.InputFileType.RAWFILE, null, circuit);
      fp.setCompletionSettings(null, FileProcessor.CompletionType.NOTHING, null, null);
      uploadFiles(fp, context);
   }

   /**
    * Called once per service. createMsg runs once per uploaded file, so each file gets a fresh
    * Message built from the same service id and job data.
    */
   protected OffloaderMsgFact createMessageFactory(final JobExecutionContext context, final String serviceId) {
      return new OffloaderMsgFact() {
         @Override
         public Message createMsg() {
            Message result = new Message(null, this);
            addRawAndEnc(result, "service.id", serviceId);
            JobDataMap data = context.getJobDetail().getJobDataMap();
            @SuppressWarnings("unchecked") Map<String, Object> extraAttributes = (Map<String, Object>) data.get(EXTRA_MSG_ATTRIBUTES_FIELD);
            if (null != extraAttributes) {
               // Extra attributes are added after service.id, so an entry with the same key
               // replaces the encoded id.
               result.putAll(extraAttributes);
            }
            // Substitution runs last so the URI template can draw on service.id and the extra
            // attributes just added.
            preSubstitute(result, "http.request.uri");
            return result;
         }

         private void addRawAndEnc(Message msg, String attr, String value) {
            msg.put("raw." + attr, value);
            try {
               // The raw value is kept beside the URL-encoded one; for example, "a b" is stored
               // raw as "a b" and encoded as "a+b".
               msg.put(attr, URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
               throw new RuntimeException("Error in encoding the audit log upload URL", ex);
            }
         }

         private void preSubstitute(Message msg, String attr) {
            msg.put(attr, new Selector<String>((String) msg.get(attr), String.class).substitute(msg));
         }
      };
   }

   /**
    * Uploads rolled over log files from the Node Manager and all local services
    *
    * @param fp      File processor used to perform the upload
    * @param context Job context with runtime properties of this job
    * @throws IOException
    */
   private void uploadFiles(final FileProcessor fp, final JobExecutionContext context) throws IOException {

      Trace.debug("Forcing Node Manager audit log rollover");

      // Starts as true so that an exception from resetAuditLogs leaves it true.
      boolean rolloverFailure = true;
      String vDir = Config.getVDir("VDISTDIR").getAbsolutePath();
      try {
         DomainAudit.resetAuditLogs();
         rolloverFailure = false;
      } catch (Exception ex) {
         Trace.error("Error forcing audit log rollover for Node Manager", ex);
      }
      String nmId = Service.getInstance().getID();
      // When the rollover failed, the current log is uploaded as well
      upoadFilesForService(fp, createMessageFactory(context, nmId), nmId, new File(vDir), getTxAuditCfg(), rolloverFailure);
      for (LocalInstanceInfo each : dm.getLocalInstances(vDir)) {
         String serviceId = each.getServiceId();

         Trace.debug("Forcing audit log rollover for service " + serviceId);

         Response response = RouterService.getInstance()
                 .processServicePost(serviceId, "api/domainaudit/log/reset", null, NODATA, AuditLogOffloader.DEFAULTHEADERS);
         // Only 204 counts as a successful reset; any other status, 200 included, makes the
         // current log upload too.
         boolean rollOverFailure = response.getStatus() != 204;
         if (rollOverFailure) {
            Trace.error("Error forcing audit log rollover for service " + serviceId + ". Response code is " + response.getStatus());
         }
         upoadFilesForService(fp, createMessageFactory(context, serviceId), serviceId, each.getServiceDir(), each.getTxAuditCfg(), rollOverFailure);
      }
   }

   /**
    * Reads the Node Manager's own transaction log settings from its store; local instances get
    * theirs from LocalInstanceInfo instead.
    */
   private LocalInstanceInfo.TxLoggerConfig getTxAuditCfg() {
      LocalInstanceInfo.TxLoggerConfig result = DiskManager.getTxAuditCfg(Service.getInstance().getStore());
      if (Trace.isDebugEnabled()) {
         Trace.debug("Retrieved NM config: " + result);
      }
      return result;
   }

   private void upoadFilesForService(FileProcessor fp, OffloaderMsgFact mf, String serviceId, File serviceDir, LocalInstanceInfo.TxLoggerConfig txAuditCfg, boolean uploadCurrentLog) {
      // The audit log directory is always scanned, while the transaction log directory is scanned
      // only when its logger is enabled.
      uploadRolloverDirSafe(new RolloverLogDirLookup(serviceDir, "logs", "audit"), fp, mf, serviceId, uploadCurrentLog);

      if (txAuditCfg.isEnabled()) {
         uploadRolloverDirSafe(new RolloverLogDirLookup(serviceDir, txAuditCfg.getDir(), txAuditCfg.getBaseName()), fp, mf, serviceId, uploadCurrentLog);
      }
   }

   /**
    * Swallows every Exception from the upload so the caller's loop over services continues. The
    * outcome is reported through Audit.write instead.
    */
   public void uploadRolloverDirSafe(RolloverLogDirLookup rldl, FileProcessor fp, OffloaderMsgFact mf, String serviceId, boolean uploadCurrentLog) {
      List<File> files = new ArrayList<File>();
      String outcome = "success";
      String auditMsg = "Audit log files have been off-loaded to external directory.";
      try {
         // The list is filled in place, so files uploaded before a failure still appear in the
         // audit metadata.
         uploadRolloverLogs(files, rldl, fp, mf, uploadCurrentLog);
      } catch (Exception ex) {
         Trace.error("Error uploading audit logs in directory: " + rldl.getLogsDir());
         outcome = "failure";
         auditMsg = "Audit log files were not fully off-loaded to external directory";
      } finally {
         Map<String, String> auditMeta = new HashMap<String, String>();
         auditMeta.put(MetadataKeys.keyServiceId, serviceId);
         auditMeta.put(MetadataKeys.keyServiceDir, rldl.getLogsDir().getPath());
         if (!files.isEmpty()) {
            int i = 1;
            for (File file : files) {
               auditMeta.put(MetadataKeys.keyFile + i, file.getName());
               i++;
            }
         }
         // A success with no files writes no audit record, which avoids an empty entry on every
         // scheduled run.
         boolean uploadAttempted = !"success".equals(outcome) || !files.isEmpty();
         if (uploadAttempted) {
            Audit.write(auditMsg, 11, "N/A", outcome, "", auditMeta);
         }
      }
   }

   public void uploadRolloverLogs(List<File> files, RolloverLogDirLookup rldl, FileProcessor fp, OffloaderMsgFact mf, boolean uploadCurrentLog) throws FileNotFoundException, IOException {
      // Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
      // The current file is never stored as the marker, so it can be sent again after it rotates.
      if (uploadCurrentLog && !Boolean.getBoolean("auditLogOffloadNeverDuplicate")) {
         RollFileInfo current = rldl.getCurrentFile();
         Trace.info("Uploading current audit log: " + current);
         process(fp, mf, current);
         files.add(current.getFilePath());
      }

      RollFileInfo previouslyUploaded = rldl.getMarkedFile();
      // An index of -1 means the marker matched no file in the directory. A null hash is then read
      // as "no marker yet", while a hash is read as the marked file having rotated away.
      if (-1 == previouslyUploaded.getIndex()) {
         if (null == previouslyUploaded.getHash()) {
            Trace.debug("Audit log upload marker not found. Likely uploading for the first time");
         } else {
            Trace.error("Last uploaded audit log file has been rotated. Likely loss of audit data. " +
                    "Please, adjust audit log uploading schedule");
         }
      }
      RollFileInfo lastUpload = null;
      try {
         for (RollFileInfo each : rldl.getFilesNewerThan(previouslyUploaded)) {
            Trace.debug("Uploading audit log: " + each);
            process(fp, mf, each);
            files.add(each.getFilePath());
            lastUpload = each;
         }
         if (rldl.hasRotationOccured()) {
            Trace.error("Files in directory " + rldl.getLogsDir() + " have been rotated during upload. Audit upload schedule needs to be modified");
         } else {
            Trace.debug("Success: Files in directory " + rldl.getLogsDir() + " were not rotated during upload");
         }
      } finally {
         // This runs even when an upload throws, so the marker advances to the last file that did
         // upload. For example, with A, B and C pending and B failing, the marker moves to A.
         try {
            if (null != lastUpload) {
               Trace.debug("Updating marker file on disk with: " + lastUpload);
               rldl.updateMarker(lastUpload);
            } else {
               Trace.debug("No rotated files were uploaded. Marker file not changed");
            }
         } catch (Exception ex) {
            // A marker error is logged and not rethrown, so any exception from the upload loop
            // still propagates.
            Trace.error("Error updating marker file", ex);
         }
      }
   }

   private void process(FileProcessor fp, OffloaderMsgFact mf, RollFileInfo rfi) throws IOException {
      Message msg = mf.createMsg();
      // Stays null if getLocalHost throws, and the audit text then reads "null".
      String localHostname = null;
      boolean result = false;
      try {
         localHostname = InetAddress.getLocalHost().getHostName();
         result = fp.process(rfi.getFilePath().getAbsolutePath(), msg);
      } finally {
         // The processor stores its connection result under this attribute; when it is absent, no
         // connection audit record is written.
         ConnectionProcessor.ProcessorResult processorResult = (ConnectionProcessor.ProcessorResult) msg.get("filter.connect.to.url.result");
         if (ConnectionProcessor.ProcessorResult.SUCCESS.equals(processorResult)) {
            String auditMsg = "Connection to remote audit log server " + msg.get("http.request.uri") + " established from Node Manager on " + localHostname;
            Audit.write(auditMsg, 13, "N/A", "success", "");
         } else if (null != processorResult) {
            String auditMsg = "Error connecting to remote audit log server " + msg.get("http.request.uri") + " from Node Manager on " + localHostname + ". " +
                    msg.get("filter.connect.to.url.failure.description");
            Audit.write(auditMsg, 14, "N/A", "failure", "");
         }
      }
      Integer status = (Integer) msg.get("http.response.status");
      // The HTTP status is checked only when the processor itself reported success. For example,
      // 503 falls in the SERVER_ERROR family and becomes a failure, 201 is SUCCESSFUL, and a
      // missing status is not checked.
      if (result && null != status && !Response.Status.Family.SUCCESSFUL.equals(Response.Status.Family.familyOf(status))) {
         Trace.error("Upload audit log failure: " + rfi.getFilePath() + ". HTTP response code: " + status);
         result = false;
      }
      if (!result) {
         // This RuntimeException aborts the rest of the directory's uploads and is caught in
         // uploadRolloverDirSafe.
         throw new RuntimeException("Unexpected error uploading file: " + rfi.getFilePath());
      }
   }

   /**
    * Lets process build each file's Message without knowing the job context or service id.
    */
   private interface OffloaderMsgFact {
      Message createMsg();
   }
}
