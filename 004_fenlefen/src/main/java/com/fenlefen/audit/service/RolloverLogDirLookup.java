/*
 * Takes a snapshot of an audit log directory when constructed: the current log file, plus every
 * rotated sibling named "<base>.log.<n>", each hashed with MD5 and kept in a sorted, unmodifiable
 * list. A marker file in the same directory records the hash of the last uploaded file.
 * getMarkedFile finds that file again by its hash, getFilesNewerThan returns the entries before it
 * in reverse order, and updateMarker rewrites the stored hash. hasRotationOccured compares the
 * snapshot with a fresh scan to tell whether the rotated files have changed.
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
 * Lookup the files in the audit logs directory.
 */
class RolloverLogDirLookup {
    private static final Charset MARKER_CHARSET = Charset.forName("UTF-8");
    private static final String LOG_FILE_SUFFIX = ".log";

    private final File logsDir;
    private final File markerFilePath;
    private final List<RollFileInfo> auditLogs;
    private final RollFileInfo current;
    private final String baseFileName;
    private final String rotatedPrefix;

    /**
     * A relative loggerDir is resolved under serviceDir; for example, serviceDir "/opt/inst",
     * loggerDir "logs" and loggerBase "audit" give the logs directory "/opt/inst/logs" and the
     * current file "audit.log".
     */
    public RolloverLogDirLookup(File serviceDir, String loggerDir, String loggerBase) {
        this(new File(loggerDir).isAbsolute() ? new File(loggerDir) : new File(serviceDir, loggerDir),
                loggerBase + LOG_FILE_SUFFIX);
    }

    public RolloverLogDirLookup(File logsDir, String baseFileName) {
        this.logsDir = logsDir;
        this.baseFileName = baseFileName;
        rotatedPrefix = baseFileName + ".";
        final File currentFile = new File(logsDir, baseFileName);
        Trace.debug("Retrieving info for current log file: " + currentFile);
        // The current file gets index -1 and a null hash; it is never hashed here.
        this.current = new RollFileInfo(-1, null, currentFile);
        Trace.debug("Scanning " + logsDir + " for rotated log files");
        // A null directory filter keeps the scan to the top level of logsDir, and only regular
        // files whose names start with the rotated prefix, such as "audit.log.", are kept.
        Collection<File> rotatedFiles = FileUtils.listFiles(logsDir,
                FileFilterUtils.and(new IOFileFilter[]{FileFilterUtils.fileFileFilter(),FileFilterUtils.prefixFileFilter(rotatedPrefix)}),
                null);
        Trace.debug("Found " + rotatedFiles.size() + " files. Calculating info");
        Iterable<RollFileInfo> transf = Functional.mapDrain(rotatedFiles, RollFileInfo.class,
                new Functional.Apply<File, RollFileInfo>() {
            @Override
            public RollFileInfo apply(File f) {
                // A file found by the scan can vanish before it is hashed, so both the exists
                // check and the FileNotFoundException branch turn it into NULLINFO instead of
                // failing the whole scan.
                if (f.exists()) {
                    try {
                        return new RollFileInfo(parseIndex(f),calcHash(f),f);
                    } catch (NumberFormatException ex) {
                        Trace.info("Ignoring audit log file with invalid index: " + f);
                        return RollFileInfo.NULLINFO;
                    }catch(FileNotFoundException ex) {
                        Trace.info("Ignoring non-existing audit log file: " + f);
                        return RollFileInfo.NULLINFO;
                    }catch(IOException ex) {
                        // Any other read error stops construction.
                        throw new RuntimeException("Error calculating hash for file: " + f,ex);
                    }
                } else {
                     Trace.info("Ignoring non-existing audit log file: " + f);
                     return RollFileInfo.NULLINFO;
                }
            }
        });
        // Removes the NULLINFO placeholders by identity, so the list holds only rotated files that
        // were hashed.
        transf = Functional.filter(transf,new Functional.Filter<RollFileInfo>() {
            @Override
            public boolean filter(RollFileInfo f) {
                return RollFileInfo.NULLINFO != f;
            }
        });
        // This mapDrain overload drains into the given list, unlike the one used above.
        List<RollFileInfo> initList =
                (List<RollFileInfo>) Functional.mapDrain(new ArrayList<RollFileInfo>(), transf, new Functional.Identity<RollFileInfo>());
        Trace.debug("Calculated info for " + initList.size() + " files. Sorting by index");
        // The order comes from RollFileInfo's natural ordering, which getFilesNewerThan and
        // getGreatestIndex depend on.
        Collections.sort(initList);
        auditLogs = Collections.unmodifiableList(initList);
        markerFilePath = new File(logsDir,"lastUpload.md5");
    }

    public File getLogsDir() {
        return logsDir;
    }

    public boolean hasRotationOccured() {
        final RolloverLogDirLookup fresh = new RolloverLogDirLookup(logsDir,baseFileName);
        // When both scans are empty there is no rotation. Otherwise a rotation is reported unless
        // both lists have the same size and equal first entries; for example, [a] followed by [a,
        // b] differs in size and returns true.
        final boolean logFilesNeverExisted = auditLogs.isEmpty() && fresh.auditLogs.isEmpty();
        final boolean firstLogFileDidntChange = !logFilesNeverExisted
                && (auditLogs.size() == fresh.auditLogs.size()) && auditLogs.get(0).equals(fresh.auditLogs.get(0));
        return !logFilesNeverExisted && !firstLogFileDidntChange;
    }

    public int getGreatestIndex() {
        // Reads the last entry of the sorted list, so it throws IndexOutOfBoundsException when no
        // rotated file was found.
        return auditLogs.get(auditLogs.size() - 1).getIndex();
    }

    public RollFileInfo getMarkedFile() throws IOException {
        final RollFileInfo result;
        if (markerFilePath.exists() && markerFilePath.isFile()) {
            RollFileInfo markedFile = null;
            final String hash = FileUtils.readFileToString(markerFilePath,MARKER_CHARSET);
            for (RollFileInfo each : auditLogs) {
                if (each.getHash().equals(hash)) {
                    markedFile = each;
                    break;
                }
            }
            // If the stored hash matches no rotated file, the result keeps that hash but has index
            // -1 and no file; when there is no marker file, both the hash and the file are null.
            result = null != markedFile ? markedFile : new RollFileInfo(-1,hash,null);
        } else {
            result = new RollFileInfo(-1,null,null);
        }

        return result;
    }

    public void updateMarker(RollFileInfo marker) throws IOException {
        // Replaces any earlier marker content, so only the most recently recorded hash is kept.
        FileUtils.write(markerFilePath, marker.getHash(), MARKER_CHARSET);
    }

    public RollFileInfo getCurrentFile() throws FileNotFoundException, IOException {
        return current;
    }

    /**
     * Get the audit log files in the log directory that are more recent than
     * those that have already been uploaded.
     * @return Ordered list of files newer than those already uploaded
     */
    public Iterable<RollFileInfo> getFilesNewerThan(RollFileInfo toFile) {
        // Example: for [a, b, c, d] with toFile equal to c, the sublist is [a, b] and the result
        // is [b, a]; if toFile is not in the list, all four are returned as [d, c, b, a].
        final int toIndex = auditLogs.contains(toFile) ? auditLogs.indexOf(toFile) : auditLogs.size();
        final List<RollFileInfo> result = new ArrayList<>(auditLogs.subList(0, toIndex));
        Collections.reverse(result);
        return result;
    }

    private String calcHash(File f) throws IOException {
        try(InputStream is = new FileInputStream(f)) {
            return DigestUtils.md5Hex(is);
        }
    }

    public int parseIndex(File f) throws NumberFormatException {
        // The index is the text after the prefix, so "audit.log.12" gives 12; a non-numeric suffix
        // throws NumberFormatException, and the scan then ignores that file.
        return Integer.parseInt(f.getName().substring(rotatedPrefix.length()));
    }
}
