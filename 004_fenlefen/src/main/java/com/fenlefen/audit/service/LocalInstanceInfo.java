/*
 * An immutable value that pairs a local gateway instance's group ID, service ID and directory with
 * the rollover logger settings read for it. The nested TxLoggerConfig holds those settings as an
 * enabled flag, a log directory and a base file name. Both types expose plain getters, and their
 * toString output is used in trace messages.
 */
package com.fenlefen.audit.service;

import java.io.File;

class LocalInstanceInfo {
    private final String groupId;
    private final String serviceId;
    private final File serviceDir;
    private final TxLoggerConfig txAuditCfg;

    public LocalInstanceInfo(String groupId, String serviceId, File serviceDir, TxLoggerConfig txAuditCfg) {
        super();
        this.groupId = groupId;
        this.serviceId = serviceId;
        this.serviceDir = serviceDir;
        this.txAuditCfg = txAuditCfg;
    }

    public TxLoggerConfig getTxAuditCfg() {
        return txAuditCfg;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public File getServiceDir() {
        return serviceDir;
    }

    @Override
    public String toString() {
        return "LocalInstanceInfo [groupId=" + groupId + ", serviceId=" + serviceId + ", serviceDir=" + serviceDir
                + ", txAuditCfg=" + txAuditCfg + "]";
    }

    /**
     * The directory may be relative; RolloverLogDirLookup resolves a relative value against the
     * instance's service directory and appends ".log" to the base name.
     */
    public static class TxLoggerConfig {
        private final boolean enabled;
        private final String dir;
        private final String baseName;

        public TxLoggerConfig(boolean enabled, String dir, String baseName) {
            super();
            this.enabled = enabled;
            this.dir = dir;
            this.baseName = baseName;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getDir() {
            return dir;
        }

        public String getBaseName() {
            return baseName;
        }

        @Override
        public String toString() {
            return "TxLoggerConfig [enabled=" + enabled + ", dir=" + dir + ", baseName=" + baseName + "]";
        }

    }
}
