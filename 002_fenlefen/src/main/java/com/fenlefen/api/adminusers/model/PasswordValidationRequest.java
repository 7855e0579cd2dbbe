package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Represents a request to test whether a password is acceptable. While the old password and 
 * account / user names need not be supplied they will be if they are available.
 */
@XmlRootElement
@Summary("Password validation request")
@Description("Password validation request")
public class PasswordValidationRequest {
	
	/**
	 * These public fields are filled directly by AdminUsersClient.strongPassword and sent as the
	 * JSON body of the strongpassword request. Fields left unset stay null.
	 */
	@XmlElement
	@Summary("The username whose password is being tested, only required if testing to see if new password contains account / user name")
	@SampleValue("admin")
	public String username;
	
	@XmlElement
	@Summary("The old password, only required if testing to see if new password contains parts of old password")
	@SampleValue("foobar")
	public String oldPassword;
	
	@XmlElement
	@Summary("The new password which is tested for it's strength")
	@SampleValue("foobar123")
	public String newPassword;
	
	
}
