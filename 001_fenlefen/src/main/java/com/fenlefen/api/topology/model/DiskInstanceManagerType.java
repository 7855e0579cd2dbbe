/*
 * Contract for an object that is configured through setters for group and service names and IDs,
 * domain, ports, run-as user, archives, passphrases, group XML and gateway certificates. It also
 * exposes calls that create, rename and delete groups and instances. Besides the three getters for
 * scheme, management port and instance archive ID, only the certificate methods return values:
 * createCSR returns a string, signCSR a string array and loadTopologyCert a PersonalInfo.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.security.cert.PersonalInfo;

import java.util.Collection;
import java.util.List;

public interface DiskInstanceManagerType {
    public void setGroupName(String groupName);
    public void setServiceName(String serviceName);
    public void setGroupID(String groupID);
    public void setServiceID(String serviceID);
    public void setDomainID(String domainID);
    public void setServicesPort(int servicesPort);
    public void setRunAsUser(String user);
    public void setDeploymentArchives(Collection<DeploymentArchive> deploymentArchives);
    public void setInstanceArchiveID(String instanceArchiveID);
    public void setPassphrase(String passphrase);
    public void setKeyPassphrase(String keyPassphrase);
    public void setGroupXmlContent(String groupXmlContent);
    public void setGatewayCertificates(String[] gatewayCertificates);
    public void setIsFirstGatewayInGroup(boolean isFirstGatewayInGroup);
    
    /**
     * Apart from the two rename calls, these lifecycle methods take no arguments. Whatever they
     * act on must therefore come from the object's own state, such as values stored through the
     * setters above.
     */
    public void createGroup();
    public void createInstance();
    public void renameInstance(String oldName, String newName, boolean start);
    public void renameGroup(String newGroupName);
    public void createSystemServiceOnly();
    public void deleteInstance();
    public void deleteGroup();

    public void setServiceScheme(String serviceScheme);
    public String getServiceScheme();
    public void setManagementPort(int managementPort);
    public int getManagementPort();
    public void changeManagementPort(int managementPort, boolean restart);
    /**
     * Both of these take the previous and the new passphrase, whereas updateNodeManagerPassphrase
     * takes only the new one.
     */
    public void updateGroupPassphrase(String lastPassphrase, String newPassphrase);
    public void updateServicePassphrase(String lastPassphrase, String newPassphrase);
    public void setServiceNames(List<String> serviceNames);
    public void updateNodeManagerPassphrase(String newPassphrase);
    public String getInstanceArchiveID();
    
    public String createCSR(String service, List<String> hosts, String keystorePath, String password);
    public String[] signCSR(String csr, String domainPassphrase, String keyPassphrase);
    public PersonalInfo loadTopologyCert(String privateKeyPath);
}
