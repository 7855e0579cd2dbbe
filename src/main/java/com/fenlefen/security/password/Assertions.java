package com.fenlefen.security.password;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of password policy rules that is switched on or off as a whole.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Assertions {
	private String id;
	private boolean enabled = true;
	private List<Assertion> assertion = new ArrayList<Assertion>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<Assertion> getAssertion() {
		return assertion;
	}

	public void setAssertion(List<Assertion> assertion) {
		this.assertion = assertion;
	}
}
