package com.fenlefen.audit;

/**
 * Where the domain audit logs are offloaded to (auditSettings.json): whether offloading is on,
 * the server URL, its credentials and the PEM certificates trusted for it.
 */
public class AuditSettings implements Cloneable {
	private boolean enabled;
	private String url = "";
	private String username = "";
	private String password = "";
	private String trustedPem = "";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTrustedPem() {
		return trustedPem;
	}

	public void setTrustedPem(String trustedPem) {
		this.trustedPem = trustedPem;
	}

	@Override
	public AuditSettings clone() {
		try {
			return (AuditSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
