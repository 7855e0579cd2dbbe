/*
 * Carries an old and a new passphrase as a two-field request body, serialized in that order. The
 * fields are public and can also be set through the setters or the two-argument constructor.
 */
package com.fenlefen.api.deployment.model;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"oldPassphrase", "newPassphrase"})
public class UpdatePassphraseRequestBody 
{
	@XmlElement
	public String oldPassphrase;
	
	@XmlElement
	public String newPassphrase;
	
	// Lets a deserializer create an empty body before filling its fields.
	public UpdatePassphraseRequestBody()
	{
	}

	public UpdatePassphraseRequestBody(String oldPassphrase, String newPassphrase)
	{
		this.oldPassphrase = oldPassphrase;
		this.newPassphrase = newPassphrase;
	}
	
	public void setOldPassphrase(String oldPassphrase)
	{
		this.oldPassphrase = oldPassphrase;
	}
	
	public void setNewPassphrase(String newPassphrase)
	{
		this.newPassphrase = newPassphrase;
	}
}
