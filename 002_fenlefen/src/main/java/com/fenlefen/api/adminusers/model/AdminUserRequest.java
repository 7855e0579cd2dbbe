/*
 * JAXB and JSON request body that pairs an AdminUser with a plain password for create or update
 * calls. The propOrder setting fixes the element order as adminUser, then password. A no-argument
 * constructor and setters let the binder fill an empty instance.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.domain.rbac.AdminUser;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Represents the request to create or update an admin user.
 */
@Summary("Request to create or update an admin user")
@Description("Request to create or update an admin user.")
@XmlRootElement
@XmlType(propOrder={"adminUser","password"})
public class AdminUserRequest {

	
	// This field holds the whole AdminUser object, not just the name that the summary mentions.
	@XmlElement
	@Summary("The name of the user")
	@SampleValue("admin")
	private AdminUser adminUser;
	
	// Travels as a plain String inside the request body.
	@XmlElement
	@Summary("The password of the user")
	@SampleValue("changeit")
	private String password;

	/*
	 * JAXB, we need a parameterless constructor
	 */
	public AdminUserRequest(){}
	

	// Stores the references as given, so later changes to the passed AdminUser show through this
	// request.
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
