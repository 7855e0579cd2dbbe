/*
 * Immutable value holder pairing a local gateway instance's group ID, service ID and instance
 * directory with the settings of its text rollover audit logger. All fields are final and set only
 * by the constructors, and the toString methods produce the text DiskManager traces.
 */
package com.fenlefen.audit.service;

import java.io.File;

/**
 * An object encapsulating information obtained from the local disk about a
 * gateway instance, which includes a directory containing file-based
 * transaction audit logs among other information.
 */
class LocalInstanceInfo {
	/**
	 * Logger settings exactly as read from configuration. dir may be relative, and baseName has no
	 * suffix. RolloverLogDirLookup's three-argument constructor resolves a relative dir against
	 * the service directory and appends .log to the base name.
	 */
	public static class TxLoggerConfig{
		private final boolean enabled;
		private final String dir;
		private final String baseName;

		TxLoggerConfig(boolean isEnabled,
                       String dirName,
                       String base){
			this.enabled = isEnabled;
			this.dir = dirName;
			this.baseName = base;
		}

		public boolean isEnabled(){
			return enabled;
		}

		public String getDir(){
			return dir;
		}

		public String getBaseName(){
			return baseName;
		}

		public String toString(){
			return "TxLoggerConfig [enabled=" + enabled + ", dir=" + dir + ", baseName=" + baseName
					+ "]";
		}
	}

    private final String groupId;
    private final String serviceId;
    private final File serviceDir;
    private final TxLoggerConfig txAuditCfg;

	/**
	 * svcDir is the instance directory resolved by the disk instance manager, and the base for a
	 * relative logger directory.
	 */
	LocalInstanceInfo(String grpId, String svcId, File svcDir, TxLoggerConfig auditCfg) {
		this.groupId = grpId;
		this.serviceId = svcId;
		this.serviceDir = svcDir;
		this.txAuditCfg = auditCfg;
	}

	public TxLoggerConfig getTxAuditCfg(){
		return this.txAuditCfg;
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
		return "LocalInstanceInfo [groupId=" + groupId + ", serviceId=" + serviceId + ", serviceDir=" + serviceDir +
				", txAuditCfg=" + txAuditCfg +
				"]";
	}

}
