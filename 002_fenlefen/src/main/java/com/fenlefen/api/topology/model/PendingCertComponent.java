/*
 * Bean describing a pending certificate action for one topology component. It carries flags for
 * first node manager, certificate update, regeneration and admin role, the gateway services port,
 * and the related service, group and host. It is bound for JAXB with field access and is loaded
 * from a JSON file through read.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.common.util.JSONOnDisk;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.File;

/**
 * With field access JAXB binds the annotated fields directly, so getter names such as getIsAdmin
 * do not shape element names. propOrder fixes the element order and must list any new field.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"firstNM", "certUpdate", "certRegen", "isAdmin", "gatewayServicesPort", "service", "group", "host"})
public class PendingCertComponent implements Cloneable {

    @XmlElement
    private boolean firstNM;
    @XmlElement
    private boolean certUpdate;
    @XmlElement
    private boolean certRegen;
    @XmlElement
    private boolean isAdmin;
    @XmlElement
    private int gatewayServicesPort;
    // Service here is the type of that name in this model package, not the runtime service
    // singleton that TopologyCertificate names in full.
    @XmlElement
    private Service service;
    @XmlElement
    private Group group;
    @XmlElement
    private Host host;

    // No-argument constructor that binders such as JAXB need in order to create an instance before
    // filling its fields.
    public PendingCertComponent() {
    }

    public PendingCertComponent(boolean firstNM, boolean certUpdate, boolean certRegen, boolean isAdmin, int gatewayServicesPort,
                                Service service, Group group, Host host) {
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

    public void setFirstNM(boolean flag) {
        this.firstNM = flag;
    }

    public void setCertUpdate(boolean flag) {
        this.certUpdate = flag;
    }

    public void setCertRegen(boolean flag) {
        this.certRegen = flag;
    }

    public void setIsAdmin(boolean flag) {
        this.isAdmin = flag;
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

    // Treats the argument as a file path and hands parsing to JSONOnDisk, which maps the content
    // onto this class's fields.
    public static PendingCertComponent read(String filename) {
        JSONOnDisk<PendingCertComponent> reader = new JSONOnDisk<>();
        return reader.read(new File(filename), PendingCertComponent.class);
    }

}
