package com.fenlefen.security.password;

import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking a password against a policy: the rules it failed.
 */
public class PasswordStatus {
	private List<String> failed = new ArrayList<String>();

	public List<String> getFailed() {
		return failed;
	}

	public void setFailed(List<String> failed) {
		this.failed = failed;
	}

	public void trace(int level) {
		Trace.trace("Password policy rules failed: " + failed, level);
	}
}
