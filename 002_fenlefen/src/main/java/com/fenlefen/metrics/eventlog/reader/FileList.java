/*
 * Groups the FileInfo entries of a single gateway into time windows and hands them out oldest
 * window first. add binds the list to the gateway of the first file it receives, then files each
 * entry under the default five-minute TimeWindow of its start time. The TreeMap keeps the windows
 * ordered by start time. sort orders the files inside each window, and compareTo ranks lists by
 * their oldest windows, so lists for several gateways can be processed in time order.
 */
package com.fenlefen.metrics.eventlog.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class FileList implements Comparable<FileList> {
    
    private String gatewayId;
    private SortedMap<TimeWindow, List<FileInfo>> files = new TreeMap<TimeWindow, List<FileInfo>>();
    
    public FileList() {
        this.gatewayId = null;
    }
    
    /**
     * A file from a different gateway throws IllegalArgumentException and is not stored. Example:
     * a start time of 10:07:30 lands in the window 10:05:00 to 10:09:59.999.
     */
    public void add(FileInfo file) {
        if (this.gatewayId == null) {
            this.gatewayId = file.gatewayId;
        } else if (!this.gatewayId.equals(file.gatewayId)) {
            throw new IllegalArgumentException("Invalid gateway id. Got: " + file.gatewayId + ", expected: " + this.gatewayId);
        }
        TimeWindow timeWindow = new TimeWindow(file.startTime);
        List<FileInfo> fileList = files.get(timeWindow);
        if (fileList == null) {
            fileList = new ArrayList<FileInfo>();
            files.put(timeWindow, fileList);
        }
        fileList.add(file);
    }
    
    @Override
    public String toString() {
        String result = System.lineSeparator() + "FileList: " + this.gatewayId + System.lineSeparator();
        for (TimeWindow tw : this.files.keySet()) {
            result += "TimeWindow: " + tw + System.lineSeparator();
            List<FileInfo> fis = files.get(tw);
            for (FileInfo file : fis) {
                result += file + System.lineSeparator();
            }
        }
        result += System.lineSeparator();
        return result;
    }

    /**
     * FileInfo.compareTo throws unless all files in a window share group and gateway ids, so this
     * works only on a list that holds one group.
     */
    public void sort() {
        for (List<FileInfo> fileList : this.files.values()) {
            Collections.sort(fileList);
        }
    }

    @Override
    public int compareTo(FileList o) {
        // Empty lists cannot be ranked; the first key of each TreeMap is its oldest window.
        if (files.size() == 0 || o.files.size() == 0) {
            throw new RuntimeException("Cannot compare FileLists, no entries exist.");
        }
        TimeWindow lhsTw = files.keySet().iterator().next();
        TimeWindow rhsTw = o.files.keySet().iterator().next();
        if (lhsTw.before(rhsTw)) {
            return -1;
        } else if (lhsTw.after(rhsTw)) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Returns the list held in the map, so changes to it show up in this FileList; with no
     * windows, a new empty list is returned.
     */
    public List<FileInfo> getOldestTimeWindow() {
        if (this.files.size() > 0) {
            TimeWindow oldestWindow = this.files.keySet().iterator().next();
            return this.files.get(oldestWindow);
        }
        return new ArrayList<FileInfo>();
    }

    public List<FileInfo> removeOldestTimeWindow() {
        if (this.files.size() > 0) {
            TimeWindow oldestWindow = this.files.keySet().iterator().next();
            return this.files.remove(oldestWindow);
        }
        return new ArrayList<FileInfo>();
       
    }

    /**
     * Returns the backing map itself, so edits to it change this FileList.
     */
    public SortedMap<TimeWindow, List<FileInfo>> getFiles() {
        return files;
    }

}
