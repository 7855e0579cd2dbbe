package com.fenlefen.audit.service;

import java.io.File;
import java.util.Objects;

/**
 * One audit log file of a rollover directory: its rotation index (-1 for the current log or a
 * marker that names no file on disk), the MD5 hex of its content and its path.
 */
class RollFileInfo implements Comparable<RollFileInfo> {
    static final RollFileInfo NULLINFO = new RollFileInfo(-1, null, null);

    private final int index;
    private final String hash;
    private final File filePath;

    RollFileInfo(int index, String hash, File filePath) {
        this.index = index;
        this.hash = hash;
        this.filePath = filePath;
    }

    public int getIndex() {
        return index;
    }

    public String getHash() {
        return hash;
    }

    public File getFilePath() {
        return filePath;
    }

    @Override
    public int compareTo(RollFileInfo o) {
        return Integer.compare(index, o.index);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RollFileInfo)) {
            return false;
        }
        RollFileInfo other = (RollFileInfo) o;
        return index == other.index && Objects.equals(hash, other.hash) && Objects.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, hash, filePath);
    }

    @Override
    public String toString() {
        return filePath + " (index " + index + ", md5 " + hash + ")";
    }
}
