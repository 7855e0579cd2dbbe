package com.fenlefen.api.topology.model;

import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.security.cert.PersonalInfo;

import java.util.Collection;
import java.util.List;

/**
 * Contract for an object that manages gateway groups and instances: setters load names, IDs,
 * ports, passphrases, archives, group XML and certificates into it, and action methods create,
 * rename or delete groups and instances, change the management port and passphrases, and handle
 * CSRs and the topology certificate. TopologyCertificate obtains an implementation through
 * JythonObjectFactory and sets the service and group IDs before calling loadTopologyCert.
 */
public interface DiskInstanceManagerType {

    public void setGroupName(String groupName);

    public void setServiceName(String serviceName);

    public void setGroupID(String groupID);

    public void setServiceID(String serviceID);

    public void setDomainID(String domainID);

    public void setServicesPort(int servicesPort);

    public void setRunAsUser(String runAsUser);

    public void setDeploymentArchives(Collection<DeploymentArchive> deploymentArchives);

    public void setInstanceArchiveID(String instanceArchiveID);

    public void setPassphrase(String passphrase);

    public void setKeyPassphrase(String keyPassphrase);

    public void setGroupXmlContent(String groupXmlContent);

    public void setGatewayCertificates(String[] gatewayCertificates);

    public void setIsFirstGatewayInGroup(boolean isFirstGatewayInGroup);

    public void setInitFirstGatewayWithYaml(boolean initFirstGatewayWithYaml);

    public void createGroup();

    public void createInstance();

    public void renameInstance(String currentName, String newName, boolean flag);

    public void renameGroup(String newName);

    public void createSystemServiceOnly();

    public void deleteInstance();

    public void deleteGroup();

    public String getInstDir(String name);

    public void setServiceScheme(String serviceScheme);

    public String getServiceScheme();

    public void setManagementPort(int managementPort);

    public int getManagementPort();

    public void changeManagementPort(int managementPort, boolean flag);

    public String getGroupPassphrase(String groupID);

    public void updateGroupPassphrase(String oldPassphrase, String newPassphrase);

    public void updateServicePassphrase(String oldPassphrase, String newPassphrase);

    public void setServiceNames(List<String> serviceNames);

    public void updateNodeManagerPassphrase(String passphrase);

    public String getInstanceArchiveID();

    /**
     * Takes a subject, a list of usage names, a key alias and a passphrase, and returns the
     * request as a single string.
     */
    public String createCSR(String subject, List<String> usages, String alias, String passphrase);

    public String[] signCSR(String csr, String alias, String passphrase);

    /**
     * TopologyCertificate uses the returned PersonalInfo only when the cert store has no entry
     * under the topology-cert alias and certs.xml exists. It passes the service passphrase here.
     */
    public PersonalInfo loadTopologyCert(String passphrase);
}
