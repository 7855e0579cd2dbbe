package com.fenlefen.message.generator;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Housekeeping of event logs the metrics generator has processed (renamed "*.PROCESSED" in the
 * source directory): each run moves them into the processed directory, then deletes the oldest
 * there while it holds more than dirSizeMb megabytes of them.
 */
public class ProcessedLogHandler implements Runnable {

    private static final String PROCESSED_PATTERN = ".*\\.PROCESSED";

    private final File sourceDir;
    private final File processedDir;
    private final DirSizeMonitorAction sizeMonitor;

    public ProcessedLogHandler(String sourceDir, String processedDir, int dirSizeMb) {
        this.sourceDir = new File(sourceDir);
        this.processedDir = new File(processedDir);
        this.sizeMonitor = new DirSizeMonitorAction(this.processedDir, dirSizeMb * 1024L * 1024L, PROCESSED_PATTERN);
    }

    public void run() {
        File[] processed = sourceDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.matches(PROCESSED_PATTERN);
            }
        });
        if (processed != null && processed.length > 0) {
            if (!processedDir.exists() && !processedDir.mkdirs())
                Trace.error("ProcessedLogHandler: cannot create directory " + processedDir);
            for (File f : processed) {
                if (!f.renameTo(new File(processedDir, f.getName())))
                    Trace.error("ProcessedLogHandler: cannot move " + f + " to " + processedDir);
            }
        }
        sizeMonitor.run();
    }
}
