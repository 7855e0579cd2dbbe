/*
 * Holds four boolean flags, a gateway services port, and the Service, Group and Host they apply
 * to. read loads an instance back from a JSON file. XmlAccessorType FIELD makes JAXB bind the
 * private fields directly, so the getters and setters play no part in binding, and propOrder fixes
 * the order of the elements.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.common.util.JSONOnDisk;

import java.io.File;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
	propOrder = {"firstNM", "certUpdate", "certRegen", "isAdmin", "gatewayServicesPort", "service", "group", "host"}
)
public class PendingCertComponent implements Cloneable {

	@XmlElement private boolean firstNM;
	@XmlElement private boolean certUpdate;
	@XmlElement private boolean certRegen;
	@XmlElement private boolean isAdmin;
	@XmlElement private int gatewayServicesPort;
	@XmlElement private Service service;
	@XmlElement private Group group;
	@XmlElement private Host host;

	public PendingCertComponent() {
	}
	
	// Arguments map one-to-one onto the fields in propOrder order. There are no null checks, so
	// service, group and host may all be null.
	public PendingCertComponent(
		boolean firstNM, 
		boolean certUpdate,
		boolean certRegen,
		boolean isAdmin,
		int gatewayServicesPort,
		Service service, 
		Group group, 
		Host host) 
	{
		this.firstNM = firstNM;
		this.certUpdate = certUpdate;
		this.certRegen = certRegen;
		this.isAdmin = isAdmin;
		this.gatewayServicesPort = gatewayServicesPort;
		this.service = service;
		this.group = group;
		this.host = host;			
	}

	public boolean getFirstNM() {
		return firstNM;
	}
	
	public boolean getCertUpdate() {
		return certUpdate;
	}

	public boolean getCertRegen() {
		return certRegen;
	}
	
	public boolean getIsAdmin() {
		return isAdmin;
	}

	public int getGatewayServicesPort() {
		return gatewayServicesPort;
	}
	
	public Service getService() {
		return service;
	}

	public Group getGroup() {
		return group;
	}

	public Host getHost() {
		return host;
	}

	public void setFirstNM(boolean firstNM) {
		this.firstNM = firstNM;
	}

	public void setCertUpdate(boolean certUpdate) {
		this.certUpdate = certUpdate;
	}

	public void setCertRegen(boolean certRegen) {
		this.certRegen = certRegen;
	}
	
	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public void setGatewayServicesPort(int gatewayServicesPort) {
		this.gatewayServicesPort = gatewayServicesPort;
	}
	
	public void setService(Service service) {
		this.service = service;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	// Reads the named file through JSONOnDisk and casts the result. As with java.io.File, a
	// relative name resolves against the working directory, and what a missing or malformed file
	// returns depends on JSONOnDisk.
	public static PendingCertComponent read(String fileName) {
		JSONOnDisk<PendingCertComponent> reader = new JSONOnDisk<PendingCertComponent>();
		return (PendingCertComponent) reader.read(new File(fileName), PendingCertComponent.class);
	}
}
