/*
 * Scans an event log directory once, at construction, and groups its files by gateway ID into
 * FileLists that are each sorted. Callers alternate getOldest and removeOldest, as
 * EventLogProcessor does: getOldest sorts the lists and returns the oldest time window of the
 * first list that has one, and removeOldest drops that window from its gateway's list. It then
 * renames or deletes the files on disk and removes the gateway entry once its list is empty. Files
 * that appear after construction are not seen by this instance.
 */
package com.fenlefen.metrics.eventlog.reader;

import com.fenlefen.metrics.generator.MetricsGenerator;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The event log files of a directory, grouped by gateway ID.
 */
public class Directory {

    public Directory(File eventsDir) {
        filesForGateway = new HashMap<>();

        // eventsDir must be a readable directory, since listFiles returns null otherwise and the
        // loop cannot start.
        FILE_LOOP: for (File f : eventsDir.listFiles()) {
            try {
                FileInfo fi = FileInfo.create(f);
                // A null FileInfo means the file is skipped and left untouched on disk, unlike a
                // file whose info throws.
                if (fi == null) {
                    continue FILE_LOOP;
                }

                FileList fl = filesForGateway.get(fi.gatewayId);
                if (fl == null) { 
                    fl = new FileList();
                    filesForGateway.put(fi.gatewayId, fl);
                }
                fl.add(fi);
            } catch (Exception ex) {
                // Files whose info cannot be read are renamed or deleted like processed ones.
                Trace.error("Error reading file info for file: " + f.getAbsolutePath(), ex);
                // The file is renamed or deleted at once, during construction, so it never enters
                // the map.
                List<File> files = new ArrayList<>();
                files.add(f);
                renameOrDeleteProcessedFiles(files);
            }
        }

        // Each list is sorted once here; getOldest and removeOldest rely on that order without
        // sorting again.
        for (FileList val : filesForGateway.values()) {
            val.sort();
        }
        if (!filesForGateway.isEmpty()) {
            if (Trace.isDebugEnabled()) Trace.debug("Directory is: " + filesForGateway);
        }
    }

    public Map<String, FileList> getDir() {
        return filesForGateway;
    }

    /** Get the files of the oldest time window of the first gateway, in sort order, that has any */
    public List<FileInfo> getOldest() {
        // Sort the values to allow sorting on the oldest files
        List<FileList> fl = new ArrayList<FileList>(filesForGateway.values());
        // The gateways' lists are ordered by FileList's own comparison, so which gateway is served
        // first depends on that ordering.
        Collections.sort(fl);

        for (FileList val : fl) {
            List<FileInfo> result = val.getOldestTimeWindow();
            // Lists whose oldest window is empty are passed over; an empty result from the whole
            // loop ends EventLogProcessor's processing loop.
            if (!result.isEmpty()) {
                return result;
            }
        }
        return new ArrayList<>();
    }

    /** Remove the oldest files for the gateway */
    public void removeOldest(String gatewayId) {
        FileList fl = filesForGateway.get(gatewayId);
        if (fl == null) {
            // An unknown gateway, including one whose list has already been emptied and removed,
            // is rejected with an exception.
            throw new IllegalArgumentException("No data exists for gateway: " + gatewayId);
        }
        List<FileInfo> fileInfoList = fl.removeOldestTimeWindow();
        // Files on disk are handled only when the removed window actually held entries.
        if (fileInfoList.size() > 0) {
            List<File> files = new ArrayList<>();
            for (FileInfo fi : fileInfoList) {
                files.add(fi.file);
            }
            renameOrDeleteProcessedFiles(files);
        }

        // Removing the emptied gateway keeps getOldest and getDir from returning it; a further
        // removeOldest for that gateway then throws.
        if (fl.getFiles().size() == 0) {
            filesForGateway.remove(gatewayId);
        }
    }

    //
    // Implementation
    //
    private Directory() {}
    
    /**
     * With processed logs kept, each file is moved beside itself with ".PROCESSED" appended, for
     * example "a.log" becoming "a.log.PROCESSED". If the move fails, the file is deleted instead.
     * A failed delete is only traced, and the file stays where it is.
     */
    private void renameOrDeleteProcessedFiles(List<File> files) {
        for (File f : files) {
            Path fNew = f.toPath();
            boolean deleteFile = true;

            if (MetricsGenerator.keepProcessedEventLogs()) {

                // Rename file with .PROCESSED extension
                Path fPath = fNew.resolveSibling(fNew.getFileName().toString() + ".PROCESSED");

                // An existing target is only reported; REPLACE_EXISTING on the move then
                // overwrites it.
                if (Files.exists(fPath)) {
                    Trace.error("Processed event log already exists - overwriting file: " + fPath);
                }

                try {
                    if (Trace.isDebugEnabled()) Trace.debug("Renaming processed event log: " + fNew);
                    Files.move(fNew, fPath, StandardCopyOption.REPLACE_EXISTING);
                    // Only a successful move skips the delete; any failure, or the keep flag being
                    // off, falls through to deletion.
                    deleteFile = false;
                } catch (Exception ex) {
                    Trace.error("Failed to rename event log from '" + fNew + "' to '" + fPath + "' - deleting file", ex);
                }
            }

            if (deleteFile) {
                try {
                    if (Trace.isDebugEnabled()) Trace.debug("Deleting processed event log: " + fNew);
                    Files.delete(fNew);
                } catch (Exception ex) {
                    Trace.error("Failed to delete event log: " + fNew, ex);
                }
            }
        }
    }

    private Map<String,FileList> filesForGateway; // List of files that are grouped by gateway ID 
}
