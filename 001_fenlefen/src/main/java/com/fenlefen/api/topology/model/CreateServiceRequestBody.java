/*
 * JAXB request payload carrying a Service, three passphrases and a YAML-initialisation flag. The
 * four-argument constructor and the domain and key setters turn null into an empty string. The
 * plain passphrase is stored as given and may stay null. No setter or constructor parameter sets
 * initFirstGatewayWithYaml, so it stays false unless the public field is assigned directly.
 */
package com.fenlefen.api.topology.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request body for creating a service. propOrder fixes the order of the five elements.
 */
@XmlRootElement
@XmlType(
	propOrder = {"service", "passphrase", "domainPassphrase", "keyPassphrase", "initFirstGatewayWithYaml"}
)
public class CreateServiceRequestBody {
	@XmlElement public Service service;
	@XmlElement public String passphrase;
	@XmlElement public String domainPassphrase;
	@XmlElement public String keyPassphrase;
	@XmlElement public boolean initFirstGatewayWithYaml;

	public CreateServiceRequestBody() {
	}

	public CreateServiceRequestBody(Service service, String passphrase, String domainPassphrase, String keyPassphrase) {
		 this.service = service;
		 // Unlike the other two passphrases, a null value is kept here rather than replaced with
		 // an empty string.
		 this.passphrase = passphrase;
		 this.domainPassphrase = (domainPassphrase == null)? "" : domainPassphrase;
		 this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public void setDomainPassphrase(String domainPassphrase) {
		this.domainPassphrase = (domainPassphrase == null)? "" : domainPassphrase;
	}

	public void setKeyPassphrase(String keyPassphrase) {
		this.keyPassphrase = (keyPassphrase == null)? "" : keyPassphrase;
	}

}
