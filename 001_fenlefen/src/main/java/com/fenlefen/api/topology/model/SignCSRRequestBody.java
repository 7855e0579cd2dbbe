/*
 * Request payload holding only a domain passphrase. The one-argument constructor and the setter
 * turn null into an empty string, while the no-arg constructor leaves it null.
 */
package com.fenlefen.api.topology.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(
	propOrder = "domainPassphrase"
)
public class SignCSRRequestBody {
	@XmlElement public String domainPassphrase;

	public SignCSRRequestBody() {
	}

	public SignCSRRequestBody(String domainPassphrase) {
		this.domainPassphrase = (domainPassphrase == null)? "" : domainPassphrase;
	}

	public void setDomainPassphrase(String domainPassphrase) {
		this.domainPassphrase = (domainPassphrase == null)? "" : domainPassphrase;
	}
}
