/*
 * Carries one client registry user's profile as a serializable bean: private fields behind plain
 * getters and setters, with no validation, defaults beyond Java's or values derived from one
 * another. Each setter only stores what it is given, so a caller fills in as many fields as it
 * knows and the rest stay null or false.
 */
package com.fenlefen.common.apiserver.model;

import java.io.Serializable;

/**
 * A user of the client registry as the identity provider describes it.
 */
public class User implements Serializable {
	/**
	 * Changing this value makes earlier serialized forms of User fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String loginName;
	private String dn;
	private String email;
	private String role;
	private String description;
	private String image;
	private String mobile;
	private String phone;
	private String organizationId;
	private String state;
	private String type;
	/**
	 * Boxed Long, so an unset creation time stays null instead of reading as zero.
	 */
	private Long createdOn;
	/**
	 * False until setEnabled(true) is called, since a boolean field starts out false.
	 */
	private boolean enabled;
	/**
	 * Holds the DN that authentication established; nothing here keeps it in step with the dn
	 * field, as each has its own setter.
	 */
	private AuthenticatedUserAttributes authAttrs;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(String organizationId) {
		this.organizationId = organizationId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Long createdOn) {
		this.createdOn = createdOn;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the held object itself, so changes made through it show in this user.
	 */
	public AuthenticatedUserAttributes getAuthAttrs() {
		return authAttrs;
	}

	/**
	 * Stores the reference as given; null is accepted and clears the attributes.
	 */
	public void setAuthAttrs(AuthenticatedUserAttributes authAttrs) {
		this.authAttrs = authAttrs;
	}
}
