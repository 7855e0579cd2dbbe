package com.fenlefen.security.password;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A password policy: groups of rules that a new password must pass while the policy is enabled.
 * The default policy is disabled and has no rules.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordPolicy {
	private int version = 1;
	private String dataVersion;
	private boolean enabled;
	private List<Assertions> assertions = new ArrayList<Assertions>();

	public static PasswordPolicy load(InputStream in) throws IOException {
		return new ObjectMapper().readValue(in, PasswordPolicy.class);
	}

	public static void save(OutputStream out, PasswordPolicy policy) throws IOException {
		new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(out, policy);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void incrementVersion() {
		version++;
	}

	public String getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(String dataVersion) {
		this.dataVersion = dataVersion;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<Assertions> getAssertions() {
		return assertions;
	}

	public void setAssertions(List<Assertions> assertions) {
		this.assertions = assertions;
	}

	public String toStatusText() {
		return enabled ? "enabled" : "disabled";
	}

	/**
	 * Checks the request against every rule of the enabled groups; each failed rule is added to
	 * the status.
	 *
	 * @return whether every rule passed (always, when the policy is disabled)
	 */
	public boolean validate(PasswordValidateRequest request, PasswordStatus status) throws ReflectiveOperationException {
		if (!enabled) {
			return true;
		}
		boolean passed = true;
		for (Assertions group : assertions) {
			if (!group.getEnabled()) {
				continue;
			}
			for (Assertion assertion : group.getAssertion()) {
				String className = PasswordPolicyConfig.getAssertionClassNames().get(assertion.getAttr(PasswordPolicyConfig.ResourceID));
				if (className == null) {
					throw new ClassNotFoundException("No password rule for " + assertion.toStatusText());
				}
				PasswordRule rule = (PasswordRule) Class.forName(className).getDeclaredConstructor().newInstance();
				if (!rule.check(request, assertion)) {
					status.getFailed().add(assertion.getAttr(PasswordPolicyConfig.ResourceID) + " (" + assertion.getId() + ")");
					passed = false;
				}
			}
		}
		return passed;
	}
}
