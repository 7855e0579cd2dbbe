/*
 * Polls a configured input directory on a background daemon thread and hands each cycle to a
 * FileProcessor. configure copies the entity's settings into the processor while holding this
 * object's monitor, then either starts the poller on the first call or notifies it on later calls.
 * The poller waits pollRateMs on that same monitor, exits once stop is set, and otherwise runs one
 * processing pass between Service active and inactive calls. unload sets stop, notifies the poller
 * and destroys the processor.
 */
package com.fenlefen.dwe.dirscan;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.Service;
import com.fenlefen.dwe.TransportModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.system.ThreadUtil;
import com.fenlefen.trace.Trace;

import java.io.File;

public class DirectoryScanner extends TransportModule {

    /**
     * Set under the monitor in stop() and read by the poller after each wait; once the poller has
     * returned, start() only calls notify, so no new poller is created.
     */
    private boolean stop = false;
    private Thread pollerThread;
    /**
     * Wait between passes, read by the poller at every wait, so a new value takes effect from the
     * next wait.
     */
    private int pollRateMs;
    private FileProcessor fp;

    public DirectoryScanner() {
        // One processor serves every pass for the life of this module; configure only changes its
        // settings.
        fp = new FileProcessor(FileProcessor.FileProcessorContext.DIR_SCAN);
    }

    public void load(LoadableModule parent, String name) {
    }

    public void unload() {
        stop();
    }

    public void configure(ConfigContext pack, Entity obj) throws EntityStoreException {
        super.configure(pack, obj);
        // Settings are written while holding the monitor the poller waits on, and start() runs
        // only after all of them are applied.
        synchronized (this) {
            pollRateMs = obj.getIntegerValue("pollRateMs");
            fp.setAuditSettings(getAuditSettings());
            fp.setInputDirectory(new File(obj.getStringValue("inDir")));
            fp.setInputFilter(obj.getStringValue("inMatchType"), obj.getStringValue("inPatternName"), 
                    obj.getStringValue("inPatternExtension"), obj.getStringValue("inPattern"));
            fp.setInputSorter(obj.getBooleanValue("sortFiles"), obj.getStringValue("sortType"), obj.getStringValue("sortDirection"));
            // outDir is optional: a null string gives a null File, because new File(null) would
            // throw NullPointerException.
            fp.setProcessingSettings(new File(obj.getStringValue("workDir")), 
                    (null != obj.getStringValue("outDir")) ? new File(obj.getStringValue("outDir")) : null,
                    obj.getStringValue("inFileType"), obj.getStringValue("inFileContentType"), 
                    pack.getCircuit(obj.getReferenceValue("filterCircuit")));
            fp.setDirScanSettings(obj.getStringValue("processFiles"), 
                    obj.getBooleanValue("inRestrictMaxFilesToProcess"),
                    obj.getIntegerValue("inMaxFilesToProcess"),
                    obj.getIntegerValue("inMaxSimultaneousFileProcessings"));
            // completeDir is optional in the same way as outDir.
            fp.setCompletionSettings((null != obj.getStringValue("completeDir")) ? new File(obj.getStringValue("completeDir")) : null,
                    obj.getStringValue("completionType"), obj.getStringValue("outPrefix"), obj.getStringValue("outSuffix"));
        }
        start();
    }

    private void start() {
        // The first configure creates the thread; later calls only notify the monitor, so the next
        // pass can start at once with the new settings.
        if (null == pollerThread) {
            pollerThread = new Thread() {
                public void run() {
                    DirectoryScanner.this.poll();
                }
            };
            // Daemon, so a running poller does not keep the JVM alive.
            pollerThread.setDaemon(true);
            pollerThread.start();
        } else {
            synchronized (this) {
                this.notify();
            }
        }
    }

    private void stop() {
        synchronized (this) {
            this.stop = true;
            this.notify();
        }
        try {
            // Errors from destroy are traced instead of thrown, so unload still finishes.
            fp.destroy();
        } catch (Throwable th) {
            Trace.error(th);
        }
    }

    private void poll() {
        Trace.info("Running directory scanner poll thread: poll rate " + pollRateMs);
        // Each loop waits first, so the first pass happens one wait after the thread starts.
        while (true) {
            synchronized (this) {
                ThreadUtil.waitNoInterrupt(this, pollRateMs);
            }
            // Checked after every wait, so a notify from stop() ends the loop before another pass
            // begins.
            if (this.stop) {
                Trace.info("stopping directory scanner poll thread ");
                return;
            }
            Service.getInstance().active();
            try {
                // inactive runs in finally, but an exception from process still leaves run(),
                // which ends the poller thread.
                fp.process();
            } finally {
                Service.getInstance().inactive();
            }
        }
    }

}
