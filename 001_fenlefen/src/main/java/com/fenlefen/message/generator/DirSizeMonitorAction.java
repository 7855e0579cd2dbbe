/*
 * Keeps the total size of the files in one directory whose names match a regex within a byte
 * limit. While the total is over the limit, it deletes the oldest matching file and runs again,
 * stopping once the total fits or a step fails. With a limit of 100 and matches of 60 and 50
 * bytes, the 50-byte one older, it deletes that file and stops at 60.
 */
package com.fenlefen.message.generator;

import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class DirSizeMonitorAction implements Runnable {
  private final File dir;
  private final long dirSizeLimitBytes;
  /**
   * Matcher.matches needs the whole file name to fit the regex, not just part of it.
   */
  private final FilenameFilter fileFilter;

  public DirSizeMonitorAction(File dir, long dirSizeLimitBytes, String filter) {
    this.dir = dir;
    this.dirSizeLimitBytes = dirSizeLimitBytes;

    final Pattern filenamePattern = Pattern.compile(filter);

    this.fileFilter = new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        Matcher m = filenamePattern.matcher(name);
        return m.matches();
      }

    };
  }

  @Override
  public void run() {
    // Each pass lists the directory again, so it sees the state after the previous deletion.
    File[] files = dir.listFiles(fileFilter);

    if (files != null) {
      long dirSize = getDirSize(files);
      if (dirSize > dirSizeLimitBytes) {
        // LASTMODIFIED_COMPARATOR sorts oldest first, so files[0] is the least recently modified
        // match.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);

        Path filePath = files[0].toPath();
        try {
          if (Trace.isInfoEnabled()) {
            Trace.info("DirSizeMonitor: Directory '" + dir + "' size " + dirSize + " exceeds max size "
                + dirSizeLimitBytes + " - deleting file " + filePath);
          }
          // An error from this delete or from any deeper pass is caught here and ends the
          // deletions; the log names this pass's file.
          Files.delete(filePath);
          // after deleting the file recursively check if the directory still exceeds the size
          run();
        } catch (Exception e) {
          Trace.error("DirSizeMonitor: Error deleting file " + filePath, e);
        }
      } else {
        if (Trace.isDebugEnabled()) {
          Trace.debug("DirSizeMonitor: Directory '" + dir + "' size " + dirSize + " less than max size " + dirSizeLimitBytes);
        }
      }
    } else {
      if (Trace.isInfoEnabled()) {
        Trace.info("DirSizeMonitor: Failed to list files in directory " + dir);
      }
    }
  }

  /**
   * Only non-directory entries count, and if an exception occurs midway the sum reached so far is
   * returned.
   */
  private long getDirSize(File[] files) {
    long size = 0;
    try {
      for (File file : files) {
        if (!file.isDirectory()) {
          size += file.length();
        }
      }
    } catch (Exception e) {
      Trace.error("DirSizeMonitor: Error getting size of directory " + dir, e);
    }
    return size;
  }

}
