/*
 * Looks up and renames the database rows for a running service and its group. It uses a process ID
 * DAO and a process groups DAO taken from a factory built on the given connection. getProcessId
 * resolves the group first because the process lookup needs the group's database id.
 * updateServiceAndGroupNames compares caller-supplied names with the current ServiceInfo from the
 * core service registry.
 */
package com.fenlefen.reporting.dao;

import com.fenlefen.common.apiserver.service.CoreServiceRegistry;
import com.fenlefen.common.db.DbConnection;
import com.fenlefen.runtime.interfaces.ServiceHelper;
import com.fenlefen.runtime.interfaces.ServiceInfo;

import java.sql.SQLException;

public class ProcessDAOUtility {
	
	private ProcessIDDAO processIdDao = null;
	private ProcessGroupsDAO processGroupsDao = null;
	
	public ProcessDAOUtility(DbConnection dbconn) throws SQLException {
        final DAOFactory dofactory =  DAOFactory.getDAOFactory(dbconn);

        this.processIdDao = dofactory.getProcessIdDAO();
        this.processGroupsDao = dofactory.getProcessGroupsDAO();
	}
	
	public int[] getProcessId(String topologyServiceID,String topologyGroupID,String hostname,String serviceName,String groupName) throws SQLException {
		// The group id must come first since it is the last argument of the process lookup.
		int dbGroupId = this.processGroupsDao.getGroupId(topologyGroupID, groupName);
        int processId = this.processIdDao.getProcessId(topologyServiceID, serviceName, hostname, topologyGroupID, dbGroupId);

        // Index 0 holds the process id, index 1 the group id.
        return new int[] {processId,dbGroupId};
	}
	
	public boolean updateServiceAndGroupNames(boolean always, String serviceName, String groupName, int dbProcessId, int dbGroupId) {
		boolean updated = false;
		
        final ServiceHelper serviceHelper = (ServiceHelper) CoreServiceRegistry.getInstance().getService(ServiceHelper.class);
		final ServiceInfo serviceInfo = serviceHelper.getServiceInfo();		
        // With always true both rows are renamed without comparing, and a null serviceName is
        // never dereferenced. Otherwise stored "svcA" against current "svcB" renames the process
        // row and makes the result true.
        if (always || ( ! serviceName.equals(serviceInfo.getName()))){
            this.processIdDao.updateName(dbProcessId, serviceInfo.getName());
            updated = true;
        }
        //Check if the group name has changed
        if (always || ( ! groupName.equals(serviceInfo.getGroupName()))){
            this.processGroupsDao.updateName(dbGroupId, serviceInfo.getGroupName());
            updated = true;
        }
        return updated;
	}
}
