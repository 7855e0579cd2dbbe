package com.fenlefen.security.password;

import com.fenlefen.security.password.assertions.PasswordLifeTime;
import com.fenlefen.security.password.assertions.PasswordNotInHistory;
import com.fenlefen.security.password.assertions.RegularExpression;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the password policy: the attribute giving an assertion's kind, the class checking each
 * kind, and the text that audit messages about the policy start with.
 */
public class PasswordPolicyConfig {
	public static final String ResourceID = "resourceID";
	public static final String PasswordPolicyDescription = "Password policy ";

	private static final Map<String, String> ASSERTION_CLASS_NAMES = new HashMap<String, String>();
	static {
		ASSERTION_CLASS_NAMES.put("PasswordNotInHistory", PasswordNotInHistory.class.getName());
		ASSERTION_CLASS_NAMES.put("PasswordLifeTime", PasswordLifeTime.class.getName());
		ASSERTION_CLASS_NAMES.put("RegularExpression", RegularExpression.class.getName());
	}

	/** @return assertion kind (the {@link #ResourceID} attribute) to the class checking it */
	public static Map<String, String> getAssertionClassNames() {
		return ASSERTION_CLASS_NAMES;
	}
}
