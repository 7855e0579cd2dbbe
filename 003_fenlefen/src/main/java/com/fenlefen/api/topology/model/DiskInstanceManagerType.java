/*
 * Declares the operations on one managed instance and its group. Callers configure it through
 * setters (scheme, ports, run-as user, bundles, names, IDs, credentials, group XML), then call an
 * action: create, rename or delete an instance or group, create only the system service, or change
 * the management port, URL scheme or passphrases. Only signatures are declared, so what each call
 * does, and any required order between setters and actions, is left to implementing classes.
 */
package com.fenlefen.api.topology.model;

import com.fenlefen.api.deployment.model.DeploymentBundle;

import java.util.Collection;
import java.util.List;

public interface DiskInstanceManagerType {

	void setServiceScheme(String scheme);

	void setManagementPort(int managementPort);
	
	public void setRunAsUser(String runAsUser);

	public void setDeploymentBundles(Collection<DeploymentBundle> bundles);
	
	public void setInstanceBundleID(String id);
	
	public String getInstanceBundleID();

	public void createInstance();

	public void renameInstance(String oldInstanceName, String newInstanceName, boolean doPolicyMigration);

	public void renameGroup(String newName);

	public void createSystemServiceOnly();

	public void deleteInstance();

	public void deleteGroup();

	public String getServiceScheme();

	public int getManagementPort();

	/**
	 * Unlike setManagementPort, the change methods take a restartServices flag, so the caller
	 * decides whether running services are restarted.
	 */
	public void changeManagementPort(int newManagementPort, boolean restartServices);

	public void changeServiceScheme(String newURLScheme, boolean keystoreCreated, boolean restartServices);

	public void updateGroupPassphrase(String passphrase, String newPassphrase);

	public void updateServicePassphrase(String passphrase, String newPassphrase);

	public void setGroupName(String groupName);

	public void setServiceName(String serviceName);

	public void setGroupID(String groupID);

	public void setServiceID(String managedInstanceID);

	public void setDomainID(String domainID);

	public void setServiceNames(List<String> instanceNames);

	public void setServicesPort(int port);

	public void setUsername(String username);

	public void setPassphrase(String passphrase);

	public void setGroupXmlContent(String groupXmlContent);

	public void updateNodeManagerPassphrase(String newPassphrase);
}
