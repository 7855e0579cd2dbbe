/*
 * Request payload pairing a Service with a key passphrase for JAXB binding. The two-argument
 * constructor and setKeyPassphrase turn a null passphrase into an empty string, but the no-arg
 * constructor and direct field writes can leave it null.
 */
package com.fenlefen.api.topology.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(
	propOrder = {"service", "keyPassphrase"}
)
public class CreateCSRRequestBody {
	@XmlElement public Service service;
	@XmlElement public String keyPassphrase;

	public CreateCSRRequestBody() {
	}

	public CreateCSRRequestBody(Service service, String keyPassphrase) {
		this.service = service;
		this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public void setKeyPassphrase(String keyPassphrase) {
		this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}
}
