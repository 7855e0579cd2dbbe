package com.fenlefen.reporting.dao;

import com.fenlefen.common.db.DbConnection;
import com.fenlefen.dwe.Service;

import java.sql.SQLException;

/**
 * Looks up, and registers when absent, a process and its group in the process tables.
 */
public class ProcessDAOUtility {

	private ProcessIDDAO processIdDao = null;
	private ProcessGroupsDAO processGroupsDao = null;

	/**
	 * 
	 * @param dbconn - used for constructing the DAOs
	 */
	public ProcessDAOUtility(DbConnection dbconn) throws SQLException
	{
		// The factory is not kept. Only the two DAOs it produced are stored.
		DAOFactory dofactory = DAOFactory.getDAOFactory(dbconn);
		processIdDao = dofactory.getProcessIdDAO();
		processGroupsDao = dofactory.getProcessGroupsDAO();
	}
	
	
	/**
	 * Retrieves and returns what is required to determine a process from the Processes DB table by, 
	 * given as parameters, topologyServiceID, topologyGroupID and hostname.
	 * 
	 * @param topologyServiceID 
	 * @param topologyGroupID 
	 * @param hostname
	 * @param serviceName
	 * @param groupName
	 * @return an int[] of size 2, containing the databaseProcessId and the databaseGroupId.
	 * @throws SQLException
	 */
	public int[] getProcessId(   
			String  topologyServiceID, 
			String topologyGroupID, 
			String hostname, 
			String serviceName, 
			String groupName) throws SQLException
	{
		// Index 0 holds the process ID and index 1 the group ID.
		int dbIds[] = new int[2];

		// Fetch ProcessId and GroupID from db
		int processId = this.processIdDao.loadProcessId(topologyServiceID, hostname, topologyGroupID);
		// Looked up even when the process already exists, and returned as is, so it may be -1.
		int dbGroupId = this.processGroupsDao.getGroupId(topologyGroupID, groupName);
		// If process is not registered, register it in processes db table
		if (processId == -1) {
			if (dbGroupId == -1) {
				throw new SQLException("Fail to load id of Group from processes_group table");
			} else {
				// Value order for ProcessIDDAO.insert: topology service ID, service name, host
				// name, group ID as decimal text, topology group ID. The insert result is ignored;
				// the reload below checks the outcome.
				String[] values = new String[5];
				values[0]=topologyServiceID;
				values[1]=serviceName;
				values[2]=hostname;
				values[3]=(new Integer(dbGroupId)).toString();
				values[4]=topologyGroupID;
				this.processIdDao.insert(values);
				
				// Reads back the ID the database assigned to the new row.
				processId = this.processIdDao.loadProcessId(topologyServiceID, hostname, topologyGroupID);
				if (processId == -1) {
					throw new SQLException("Fail to load id of Gateway from processes table");
				}
			}
		}
		
		dbIds[0] = processId;
		dbIds[1] = dbGroupId;
		return dbIds;
	}
	
       /**
     * Compares the given service and group names with those of the running
     * Service and, if different and/or if requested by the always flag,
     * writes the running Service's names to the DB.
     * 
     * @param always
     * @param serviceName
     * @param groupName
     * @param dbProcessId
     * @param dbGroupId
     * @return true if any update has been performed, false otherwise
     */
    public boolean updateServiceAndGroupNames(
            boolean always,
            String serviceName,
            String groupName,
            int dbProcessId,
            int dbGroupId)
    {
        boolean updated = false;        
        // Without always, serviceName and groupName must be non-null, or equals throws
        // NullPointerException. The running Service's names are what gets written.
        if(always || !serviceName.equals(Service.getInstance().getName()))
        {
            processIdDao.updateName(dbProcessId, Service.getInstance().getName());           
            updated = true;
        }
        if(always || !groupName.equals(Service.getInstance().getGroupName()))
        {
            processGroupsDao.updateName(dbGroupId, Service.getInstance().getGroupName());
            updated = true;
        }
        
        return updated;
    }
}
