/*
 * Records per-file directory-scan details as "dirscan" event fields on a Leg's value object.
 * onInFile fills the fields from strings supplied by the caller and stores the leg value in the
 * message under "leg0". onResultFile fills the same fields from a File on disk, onErrorResultFile
 * marks failure, and onCircuitPath logs paths only for messages that carry "leg0". Each leg method
 * does nothing when the leg is null.
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.circuit.Message;
import com.fenlefen.dwe.CircuitPath;
import com.fenlefen.dwe.Leg;
import com.fenlefen.dwe.OPEventType;
import com.fenlefen.trace.Trace;
import com.fenlefen.vary.StringField;

import java.io.File;
import java.io.IOException;

public class DirectoryScannerTrafficMonitor {

    /**
     * Event type named "dirscan" whose StringFields act as field descriptors; the one shared
     * instance sets values on each leg's vo, so the values live in the leg, not in the descriptor.
     */
    static class DirScanProtocolEvent extends OPEventType {

        public StringField fileName = new StringField(this, "fileName");
        public StringField filePath = new StringField(this, "filePath");
        public StringField fileLastModified = new StringField(this, "fileLastModified");
        public StringField fileSize = new StringField(this, "fileSize");
        public StringField fileHidden = new StringField(this, "fileHidden");
        public StringField readOnly = new StringField(this, "readOnly");
        public StringField status = new StringField(this, "status");
        public StringField statusText = new StringField(this, "statusText");

        DirScanProtocolEvent() {
            super("dirscan", OPEventType.instance());
        }
        public static DirScanProtocolEvent instance = new DirScanProtocolEvent();
    }

    /**
     * All values arrive as preformatted strings; status becomes "Success" and statusText is not
     * touched.
     */
    public void onInFile(Message fenlefenMsg, String filename, String filePath, String lastModified, String fileSize,
            String isHidden, String isReadOnly, Leg leg) throws IOException {
        if (leg == null) {
            return;
        }
        DirScanProtocolEvent.instance.fileName.set(leg.vo, filename);
        DirScanProtocolEvent.instance.filePath.set(leg.vo, filePath);
        DirScanProtocolEvent.instance.fileLastModified.set(leg.vo, lastModified);
        DirScanProtocolEvent.instance.fileSize.set(leg.vo, fileSize);
        DirScanProtocolEvent.instance.fileHidden.set(leg.vo, isHidden);
        DirScanProtocolEvent.instance.readOnly.set(leg.vo, isReadOnly);
        DirScanProtocolEvent.instance.status.set(leg.vo, "Success");
        // Stored under "leg0", the key onCircuitPath checks for.
        fenlefenMsg.put("leg0", leg.vo);
    }

    public void onResultFile(Leg leg, File file) throws IOException {
        if (leg == null) {
            return;
        }
        String absolutePath = file.getAbsolutePath();
        // Example: for /data/out/a.xml the name starts at 10, so substring(0, 9) gives "/data/out"
        // without the trailing separator.
        int index = absolutePath.lastIndexOf(file.getName());
        String path = absolutePath.substring(0, index - 1);
        DirScanProtocolEvent.instance.fileName.set(leg.vo, file.getName());
        DirScanProtocolEvent.instance.filePath.set(leg.vo, path);
        // lastModified is stored as milliseconds since the epoch, and size as a byte count, both
        // in decimal.
        DirScanProtocolEvent.instance.fileLastModified.set(leg.vo, String.valueOf(file.lastModified()));
        DirScanProtocolEvent.instance.fileSize.set(leg.vo, String.valueOf(file.length()));
        DirScanProtocolEvent.instance.fileHidden.set(leg.vo, String.valueOf(file.isHidden()));
        // Read-only is derived as the negation of canWrite.
        DirScanProtocolEvent.instance.readOnly.set(leg.vo, String.valueOf(!file.canWrite()));
        DirScanProtocolEvent.instance.status.set(leg.vo, "Success");
    }

    public void onErrorResultFile(Leg leg, Throwable t) {
        if (leg == null) {
            return;
        }
        // Only status and statusText change, so fields set by an earlier call remain; statusText
        // may be null when the throwable has no message.
        DirScanProtocolEvent.instance.status.set(leg.vo, "Failed");
        DirScanProtocolEvent.instance.statusText.set(leg.vo, t.getMessage());
    }

    public void onCircuitPath(Message message) {
        // Errors are traced, not thrown, so a failure to log paths does not reach the caller.
        try {
            if (message.containsKey("leg0")) {
                CircuitPath.logPaths(message);
            }
        } catch (Exception e) {
            Trace.error("Error recording circuit path", e);
        }
    }
}
