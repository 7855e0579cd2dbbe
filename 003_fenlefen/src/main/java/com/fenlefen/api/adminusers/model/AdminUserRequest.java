/*
 * Pairs an admin user with a password as one JSON or XML payload, with the adminUser element
 * before password; it carries the two values and checks neither.
 */
package com.fenlefen.api.adminusers.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

// This class is used to create AdminUser and Password JSON payload
@XmlRootElement
@XmlType(propOrder = {"adminUser", "password"})
public class AdminUserRequest {

	@XmlElement private AdminUser adminUser;
	@XmlElement private String password;
	
	// Default constructor
	public AdminUserRequest() { }
	
	// Both arguments are stored exactly as passed, without copying or checks.
	public AdminUserRequest(AdminUser adminUser, String password) {
		this.adminUser = adminUser;
		this.password = password;
	}

	public AdminUser getAdminUser() {
		return adminUser;
	}

	public String getPassword() {
		return password;
	}

	public void setAdminUser(AdminUser adminUser) {
		this.adminUser = adminUser;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
