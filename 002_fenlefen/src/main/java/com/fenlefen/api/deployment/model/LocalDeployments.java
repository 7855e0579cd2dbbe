/*
 * Keeps one process-wide record of which deployment archives exist per group and which archives
 * each service has loaded or pending, persisted as deployments.json in the groups directory. The
 * static initializer reads that file once at class load and falls back to a fresh instance and
 * empty maps. The add and remove methods edit the static maps under the write lock of the shared
 * ApiRWLock and persist through save(), which rewrites the whole file, while queries take the read
 * lock. Archive details in deploymentArchives (keyed by group ID, then archive ID) are joined to
 * service entries in serviceDeployments (keyed by service ID) through a Topology that maps
 * services to groups.
 */
package com.fenlefen.api.deployment.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.deployment.model.ServiceDeploymentDetails.Status;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.archive.fed.DeploymentArchive;
import com.fenlefen.common.util.JSONOnDisk;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlType(propOrder = { "productVersion", "deploymentArchives",  "serviceDeployments" })
public class LocalDeployments {

	// The file name is resolved against ApiUtil.getGroupsDir() both when the static block loads it
	// and when save() writes it.
	private static String DEPLOYMENTS_JSON_FILE = "deployments.json";
	
	// The singleton returned by getInstance(); it is also the object that save() serializes.
	@XmlTransient
	private static LocalDeployments instance;
	
	@XmlElement
	private String productVersion;
	
	// Keyed by group ID, then by archive ID; because it is static, every instance shares it.
	@XmlElement
	private static Map<String, Map<String, LocalDeploymentArchiveDetails>> deploymentArchives;
	
	// Keyed by service ID; in addServiceDeployment a Loaded add replaces the whole list and a
	// Pending add appends to it.
	@XmlElement
	private static Map<String, List<ServiceDeploymentDetails>> serviceDeployments; 
	
	// The one lock that guards both static maps for every reader and writer in this class.
	private static final ApiRWLock lock = new ApiRWLock();
	
	// Runs once on first use of the class, so getInstance() never returns null and both maps are
	// non-null before any method runs, whether or not the file supplied them.
	static 
	{
		JSONOnDisk<LocalDeployments> reader = new JSONOnDisk<LocalDeployments>();
		instance = reader.read(ApiUtil.getGroupsDir(), DEPLOYMENTS_JSON_FILE, LocalDeployments.class);
		
		// When the reader returns null, a new instance stamped with a default product version
		// takes its place.
		if(instance == null)
		{
			instance = new LocalDeployments();
			instance.setProductVersion("7.7.0");
		}
		
		if(deploymentArchives == null)
			deploymentArchives = new HashMap<String, Map<String, LocalDeploymentArchiveDetails>>();
		
		if(serviceDeployments == null)
			serviceDeployments = new HashMap<String, List<ServiceDeploymentDetails>>();
	}
	
	// Private, so callers outside this class use getInstance().
	private LocalDeployments()
	{
	}
	
	public static LocalDeployments getInstance()
	{
		return instance;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
	
	/**
	 * @return the serviceDeployments
	 */
	public Map<String, List<ServiceDeploymentDetails>> getServiceDeployments() 
	{
		// Returns a shallow copy: the outer map is new, but the lists inside are the same objects
		// this class edits.
		lock.readLock();
		try
		{
			return new HashMap<>(serviceDeployments);
		}
		finally
		{
			lock.readUnlock();
		}
		
	}

	/**
	 * @param serviceDeployments the serviceDeployments to set
	 */
	public void setServiceDeployments(Map<String, List<ServiceDeploymentDetails>> serviceDeployments) 
	{
		lock.writeLock();
		
		// Replaces the live store with the caller's map itself, without copying and without
		// saving.
		LocalDeployments.serviceDeployments = serviceDeployments;
		
		lock.writeUnlock();
	}
	
	public Map<String, Map<String, LocalDeploymentArchiveDetails>> getDeploymentArchives()
	{
		lock.readLock();
		
		try
		{
			// A shallow copy, as in getServiceDeployments: the inner per-group maps are shared.
			return new HashMap<>(deploymentArchives);
		}
		finally
		{
			lock.readUnlock();
		}
	}
	
	public void setDeploymentArchives(Map<String, Map<String, LocalDeploymentArchiveDetails>> archives)
	{
		lock.writeLock();
		
		LocalDeployments.deploymentArchives = archives;
		
		lock.writeUnlock();
	}

	
	// Records that username deployed archiveID to serviceID, timestamped now. With Loaded, every
	// earlier entry for the service is discarded, so [Pending A, Loaded B] plus Loaded C becomes
	// [Loaded C]. With Pending, the entry is appended, giving [Loaded C, Pending D]. Any other
	// status adds nothing but still saves.
	public void addServiceDeployment(String serviceID, String username, String archiveID, Status status)
	{
		lock.writeLock();
		
		try 
		{
			List<ServiceDeploymentDetails> archives = serviceDeployments.get(serviceID);
			
			// A service's first deployment creates its list.
			if (archives == null) 
			{
				archives = new ArrayList<>();
				serviceDeployments.put(serviceID, archives);
			}
			
			//Only one service deployment loaded at a time, the others are pended.
			if(status == Status.Loaded)
			{
				archives.clear();
				
				archives.add(new ServiceDeploymentDetails(archiveID, username, System.currentTimeMillis(), status));
			}
			else if(status == Status.Pending)
			{
				archives.add(new ServiceDeploymentDetails(archiveID, username, System.currentTimeMillis(), status));
			}
			
			save();
		}
		finally
		{
			lock.writeUnlock();
		}
	}
	
	// Drops every entry for the service; an unknown ID does nothing and skips the save.
	public void removeServiceDeployment(String serviceID)
	{
		if (serviceDeployments.containsKey(serviceID)) 
		{
			lock.writeLock();
			
			try
			{
				serviceDeployments.remove(serviceID);
				
				save();
			}
			finally
			{
				lock.writeUnlock();
			}
		}
	}
	
	// Removes only the entries for archiveId, so [A, B, A] with A leaves [B]. Null arguments
	// return before locking. If every entry matches, the list is emptied but the service key stays
	// in the map.
	public void removeServiceDeployment(String serviceID, String archiveId)
	{
		if(serviceID == null || archiveId == null)
			return;
		
		lock.writeLock();
		
		try
		{
			List<ServiceDeploymentDetails> archives = serviceDeployments.get(serviceID);
			
			if(archives != null)
			{
				List<ServiceDeploymentDetails> toRemove = new ArrayList<>(archives.size());
					
				for (ServiceDeploymentDetails details : archives) 
				{
					if (details.getArchiveID().equals(archiveId)) 
					{
						toRemove.add(details);
					}
				}
				
				if(toRemove.size() == archives.size())
					archives.clear();
				else
					archives.removeAll(toRemove);
					
				save();
			}
		}
		finally
		{
			lock.writeUnlock();
		}
	}
	
	// Snapshots the archive's three property maps with the current time and stores them under the
	// archive's ID in the group's map, replacing any earlier entry with that ID. The details
	// object is built before locking because it touches no shared state.
	public void addDeploymentArchive(DeploymentArchive archive, String groupID)
	{
		LocalDeploymentArchiveDetails localDetails = new LocalDeploymentArchiveDetails(archive.getRootProperties(), archive.getPolicyProperties(), archive.getEnvironmentProperties(), System.currentTimeMillis());
		
		lock.writeLock();
		
		try 
		{
			Map<String, LocalDeploymentArchiveDetails>  groupArchives = deploymentArchives.get(groupID);
			
			if(groupArchives == null)
			{
				groupArchives = new HashMap<>();
				deploymentArchives.put(groupID, groupArchives);
			}
			
			groupArchives.put(archive.getId(), localDetails);
			save();
		} 
		finally 
		{
			lock.writeUnlock();	
		}
	}
	
	// Deletes one archive record from a group and drops the group key once its map is empty. It
	// saves whenever the group existed, even if the archive was absent.
	public void removeDeploymentArchive(String archiveID, String groupID)
	{
		lock.writeLock();
		
		try
		{
			Map<String, LocalDeploymentArchiveDetails> groupArchives = deploymentArchives.get(groupID);
			
			if(groupArchives != null)
			{
				if(groupArchives.containsKey(archiveID))
					groupArchives.remove(archiveID);
				
				if(groupArchives.size()==0)
				{
					deploymentArchives.remove(groupID);
				}
				
				save();
			}
		}
		finally
		{
			lock.writeUnlock();
		}
		
	}
	
	// Returns the ID of the first Loaded entry for the service, or null if it has none.
	public String getDeploymentArchiveIDForService(String serviceID)
	{
		return getDeploymentArchiveForServiceByStatus(serviceID, Status.Loaded);
	}
	
	// For each recorded service that the topology places in a group, joins its entries with that
	// group's archive details. A null status keeps all entries; otherwise only entries with that
	// status are kept. Services without a group are skipped, but a grouped service still gets a
	// list even if it ends up empty. Throws RuntimeException when the group has no archive map or
	// an entry's archive is missing from it.
	public Map<String, List<ServiceDeploymentArchiveDetails>> listServiceDeploymentArchiveDetails(Topology copyTopology, Status status) throws RuntimeException {
		Map<String, List<ServiceDeploymentArchiveDetails>> serviceDeploymentArchiveDetails = new HashMap<>();
		lock.readLock();
		
		try 
		{
			for (String serviceID : serviceDeployments.keySet()) 
			{
				Group group = copyTopology.getGroupForService(serviceID);
				if (group == null)
					continue;
				
				List<ServiceDeploymentArchiveDetails> deploymentArchiveDetailsList = new ArrayList<>();
				serviceDeploymentArchiveDetails.put(serviceID, deploymentArchiveDetailsList);
				
				List<ServiceDeploymentDetails> serviceDeploymentDetails = serviceDeployments.get(serviceID);
				
				if (serviceDeploymentDetails == null)
					throw new RuntimeException("No deployment data found for service id '" + serviceID + "'.");

				for (ServiceDeploymentDetails deploymentDetails : serviceDeploymentDetails) 
				{
					// Looked up per entry, so a group with no archive map throws only when the
					// service has at least one entry.
					Map<String, LocalDeploymentArchiveDetails> detailsMap = deploymentArchives.get(group.getId());
					if (detailsMap == null)
						throw new RuntimeException("No deployment data found for group id '" + group.getId() + "'.");

					LocalDeploymentArchiveDetails details = detailsMap.get(deploymentDetails.getArchiveID());

					if (details == null) 
					{
						throw new RuntimeException("No deployment data found for archive id '"+ deploymentDetails.getArchiveID() + "'.");
					}

					ServiceDeploymentArchiveDetails serviceDeploymentArchiveDetail = new ServiceDeploymentArchiveDetails(details.getRootProperties(),
							details.getPolicyProperties(), details.getEnvironmentProperties(), deploymentDetails.getUser(), deploymentDetails.getTimestamp(), deploymentDetails.getStatus());

					// Filtering comes after the lookups, so a missing archive throws even for an
					// entry the status filter would drop.
					if (status == null)
						deploymentArchiveDetailsList.add(serviceDeploymentArchiveDetail);
					else 
					{
						if (deploymentDetails.getStatus() == status)
						{
							deploymentArchiveDetailsList.add(serviceDeploymentArchiveDetail);
						}
					}
				}
			}
		}
		finally
		{
			lock.readUnlock();
		}
		
		return serviceDeploymentArchiveDetails;
	}

	// True when any service has a Loaded entry for archiveID; Pending entries don't count.
	public boolean isArchiveDeployedToLocalService(String archiveID)
	{
		lock.readLock();
		try
		{
			for(String serviceID : serviceDeployments.keySet())
			{
				List<ServiceDeploymentDetails> detailsList = serviceDeployments.get(serviceID);
				for(ServiceDeploymentDetails details : detailsList)
				{
					if(details.getArchiveID().equals(archiveID) &&
							details.getStatus() == Status.Loaded)
						
						return true;
				}
			}
		}
		finally
		{
			lock.readUnlock();
		}
		
		return false;
	}
	
	// Collects the groups of services that have archiveID Loaded, skipping services the topology
	// places in no group. The set keeps one ID when several services of the same group load the
	// archive.
	public Set<String> getGroupIDsForArchive(String archiveID, Topology topology)
	{
		Set<String> groupIDs = new HashSet<>();
		lock.readLock();
		try 
		{
			for(String serviceID : serviceDeployments.keySet())
			{
				List<ServiceDeploymentDetails> detailsList = serviceDeployments.get(serviceID);
				for(ServiceDeploymentDetails details : detailsList)
				{
					if(details.getArchiveID().equals(archiveID) &&
							details.getStatus() == Status.Loaded)
					{
						Group group = topology.getGroupForService(serviceID);
						if(group != null)
							groupIDs.add(group.getId());
					}
				}
			}
			
		}
		finally
		{
			lock.readUnlock();
		}
		
		return groupIDs;
	}
	
	// Unlike getAllGroupDeploymentArchiveIDs, this takes the IDs from the group's service entries
	// of any status, not from the stored archive records.
	public Collection<String> getGroupDeploymentArchiveIDs(String groupID, Topology topology)
	{
		Collection<String> archiveIDs = new HashSet<>();
		lock.readLock();
		try
		{
			for(String serviceID : serviceDeployments.keySet())
			{
				Group group = topology.getGroupForService(serviceID);
				if(group != null && group.getId().equals(groupID))
				{
					for(ServiceDeploymentDetails details : serviceDeployments.get(serviceID))
					{
						archiveIDs.add(details.getArchiveID());
					}
				}
			}
		}
		finally
		{
			lock.readUnlock();
		}
		
		return archiveIDs;
	}
	
	// Returns a copy of the group's archive IDs, or an empty set for an unknown group; the copy
	// stays valid after the lock is released.
	public Collection<String> getAllGroupDeploymentArchiveIDs(String groupID)
	{
		lock.readLock();
		try
		{	
			Map<String, LocalDeploymentArchiveDetails> groupArchives = deploymentArchives.get(groupID);
			if(groupArchives != null)
				return new HashSet<>(groupArchives.keySet());
		}
		finally
		{
			lock.readUnlock();
		}
		
		return new HashSet<>();
	}
	
	// Drops the entries of services the topology no longer contains and always saves.
	public void removeUnusedServiceDeployments(Topology topology)
	{
		lock.writeLock();
		try
		{
			// Iterates a copy of the keys, because removing from serviceDeployments while
			// iterating its own keySet would throw ConcurrentModificationException.
			Set<String> serviceIDs = new HashSet<>(serviceDeployments.keySet());
			for(String serviceID : serviceIDs)
			{
				if(topology.getService(serviceID) == null)
					serviceDeployments.remove(serviceID);
			}
		
			save();
		}
		finally
		{
			lock.writeUnlock();
		}
	}
	
	// Drops all archive records of a group whether or not services still use them; saves only if
	// the group had records.
	public void removeUnusedGroupArchives(String groupID)
	{
		lock.writeLock();
		try
		{
			if(deploymentArchives.containsKey(groupID))
			{
				deploymentArchives.remove(groupID);
				save();
			}
		}
		finally
		{
			lock.writeUnlock();
		}
	}
	
	// Writes the singleton to disk; every caller in this class holds the write lock at that point.
	private void save()
	{
		JSONOnDisk<LocalDeployments> writer = new JSONOnDisk<LocalDeployments>();
		writer.write(instance, ApiUtil.getGroupsDir(), DEPLOYMENTS_JSON_FILE);
	}

	// Returns the archive ID of the first entry, in list order, with the given status, or null
	// when the service is unknown or nothing matches. Because Pending entries are appended, asking
	// for Pending yields the oldest one still listed.
	public String getDeploymentArchiveForServiceByStatus(String serviceID, Status status)
	{
		lock.readLock();
		
		try
		{
			List<ServiceDeploymentDetails> archives = serviceDeployments.get(serviceID);
			
			if(archives != null)
			{
				for(ServiceDeploymentDetails details : archives)
				{
					if(details.getStatus() == status)
					{
						return details.getArchiveID();
					}
				}
			}
		}
		finally
		{
			lock.readUnlock();
		}
		
		return null;
	}
}
