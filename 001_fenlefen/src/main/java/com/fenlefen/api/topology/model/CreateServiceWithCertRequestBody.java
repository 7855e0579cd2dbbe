/*
 * JAXB request payload like the plain create-service body, but with no domain passphrase. The
 * four-argument constructor delegates to the three-argument one and then sets the YAML flag. Both
 * constructors therefore share the rule that only keyPassphrase is turned from null into an empty
 * string.
 */
package com.fenlefen.api.topology.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(
	propOrder = {"service", "passphrase", "keyPassphrase", "initFirstGatewayWithYaml"}
)
public class CreateServiceWithCertRequestBody {
	@XmlElement public Service service;
	@XmlElement public String passphrase;
	@XmlElement public String keyPassphrase;
	@XmlElement public boolean initFirstGatewayWithYaml;

	public CreateServiceWithCertRequestBody() {
	}

	public CreateServiceWithCertRequestBody(Service service, String passphrase, String keyPassphrase, boolean initFirstGatewayWithYaml) {
		// Delegating first keeps the null handling in one place. The flag stays false when only
		// the three-argument form is used.
		this(service, passphrase, keyPassphrase);
		this.initFirstGatewayWithYaml = initFirstGatewayWithYaml;
	}

	public CreateServiceWithCertRequestBody(Service service, String passphrase, String keyPassphrase) {
		 this.service = service;
		 this.passphrase = passphrase;
		 this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public void setKeyPassphrase(String keyPassphrase) {
		this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}
}
