package com.fenlefen.api.topology.model;

import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.security.cert.PersonalInfo;

import java.util.Collection;
import java.util.List;

/**
 * The create, delete and createSystemServiceOnly operations take no arguments, so they must work
 * from the names, IDs, ports, archives and pass phrases given through the setters. Callers set
 * those values first. Only renameInstance, renameGroup and the pass-phrase updates take the
 * affected names directly.
 */
public interface DiskInstanceManagerType
{
	/**
	 * Set group name
	 *
	 */
	public void setGroupName(String groupName);

	/**
	 * Set service name
	 *
	 */
	public void setServiceName(String serviceName);

	/**
	 * Set group ID
	 *
	 */
	public void setGroupID(String groupID);

	/**
	 * Set service ID
	 *
	 */
	public void setServiceID(String serviceID);

	/**
	 * Set domain ID
	 *
	 */
	public void setDomainID(String domainID);

	/**
	 * Sets the services port
	 *
	 */
	public void setServicesPort(int servicesPort);

	/**
	 * Sets the runtime user login
	 *
	 */
	public void setRunAsUser(String runAsUser);

	/**
	 * Set deployment archives
	 *
	 */
	public void setDeploymentArchives(Collection<DeploymentArchive> deploymentArchives);

	/**
	 * Set instance archive ID
	 *
	 */
	public void setInstanceArchiveID(String instanceArchiveID);

	/**
	 * Sets the pass phrase
	 * @param passphrase
	 */
	public void setPassphrase(String passphrase);

	/**
	 * Sets the key pass phrase
	 * @param keyPassphrase
	 */
	public void setKeyPassphrase(String keyPassphrase);

	/**
	 * Sets the group XML content
	 * @param groupXmlContent
	 */
	public void setGroupXmlContent(String groupXmlContent);

	/**
	 * Sets the gateway certificates
	 * @param gatewayCertificates
	 */
	public void setGatewayCertificates(String[] gatewayCertificates);

	/**
	 * Sets whether this is first gateway in group
	 * @param isFirstGatewayInGroup
	 */
	public void setIsFirstGatewayInGroup(boolean isFirstGatewayInGroup);

	/**
	 * Create group
	 *
	 */
	public void createGroup();

	/**
	 * Create instance
	 *
	 */
	public void createInstance();

	/**
	 * Rename instance
	 *
	 */
	public void renameInstance(String groupName, String newServiceName, boolean wasMaster);

	/**
	 * Rename group
	 *
	 */
	public void renameGroup(String newName);

	/**
	 * Create system services only
	 */
	public void createSystemServiceOnly();

	/**
	 * Delete instance
	 *
	 */
	public void deleteInstance();

	/**
	 * Delete group
	 *
	 */
	public void deleteGroup();

	/**
	 * Get instance directory
	 *
	 */
	public String getInstDir(String portsOffset);

	/**
	 * Set service scheme
	 *
	 */
	public void setServiceScheme(String servicesScheme);

	/**
	 * Get service scheme
	 *
	 */
	public String getServiceScheme();

	/**
	 * Set management port
	 *
	 */
	public void setManagementPort(int managementPort);

	/**
	 * Get management port
	 *
	 */
	public int getManagementPort();

	/**
	 * Change management port
	 *
	 */
	public void changeManagementPort(int serviceMgrPort, boolean updateInstanceConfig);

	/**
	 * Get group pass-phrase
	 *
	 */
	public String getGroupPassphrase(String groupName);

	/**
	 * Update group pass-phrase
	 *
	 */
	public void updateGroupPassphrase(String groupName, String passphrase);

	/**
	 * Update service pass-phrase
	 *
	 */
	public void updateServicePassphrase(String groupName, String passphrase);

	/**
	 * Set service names
	 *
	 */
	public void setServiceNames(List<String> serviceNames);

	/**
	 * Update node manager pass-phrase
	 *
	 */
	public void updateNodeManagerPassphrase(String passphrase);

	/**
	 * Get instance archive ID
	 *
	 */
	public String getInstanceArchiveID();

	/**
	 * Create a CSR for an instance
	 *
	 */
	public String createCSR(String instanceName, List<String> subjectAlternativeNames, String caCertificate, String intermediateCACertificate);

	/**
	 * Sign a CSR from an instance
	 *
	 */
	public String[] signCSR(String csr, String ca_cert, String intCACert);

	/**
	 * Loads the Topology certificate for the specified Group or Domain
	 * @param name for the certificate, e.g. Group name
	 */
	public PersonalInfo loadTopologyCert(String name);
}
