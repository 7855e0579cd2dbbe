/*
 * Takes a snapshot of a rollover audit log directory. It records the current log <base>.log and
 * every rotated <base>.log.<n>, each rotated file with its numeric index and MD5 hash, sorted by
 * RollFileInfo's ordering. The marker file lastUpload.md5 in the same directory stores one rotated
 * file's hash. getMarkedFile looks that hash up in the snapshot, and getFilesNewerThan returns the
 * entries ahead of it in sorted order, reversed. hasRotationOccured rescans the directory and
 * compares the result with the snapshot to tell whether the snapshot is stale.
 */
package com.fenlefen.audit.service;

import com.fenlefen.common.util.Functional;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Provides metadata about a directory containing transaction audit logs that
 * rollover as opposed to periodic
 */
class RolloverLogDirLookup {
    /**
     * The marker's hash text is written and read with the same charset, so the string comparison
     * in getMarkedFile matches.
     */
    private static final Charset MARKER_CHARSET = Charset.forName("UTF-8");

    private static final String LOG_FILE_SUFFIX = ".log";
    private final File logsDir;
    private final File markerFilePath;
    private final List<RollFileInfo> auditLogs;
    private final RollFileInfo current;
    private final String baseFileName;
    private final String rotatedPrefix;

    /**
     * Create a new RolloverLogDirLookup
     * 
     * @param serviceDir    Service directory --to be inferred from config {@code logsDirectory} if that is a relative path
     * @param logDirConfig  config to specify where the audit log files
     * @param logBaseNameConfig the basename of the audit log
     */
    RolloverLogDirLookup(File serviceDir, String logDirConfig, String logBaseNameConfig) {
        // A relative directory is resolved against the service directory. For example, "logs" with
        // base "audit" looks for <serviceDir>/logs/audit.log and audit.log.<n> there.
        this(new File(logDirConfig).isAbsolute() ? new File(logDirConfig) : new File(serviceDir, logDirConfig),
                logBaseNameConfig + LOG_FILE_SUFFIX);
    }

    /**
     * Creates a new RolloverLogDirLookup
     * 
     * @param logsDirectory
     *            where the audit log files (and the log for which getCurrentFile
     *            retrieves information) are located
     * @param baseFilename
     *            the name of the audit log file to check
     */
    RolloverLogDirLookup(File logsDirectory, String baseFilename) {

        this.logsDir = logsDirectory;
        this.baseFileName = baseFilename;
        // The trailing dot means only rotated siblings such as audit.log.3 match, never the
        // current audit.log itself.
        this.rotatedPrefix = baseFileName + ".";

        File currentFile = new File(logsDir, baseFileName);
        Trace.debug("Retrieving info for current log file: "
                + currentFile);
        // The current file gets index -1 and a null hash, and it is never part of auditLogs.
        this.current = new RollFileInfo(-1, null, currentFile);

        Trace.debug("Scanning " + logsDir + " for rotated log files");
        // A null directory filter means subdirectories are not searched. Only regular files
        // carrying the rotated prefix are listed.
        Collection<File> rotatedFiles = FileUtils.listFiles(
                logsDir, FileFilterUtils.and(new IOFileFilter[]{FileFilterUtils.fileFileFilter(),
                        FileFilterUtils.prefixFileFilter(rotatedPrefix)}),
                null);
        Trace.debug("Found " + rotatedFiles.size() + " files. Calculating info");

        // A file whose suffix is not an integer, such as audit.log.old, or that vanished before
        // hashing becomes NULLINFO and is dropped by the filter below. Any other read error aborts
        // construction with a RuntimeException.
        Iterable<RollFileInfo> transf = Functional.mapDrain(rotatedFiles,RollFileInfo.class,new Functional.Apply<File,RollFileInfo>(){

            @Override
            public RollFileInfo apply(File f) {
                if (f.exists()) {
                    try {
                        return new RollFileInfo(parseIndex(f), calcHash(f), f);
                    } catch (NumberFormatException ex) {
                        Trace.info("Ignoring audit log file with invalid index: " + f);
                    } catch (FileNotFoundException ex) {
                        Trace.info("Ignoring non-existing audit log file: " + f);
                    } catch (IOException ex) {
                        throw new RuntimeException("Error calculating hash for file: " + f, ex);
                    }
                } else {
                    Trace.info("Ignoring non-existing audit log file: " + f);
                }
                return RollFileInfo.NULLINFO;
            }});

        transf=Functional.filter(transf, new Functional.Filter<RollFileInfo>(){
			@Override
			public boolean filter(RollFileInfo f) {
				return RollFileInfo.NULLINFO != f;
			}});
        // The filtered results are copied into a mutable list so they can be sorted.
        List<RollFileInfo> initList=Functional.mapDrain(new ArrayList<RollFileInfo>(), transf, new Functional.Identity<RollFileInfo>());

        Trace.debug("Calculated info for " + initList.size() + " files. Sorting by index");
        Collections.sort(initList);

        this.auditLogs = Collections.unmodifiableList(initList);
        this.markerFilePath = new File(logsDir, "lastUpload.md5");
    }

    public File getLogsDir() {
        return logsDir;
    }

    /**
     * Rescans the same directory and base name. Returns false when neither scan found rotated
     * files, or when both have the same count and equal first entries; otherwise returns true. For
     * example, snapshot [a] against fresh [a, b] differs in size, so the result is true.
     */
    public boolean hasRotationOccured() {
        RolloverLogDirLookup fresh = new RolloverLogDirLookup(logsDir, baseFileName);

        boolean logFilesNeverExisted = this.auditLogs.isEmpty() && fresh.auditLogs.isEmpty();
        boolean firstLogFileDidntChange = !this.auditLogs.isEmpty()
                && this.auditLogs.size() == fresh.auditLogs.size()
                && this.auditLogs.get(0).equals(fresh.auditLogs.get(0));

        return !logFilesNeverExisted && !firstLogFileDidntChange;
    }

    /**
     * If this instance is stale (see {@linkplain #hasRotationOccured()}), this
     * method returns the highest index seen in the list of rotated log files.
     * 
     * @return the highest index seen in the original list of rotated log files
     */
    public int getGreatestIndex() {
        // Returns the index of the last sorted entry. It throws IndexOutOfBoundsException when no
        // rotated files were found.
        return auditLogs.get(this.auditLogs.size() - 1).getIndex();
    }

    /**
     * There are three outcomes. With no marker file, it returns an entry with index -1 and null
     * hash and file. When the stored hash matches a rotated file, it returns that entry. When the
     * hash matches none, it returns index -1 with the stored hash and a null file.
     */
    public RollFileInfo getMarkedFile() throws IOException {
        if (markerFilePath.exists() && markerFilePath.isFile()) {
            RollFileInfo markedFile = null;
            String hash = FileUtils.readFileToString(markerFilePath, MARKER_CHARSET);

            for (RollFileInfo each : auditLogs) {
                if (each.getHash().equals(hash)) {
                    markedFile = each;
                    break;
                }
            }

            return null != markedFile ? markedFile : new RollFileInfo(-1, hash, null);
        } else {
            return new RollFileInfo(-1, null, null);
        }
    }

    public void updateMarker(RollFileInfo marker) throws IOException {
        // Overwrites the marker with the given entry's hash, creating the file if needed.
        FileUtils.write(markerFilePath, marker.getHash(), MARKER_CHARSET);
    }

    public RollFileInfo getCurrentFile() throws FileNotFoundException, IOException {
        return current;
    }

    /**
     * Returns the entries before toFile in sorted order, reversed, with contains and indexOf
     * relying on RollFileInfo equality. For example, [f1, f2, f3] with toFile f3 gives [f2, f1].
     * An entry not in the list, such as a marker with an unknown hash, yields every entry
     * reversed.
     */
    public Iterable<RollFileInfo> getFilesNewerThan(RollFileInfo toFile) {
        int toIndex = auditLogs.contains(toFile) ? auditLogs.indexOf(toFile) : this.auditLogs.size();
        List<RollFileInfo> result = new ArrayList<>(this.auditLogs.subList(0, toIndex));

        Collections.reverse(result);
        return result;
    }

    private String calcHash(File f) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            return DigestUtils.md5Hex(is);
        }
    }

    public int parseIndex(File f) throws NumberFormatException {
        // The index is the text after "<base>.log.", so audit.log.12 gives 12. A non-numeric
        // suffix throws NumberFormatException, which the constructor catches.
        return Integer.parseInt(f.getName().substring(rotatedPrefix.length()));
    }

}
