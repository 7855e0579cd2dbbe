/*
 * Carries an admin user together with a password as the body of a create or update call, bound to
 * XML by JAXB with the user element placed before the password as set by propOrder.
 */
package com.fenlefen.api.adminusers.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;
import com.fenlefen.domain.rbac.AdminUser;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Summary("Request to create or update an admin user")
@Description("Request to create or update an admin user.")
@XmlRootElement
@XmlType( propOrder = { "adminUser", "password" } )
public class AdminUserRequest {

    @XmlElement
    @Summary( "The name of the user" )
    @SampleValue( "admin" )
    private AdminUser adminUser;
    
    @XmlElement
    @Summary( "The password of the user" )
    @SampleValue( "changeit" )
    private String password;

    // JAXB needs a no-argument constructor to create the instance before it fills the annotated
    // fields.
    public AdminUserRequest() {
        super();
    }
    
    // For building a request in code; both values are stored exactly as given, null included.
    public AdminUserRequest( AdminUser adminUser, String password ) {
        this.adminUser = adminUser;
        this.password = password;
    }

    public AdminUser getAdminUser() {
        return adminUser;
    }
    public String getPassword() {
        return password;
    }
    public void setAdminUser( AdminUser adminUser ) {
        this.adminUser = adminUser;
    }
    public void setPassword( String password ) {
        this.password = password;
    }
}
