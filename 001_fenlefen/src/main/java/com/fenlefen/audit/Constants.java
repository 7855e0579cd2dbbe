package com.fenlefen.audit;

import com.fenlefen.common.Config;

import java.io.File;

/**
 * AUDIT_LOG_DIR is resolved from VINSTDIR once, when this class loads; 1048576 is 1024 × 1024.
 */
public class Constants {
	
	// name of the audit log file
	public static final String  EVENT_LOG                       = "audit.log";

	// directory holding the audit logs
	public static final String AUDIT_LOG_DIR                    = Config.getVDirAsString("VINSTDIR") + File.separator + "logs";

	// directory used when AUDIT_LOG_DIR cannot be created
	public static final String DEFAULT_AUDIT_LOG_DIR            = Config.getVDirAsString("VDISTDIR") + File.separator + "logs";

	// rollover file size 
	public static final int     AUDIT_FILE_SIZE                 = 1048576;

	// rolled over files kept
	public static final int     AUDIT_FILE_MAX_FILES            = 50;
	
	// default event return limit
	public static final int     EVENT_RETURN_DEFAULT_LIMIT     = 1000;
}
