/*
 * Keeps a record of the deployment bundles uploaded to each group, and of the bundles each service
 * has loaded or has pending. The two maps are static and are reached through one shared instance.
 * The static block loads deployments.json from the groups directory, falls back to a new instance
 * and turns any map that is still null into an empty one. Each add and remove method changes the
 * maps and then calls save, which rewrites the whole file from the shared instance. Query methods
 * read the maps and map services to groups through a Topology passed in by the caller; all add,
 * remove and query methods are synchronized on the single instance.
 */
package com.fenlefen.api.deployment.model;

import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.JSONOnDisk;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties (ignoreUnknown=true)
@XmlRootElement
@XmlType(propOrder = { "productVersion", "deploymentBundles", "serviceDeployments"})
public class LocalDeployments {
    
    // Name of the file under ApiUtil.getGroupsDir() that both the static load and save use.
    private static String DEPLOYMENTS_JSON_FILE="deployments.json";
    
    // The one object returned by getInstance and written out by save.
    @XmlTransient
    private static LocalDeployments instance;
    @XmlElement
    private String productVersion;
    // Static, so every reference to the class shares it; entries stay until removeDeploymentBundle
    // or removeUnusedGroupBundles drops them.
    @XmlElement
    private static Map<String, Map<String, LocalDeploymentBundleDetails>> deploymentBundles;
    // Maps a service id to its deployment entries in insertion order; addServiceDeployment makes a
    // Loaded entry replace the list, while Pending entries are appended.
    @XmlElement
    private static Map<String, List<ServiceDeploymentDetails>> serviceDeployments;
    
    static{
	    
	    // Load any previous deployment model data from JSON
	    JSONOnDisk<LocalDeployments> reader = new JSONOnDisk<>();
	    instance = reader.read(ApiUtil.getGroupsDir(), LocalDeployments.DEPLOYMENTS_JSON_FILE, LocalDeployments.class);
	    
	    // A null result from the reader leads to a fresh instance.
	    if(instance == null){
	        
	        instance = new LocalDeployments();
	        // A fresh instance gets this fixed version string; a loaded one keeps the version the
	        // file held.
	        instance.setProductVersion("7.1.1");
	        
	    }
	    
	    // The maps are static, so they are checked apart from instance: whichever of them loading
	    // left null becomes empty, and the methods below can call get and put without null checks.
	    if(deploymentBundles == null){
	        
	        deploymentBundles = new HashMap<String, Map<String, LocalDeploymentBundleDetails>>();
	        
	    }
	    
	    if(serviceDeployments == null){
	        
	        serviceDeployments = new HashMap<String, List<ServiceDeploymentDetails>>();
	        
	    }

	}

	// Private, so other classes obtain the object through getInstance.
	private LocalDeployments(){}
	
	public static LocalDeployments getInstance(){
		
		return instance;
		
	}
	
	public String getProductVersion() {
		return productVersion;
	}
	
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
	
	public synchronized Map<String, List<ServiceDeploymentDetails>> getServiceDeployments(){
		// The outer map is a copy, so adding or removing keys on it leaves the stored map
		// unchanged; the lists inside are the stored lists themselves.
		return new HashMap<String, List<ServiceDeploymentDetails>>(serviceDeployments);
	}

	public void setServiceDeployments(Map<String, List<ServiceDeploymentDetails>> m){
		serviceDeployments = m;
	}

	/**
	 * Returns the set of deploymentBundles, keyed by groupId, with values being map of bundleId to LocalDeploymentBundleDetails
	 */
	public synchronized Map<String, Map<String, LocalDeploymentBundleDetails>> getDeploymentBundles(){
		
		return new HashMap<String, Map<String, LocalDeploymentBundleDetails>>(deploymentBundles);
	
	}
	
	public void setDeploymentBundles(Map<String, Map<String, LocalDeploymentBundleDetails>> m){
		deploymentBundles = m;
	}
	
	// Creates the service's list on first use, records the entry with the current time, and saves.
	public synchronized void addServiceDeployment(String serviceID, String username, String bundleID, ServiceDeploymentDetails.Status status){
		
		List<ServiceDeploymentDetails> bundles = serviceDeployments.get(serviceID);
		
		if(bundles == null){
			
            bundles = new ArrayList<ServiceDeploymentDetails>();
            serviceDeployments.put(serviceID, bundles);
            
		}
		
		// Example: with [Pending b1, Pending b2], adding Loaded b3 leaves [Loaded b3], while
		// adding Pending b4 gives [Pending b1, Pending b2, Pending b4]. Any other status adds
		// nothing, yet the list created above stays and the file is still saved.
		if (status == ServiceDeploymentDetails.Status.Loaded){

			bundles.clear();
			bundles.add( new ServiceDeploymentDetails(bundleID, username, System.currentTimeMillis(), status) );
			
		}else if (status == ServiceDeploymentDetails.Status.Pending){
		    	
			bundles.add( new ServiceDeploymentDetails(bundleID, username, System.currentTimeMillis(), status) );
			
		}
		
		save();
		
	}
	
	public synchronized void removeServiceDeployment(String serviceID){
		
		// The file is saved only when an entry for the service existed.
		if(serviceDeployments.remove(serviceID) != null){
			
			serviceDeployments.remove(serviceID);
			save();
			
		}
		
	}
	
	// Drops every entry of the service with the given bundle id, whatever its status; the list
	// stays under the service id even when it becomes empty, and the file is saved whenever the
	// service had a list.
	public synchronized void removeServiceDeployment(String serviceID, String bundleId){
		
		List<ServiceDeploymentDetails> bundles = serviceDeployments.get(serviceID);
		if (bundles != null){
		
			bundles.removeIf(details -> details.getBundleID().equals(bundleId));
			
			save();

		}
		
	}
	
	public synchronized void addDeploymentBundle(DeploymentBundle bundle, String groupID){
	    
	    // Only the bundle's properties and the upload time are kept; adding a bundle id already in
	    // the group replaces its earlier details and timestamp.
	    LocalDeploymentBundleDetails localDetails = new LocalDeploymentBundleDetails(bundle.getProperties(), System.currentTimeMillis());
	    
	    // Grab the bundles for this group and add the new one
	    Map<String, LocalDeploymentBundleDetails> groupBundles = LocalDeployments.deploymentBundles.get(groupID);
	    
	    if(groupBundles == null){
	        
	        groupBundles = new HashMap<String, LocalDeploymentBundleDetails>();
	        LocalDeployments.deploymentBundles.put(groupID, groupBundles);
	        
	    }
	    
        groupBundles.put(bundle.getId(), localDetails);
        
        save();
	    
	}
	
	public synchronized void removeDeploymentBundle(String bundleID, String groupID){
	    
        // Grab the bundles for this group and remove the specified one
        Map<String, LocalDeploymentBundleDetails> groupBundles = LocalDeployments.deploymentBundles.get(groupID);
        
        if (groupBundles != null){
            
            if(groupBundles.get(bundleID) != null){
                
                groupBundles.remove(bundleID);
                
            }
            
            // Removing a group's last bundle also drops the group key, so
            // getAllGroupDeploymentBundleIDs then returns an empty set, and
            // listServiceDeploymentBundleDetails throws for services of that group that still have
            // entries.
            if(groupBundles.size() == 0){
                
                deploymentBundles.remove(groupID);
                
            }

            save();
            
        }

	    
	}
	
	public synchronized String getDeploymentBundleIDForService(String serviceID){
		
		// A Loaded add clears the list, so entries added through addServiceDeployment hold at most
		// one Loaded entry; this returns its bundle id, or null.
		return getDeploymentBundleForServiceByStatus(serviceID, ServiceDeploymentDetails.Status.Loaded);
		
	}
	
	// Joins each service's entries with its group's uploaded bundle properties, keyed by service
	// id, keeping only entries whose status matches, or every entry when status is null.
	public synchronized Map<String, List<ServiceDeploymentBundleDetails>> listServiceDeploymentBundleDetails(Topology copyTopology, ServiceDeploymentDetails.Status status)
    		throws RuntimeException
    {
    
			Map<String, List<ServiceDeploymentBundleDetails>> serviceDeploymentBundleDetails
			    = new HashMap<String, List<ServiceDeploymentBundleDetails>> ();
			
			for (String serviceID : LocalDeployments.serviceDeployments.keySet()){
				
	            Group group = copyTopology.getGroupForService(serviceID);
	            
	            // Services the topology cannot place in a group are logged and left out of the
	            // result instead of failing the call.
	            if (group == null){
	                
	                Trace.error("No group found for serviceID '" + serviceID + "', deployments.json contains entry in serviceDeployments for invalid instance");
	                continue;
	                
	            }
				
				List<ServiceDeploymentBundleDetails> deploymentBundleDetailsList
					= new ArrayList<ServiceDeploymentBundleDetails>();
				
				// The list is put in before filtering, so a service with no entry matching status
				// still appears with an empty list.
				serviceDeploymentBundleDetails.put (serviceID, deploymentBundleDetailsList);
				List<ServiceDeploymentDetails> serviceDeploymentDetails
				   = LocalDeployments.serviceDeployments.get(serviceID);
				
				
				// Since the loop walks the map's own keys, this is reached only when a key maps to
				// a null list.
				if (serviceDeploymentDetails == null){
					
					throw new RuntimeException ("No deployment data found for service id '" + serviceID + "'.");
					
				}
				
				for (ServiceDeploymentDetails deploymentDetails : serviceDeploymentDetails){
				    
	                Map<String, LocalDeploymentBundleDetails> detailsMap = LocalDeployments.deploymentBundles.get(group.getId());
	                
	                // Any missing group map or bundle entry throws, and the map built so far is
	                // discarded.
	                if(detailsMap == null){
	                    
                        throw new RuntimeException ("No deployment data found for group id '" + group.getId() + "'.");
	                    
	                }
	                
	                LocalDeploymentBundleDetails details = detailsMap.get(deploymentDetails.getBundleID());
					
					if (details == null){
						
						throw new RuntimeException ("No deployment data found for bundle id '" + deploymentDetails.getBundleID() + "'.");
						
					}
					
					ServiceDeploymentBundleDetails serviceDeploymentBundleDetail =
						new ServiceDeploymentBundleDetails (details.getProperties(), deploymentDetails.getUser(), 
								deploymentDetails.getTimestamp(), deploymentDetails.getStatus());
					
					// Example: asking for Pending on [Loaded b1, Pending b2] yields only the
					// details of b2.
					if (status == null){
						
						deploymentBundleDetailsList.add(serviceDeploymentBundleDetail);
						
					} else if (deploymentDetails.getStatus() == status){
					    
						deploymentBundleDetailsList.add(serviceDeploymentBundleDetail);
						
					}
					
				}
				
				
			}
			
			return serviceDeploymentBundleDetails;
			
	}
	
	// Only Loaded entries count; a bundle that is only Pending on every service gives false.
	public synchronized boolean isBundleDeployedToLocalService(String bundleID){
		
		for (String serviceID : serviceDeployments.keySet()){
			
			List<ServiceDeploymentDetails> detailsList = serviceDeployments.get(serviceID);
						
			for (ServiceDeploymentDetails details : detailsList){
				
				if(details.getBundleID().equals(bundleID) && details.getStatus() == ServiceDeploymentDetails.Status.Loaded){
					
					return true;
					
				}
				
			}
			
		}
		
		return false;
		
	}
	
	public synchronized Set<String> getGroupIDsForBundle(String bundleID, Topology topology){
		
		Set<String> groupIDs = new HashSet<String>();
		
		for (String serviceID : serviceDeployments.keySet()){
			
			List<ServiceDeploymentDetails> detailsList = serviceDeployments.get(serviceID);
						
			for (ServiceDeploymentDetails details : detailsList){
				
				if(details.getBundleID().equals(bundleID) && details.getStatus() == ServiceDeploymentDetails.Status.Loaded){
					
					// Services not found in the topology are skipped; the set keeps one id per
					// group even when several of its services load the bundle.
					Group group = topology.getGroupForService(serviceID);
					
					if(group != null){
					    
					    groupIDs.add(group.getId());
					    
					}

				}
				
			}
			
		}
		
		return groupIDs;
		
	}
	
	// Returns a set of all bundle IDs that have been deployed to this mGroup
	public synchronized Collection<String> getGroupDeploymentBundleIDs(String groupID, Topology topology){
		
		// Unlike getGroupIDsForBundle, entries of every status count here, and the HashSet keeps
		// each bundle id once.
		Collection<String> bundleIDs = new HashSet<String>();
		
		for (String serviceID : serviceDeployments.keySet()){
			
		    Group group = topology.getGroupForService(serviceID);
		    
		    if(group != null && group.getId().equals(groupID)){
			
				for (ServiceDeploymentDetails details : serviceDeployments.get(serviceID)){
														
					bundleIDs.add(details.getBundleID());
					
				}
				
		    }
			
		}
		
		return bundleIDs;
		
	}	
	
	// Returns a set of all bundle IDs that have been uploaded even if they have not been deployed to this mGroup
	public synchronized Collection<String> getAllGroupDeploymentBundleIDs(String groupID){
        
        Map<String, LocalDeploymentBundleDetails> groupBundles = LocalDeployments.deploymentBundles.get(groupID);
        
        if(groupBundles != null){
            
            // A copy, so callers can change it without touching the stored group map.
            return new HashSet<String>(groupBundles.keySet());
            
        }
		
		return new HashSet<String>();
	
	}
	
	public synchronized void removeUnusedServiceDeployments(Topology topology){
	
	    // Ids are gathered first and removed in a second loop, because removing from the HashMap
	    // while iterating its keySet would throw ConcurrentModificationException.
	    List<String> toRemove = new ArrayList<String>();
	    
	    for (String serviceID : serviceDeployments.keySet()){
            
            if(topology.getService(serviceID) == null){
                
                toRemove.add(serviceID);
                
            }
            
        }
	    
	    for(String serviceID : toRemove){
	        
	        serviceDeployments.remove(serviceID);
	        
	    }

	    // Saves even when nothing was removed.
	    save();
	    
	}
	
	public synchronized void removeUnusedGroupBundles(String groupID){
	    
        Map<String, LocalDeploymentBundleDetails> groupBundles = LocalDeployments.deploymentBundles.get(groupID);
        
        if(groupBundles != null){
            
            // Drops every uploaded bundle of the group, whether or not services still list them;
            // the file is saved even when the group was absent.
            LocalDeployments.deploymentBundles.remove(groupID);
            
        }
        
        save();
	    
	}
	
	// Saves all the data in LocalDeployments to disk
	private void save(){
	    
        // Writes the shared instance as the whole file; save is called only from synchronized
        // methods, so writes from this class never overlap.
        JSONOnDisk<LocalDeployments> writer = new JSONOnDisk<LocalDeployments>();
        writer.write(instance, ApiUtil.getGroupsDir(), DEPLOYMENTS_JSON_FILE);
	    
	}
	
	// Convenience method to get a Deployment Bundle ID for a service based on status
	public synchronized String getDeploymentBundleForServiceByStatus(String serviceID, ServiceDeploymentDetails.Status status){
		
		// Returns the bundle id of the first entry with that status in list order, so for Pending
		// this is the earliest pending entry added since the last Loaded one; the result is null
		// when the service is unknown or nothing matches.
		List<ServiceDeploymentDetails> bundles = serviceDeployments.get(serviceID);
		
		if(bundles != null){

			for (ServiceDeploymentDetails details : bundles){
			    
			    if(details.getStatus() == status){
			    
			        return details.getBundleID();
			        
			    }
				
			}
		
		}
		
		return null;
		
	}
    
}
