/*
 * Request body for checking a proposed password's strength, bound from XML with its three public
 * fields as elements; newPassword is the value under test and the other two serve optional checks.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Summary("Password validation request")
@Description("Password validation request")
public class PasswordValidationRequest {

    /**
     * Fields left out of the request stay null, as nothing here sets defaults.
     */
    @XmlElement
    @SampleValue( "admin" )
    @Summary("The username whose password is being tested, only required if testing to see if new password "
            + "contains account / user name" )
    public String username;
    
    @XmlElement
    @SampleValue( "foobar")
    @Summary("The old password, only required if testing to see if new password contains parts of old password")
    public String oldPassword;
    
    @XmlElement
    @SampleValue( "foobar123" )
    @Summary("The new password which is tested for it's strength")
    public String newPassword;

}
