/*
 * Reads and writes the group settings as the JSON file groupSettings.json in the system
 * configuration directory, using a new JSONOnDisk for each call.
 */
package com.fenlefen.groupsettings;

import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.trace.Trace;

import java.io.File;

public class GroupSettingsStore {
    static final String DEFAULT_GROUP_SETTINGS_FILE = "groupSettings.json";
    static File groupSettingsDir = Config.getSystemConf();

    /**
     * Per-instance lock: write takes its write side and read takes its read side.
     */
    private final ApiRWLock groupSettingsFileLock = new ApiRWLock();

    public void write(GroupSettings groupSettings) {
        groupSettingsFileLock.writeLock();
        try {
            Trace.debug("Updating 'groupSettings.json'");
            JSONOnDisk<GroupSettings> writer = new JSONOnDisk<GroupSettings>();
            writer.write(groupSettings, groupSettingsDir, DEFAULT_GROUP_SETTINGS_FILE);
        } finally {
            // Released in finally so a failing write does not leave the lock held.
            groupSettingsFileLock.writeUnlock();
        }
    }

    public GroupSettings read() {
        groupSettingsFileLock.readLock();
        try {
            JSONOnDisk<GroupSettings> reader = new JSONOnDisk<GroupSettings>();
            return reader.read(groupSettingsDir, DEFAULT_GROUP_SETTINGS_FILE, GroupSettings.class);
        } finally {
            groupSettingsFileLock.readUnlock();
        }
    }
}
