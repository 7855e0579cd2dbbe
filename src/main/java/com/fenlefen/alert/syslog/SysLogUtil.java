package com.fenlefen.alert.syslog;

import java.util.Arrays;
import java.util.List;

/**
 * Syslog facilities by name.
 */
public class SysLogUtil {

	/** The facility names in the order of their syslog codes (kern = 0 ... local7 = 23). */
	private static final List<String> FACILITIES = Arrays.asList("kern", "user", "mail", "daemon", "auth",
			"syslog", "lpr", "news", "uucp", "cron", "authpriv", "ftp", "ntp", "security", "console", "solaris-cron",
			"local0", "local1", "local2", "local3", "local4", "local5", "local6", "local7");

	private SysLogUtil() {
	}

	/**
	 * The facility as C's openlog takes it (the code shifted left by 3, as LOG_USER = 8), for a name
	 * such as "user", "LOG_USER" or "local0"; an unknown name gives the user facility.
	 */
	public static int getFacility(String facilityName) {
		String name = facilityName == null ? "" : facilityName.trim().toLowerCase();
		if (name.startsWith("log_"))
			name = name.substring(4);
		int code = FACILITIES.indexOf(name);
		return (code < 0 ? 1 : code) << 3;
	}
}
