package com.fenlefen.api.topology;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Lock;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class GroupService extends AuditingTopologyService {
  
  private static final String ERR_UNLOCKED = "Group '%s' is already unlocked";
  private static final String ERR_NO_RIGHTS = "The Group '%s' was originally locked by '%s', but user '%s' does not have sufficient privileges to unlock it.";
  private static final String ERR_NO_LOCK = "A lock on Group '%s' by user '%s' does not exist";
  private static final String ERR_RELOCKING = "Group '%s' is already locked by user '%s', and must be unlocked before relocking";
  private static final String ERR_GROUP_LOCKED = "Group '%s' is locked by '%s', and must be unlocked before any operations may be performed on it by user '%s'";
 
  /**
   * Creates a new Group in the Topology.
   * 
   * @param group the new Group, optionally holding Services.
   * @param uriInfo contextual information relating to the request context used to interact with the Admin Node Manager's HTTP interface.
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   * @return A 201 HTTP response containing JSON which represents the {@link ApiResponse} body containing the newly created group element.
   * @throws WebApplicationException if the Group or its Services are not in a valid state
   */
  public Response createGroup(Group group, UriInfo uriInfo, HttpHeaders headers) throws WebApplicationException {
  
    assertThisIsAdminNodeManager();

    assertGroupAndServicesAreValid(group);

    assertGroupNameIsValid(group);

    lockAPIForWriting();
    debugSectionStart("Adding Group '" + group.getName() + "' to Topology {");
    try{
      group = validateAndPersistNewGroup(headers, group);
      auditGroupCreated(headers, group);
    return Response.created(uriInfo.getAbsolutePathBuilder().path(group.getId()).build()).entity(new ApiResponse<Group>(group)).build();
    } finally {
      debugSectionEnd("} completed adding Group '" + group.getName() + "' to Topology");
      unlockAPIForWriting();
    }
  }
  
  /**
   * Retrieves all known Groups within the current topology.
   *
   * @see GroupService#getGroup
   * 
   * @return a response holding a collection of all groups.
   */
  public ApiResponse<Collection<Group>> getGroups() {
    ApiResponse<Collection<Group>> response;
    synchronized(topology) {
      response = new ApiResponse<Collection<Group>>(new ArrayList<Group>(topology.getGroups()));
    }
    return response;
  }
  
  /**
   * Retrieves a copy of the Group with a particular groupID from within the Topology.
   *
   * @param groupID ID of the group to retrieve.
   * @return a response holding a copy of the Group.
   * @throws WebApplicationException if no group exists with that ID.
   */
  public ApiResponse<Group> getGroup(String groupID) throws WebApplicationException {
    Group group = getGroupForID(groupID);
    return new ApiResponse<Group>((Group) group.clone());
  }
  
  /**
   * Looks up the Group ID by name within the current topology.
   *
   * @see GroupService#getGroups
   * 
   * @param groupName name of the group to find an ID of.
   * @return a response holding the group's Id.
   * @throws WebApplicationException if no such group exists by that name.
   */
  public ApiResponse<String> getGroupID(String groupName) {
    ApiResponse<String> response;
    synchronized(topology) {
      Group group = topology.getGroupByName(groupName);
      if (group == null){
        throwGroupDoesNotExistException(groupName);
      }
      response = new ApiResponse<String> (group.getId());
    }
    return response;
  }
  
   /**
    * Updates an existing Group.  The requestor must own the group's lock, if the group is locked.
    * The group's lock and services are kept from the existing group.
    * 
    * @param group an updated Group object which identifies the ID of an existing group object.
    * @param uriInfo contextual information relating to the request context used to interact with the Admin Node Manager's HTTP interface.
    * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
    * @return A 200 HTTP response if the Group object was successfully updated.
    * @throws WebApplicationException if the group is invalid, contains Node Managers, is locked by another user or does not exist.
    */
  public Response updateGroup(Group group, UriInfo uriInfo, HttpHeaders headers) throws WebApplicationException {

    assertThisIsAdminNodeManager();

    assertGroupIsValid(group);

    assertGroupNameIsValid(group);

    assertGroupContainsOnlyGateways(group);
    
    assertRequestorOwnsGroupLock(group.getId(), headers);

    lockAPIForWriting();
    
    debugSectionStart("Updating Group '" + group.getName() + " [" + group.getId() + "] in Topology {");
    try{
      Topology copyTopology = getTopology();
        
      Group existingGroup = copyTopology.getGroup(group.getId());
      if (existingGroup == null) throwGroupDoesNotExistException(group.getId());
      
      // Keep the lock and services of the existing group.
      group.setLock(existingGroup.getLock());
      group.setServices(existingGroup.getServices());
      
      if (!existingGroup.getName().equals(group.getName())) {
        updateLocalAndRemoteDiskGroup(group, copyTopology, headers);
      }
      copyTopology.removeGroup(existingGroup);
      copyTopology.addGroup(group);
      propagateTopologyChange(copyTopology, headers);
      auditGroupUpdated(headers, group);

      return Response.ok(uriInfo.getAbsolutePathBuilder().path(group.getId()).build()).entity(new ApiResponse<Group>(group)).build();

    } catch (Throwable t) {
      throw wrapThrowable(t);
    } finally {
      debugSectionEnd("} completed updating Group '" + group.getName() + " [" + group.getId() + "] in Topology");
      unlockAPIForWriting();
    }
  }
  
  private void assertGroupIsValid(Group group) {
    assertGroupIsValid(group, false);
  }

  private void assertGroupAndServicesAreValid(Group group) {
    assertGroupIsValid(group, true);
  }

  private void assertGroupIsValid(Group group, boolean validateServices) {
    if (!group.valid(validateServices)) {
      throwValidationError("Invalid Group data", Group.class);
    }
  }

  private void assertGroupNameIsValid(Group group) {
    if (!isEntityNameValid(group.getName())) {
      throwValidationError("Invalid chars contained in group name '" + group.getName() + "'", Group.class);
    }
  }

  private void assertGroupContainsOnlyGateways(Group group) {
    if (group.getServicesByType(Topology.ServiceType.nodemanager).size() > 0) {
      throwValidationError("Cannot update a group of Node Managers", Group.class);
    }
  }

  protected void assertRequestorOwnsGroupLock(String groupID, HttpHeaders headers) {
    String currentUser = ApiUtil.getUsername(headers);
    Group group = lookupGroup(groupID);
    Lock lock = group.getLock();
    if (lock != null && !lock.getLocker().equals(currentUser)) {
      throwBadLockReq(ERR_GROUP_LOCKED, group.getId(), lock.getLocker(), currentUser);
    }
  }

  private void throwBadLockReq(String msg, Object...args) {
    String err = String.format(msg, args);
    throwValidationError(err, Group.class, Response.Status.FORBIDDEN);
  }


  /**
   * Deletes a Group from the current topology.  The requestor must own the group's lock, if the group is locked.
   * Every service of the group must be removable.
   *
   * @see GroupService#getGroups
   * 
   * @param groupID identifier of the group to delete.
   * @param deleteDiskGroup if <code>true</code> then also delete the group on disk.
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   * @return A 204 HTTP response with no content.
   * @throws WebApplicationException if no such groupID exists, the group contains Node Managers or one of its services cannot be removed
   */
  public Response deleteGroup(String groupID, boolean deleteDiskGroup, HttpHeaders headers) throws WebApplicationException {
    assertThisIsAdminNodeManager();

    assertRequestorOwnsGroupLock(groupID, headers);

    lockAPIForWriting();
    debugSectionStart("Removing Group [" + groupID + "] from Topology {");
    try{
      Topology copyTopology = getTopology();
      
      Group group = copyTopology.getGroup(groupID);
      if (group == null) {
        throwGroupDoesNotExistException(groupID);
      }

      if (group.getServicesByType(Topology.ServiceType.nodemanager).size() > 0) {
        throwValidationError("Cannot delete the a group containing Node Managers", Group.class);
      }

      for (Service service : group.getServices()) {
        assertServiceRemovable(service, headers);
      }
      copyTopology.removeGroup(group);
      propagateTopologyChange(copyTopology, headers);
      auditGroupDeleted(headers, group);

      // optionally remove the group from disk as well
      if (deleteDiskGroup){
        deleteLocalAndRemoteDiskGroup(group, copyTopology, headers);
      }
      
      return ApiUtil.createNoContentResponse();
      
    } catch (Throwable t) {
      throw wrapThrowable(t);
    } finally {
      debugSectionEnd("} completed removing Group '" + groupID + "' from Topology");
      unlockAPIForWriting();
    }
  }
  
  /**
   * Locks a group for the requesting user until {@link GroupService#unlock} is issued.
   *
   * @see GroupService#unlock
   * 
   * @param groupID the group to lock. 
   * @param uriInfo contextual information relating to the request context used to interact with the Admin Node Manager's HTTP interface.
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   *
   * @return A successful lock request will result in a 200 OK.  Locking a group already locked by the same user also results in a 200 OK.
   * @throws WebApplicationException <ul><li>if no such groupID exists</li><li>403 if the group is locked by another user</li></ul>
   */
  public Response lock(String groupID, UriInfo uriInfo, HttpHeaders headers) throws WebApplicationException {
    Group group = null;
    try{
      lockAPIForWriting();
      group = lookupGroup(groupID);
      debugSectionStart("Locking Group '" + group.getName() + " [" + group.getId() + "] in Topology {");
      
      String thisUser = ApiUtil.getUsername(headers);
      Lock userlock = group.getLock();
      if (userlock != null) {
        if (userlock.getLocker().equals(thisUser)) {
          return ApiUtil.createOKResponse();
        }
        throwBadLockReq(ERR_RELOCKING, group.getId(), userlock.getLocker());
      }
      group.setLock(new Lock(thisUser));
      propagateTopologyChange(topology, headers);
      auditGroupLockCreated(headers, group);
      return ApiUtil.createOKResponse();
    } catch (Throwable t) {
      throw wrapThrowable(t);
    } finally {
      debugSectionEnd("} completed locking Group '" + (group == null ? "<unknown>" : group.getName()) + " [" + groupID + "] in Topology");
      unlockAPIForWriting();
    }
  }
  
  /**
   * Unlocks a group that is locked by the given user.
   *
   * @see GroupService#lock
   * 
   * @param groupID the group to unlock. 
   * @param userID must match the owner of the lock.  <code>Null</code> is allowed too.
   * @param uriInfo contextual information relating to the request context used to interact with the Admin Node Manager's HTTP interface.
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   *
   * @return A successful unlock request will result in a 200 OK.
   * @throws WebApplicationException <ul><li>if no such groupID exists</li><li>403 if the group is not locked or the lock does not match</li></ul>
   */
  public Response unlockGroupForUser(String groupID, String userID, UriInfo uriInfo, HttpHeaders headers) throws WebApplicationException {
    return unlockGroup(headers, groupID, userID);
  }
  
  protected Response unlockGroup(HttpHeaders headers, String groupID, String userID) throws WebApplicationException {
    Group group = null;
    try{
      lockAPIForWriting();
      group = lookupGroup(groupID);
      debugSectionStart("Unlocking Group '" + group.getName() + " [" + group.getId() + "] in Topology {");
      
      String thisUser = ApiUtil.getUsername(headers);
      Lock userlock = group.getLock();

      if (userlock == null) {
        throwBadLockReq(ERR_UNLOCKED, group.getName());
      }
      if (userID != null) { // check the request user/lock ID
        if (!userID.equals(userlock.getLocker())) {
          throwBadLockReq(ERR_NO_LOCK, group.getName(), userID);
        }
        if (!thisUser.equals(userlock.getLocker())) {
          throwBadLockReq(ERR_NO_RIGHTS, group.getName(), userlock.getLocker(), thisUser);
        }
      }
      group.setLock(null);
      propagateTopologyChange(topology, headers);
      auditGroupLockDeleted(headers, group);
      return ApiUtil.createOKResponse();
    } catch (Throwable t) {
      throw wrapThrowable(t);
    } finally {
      debugSectionEnd("} completed unlocking Group '" + (group == null ? "<unknown>" : group.getName()) + " [" + groupID + "] in Topology");
      unlockAPIForWriting();
    }
  }


  /**
   * Unlocks a group regardless of which user holds the lock.
   *
   * @see GroupService#lock
   * 
   * @param groupID the group to unlock. 
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   *
   * @return A successful unlock request will result in a 200 OK.
   * @throws WebApplicationException <ul><li>if no such groupID exists</li><li>403 if the group is not locked</li></ul>
   */
  public Response unlock(String groupID, HttpHeaders headers) throws WebApplicationException {
    return unlockGroup(headers, groupID, null);
  }

  /**
   * For all groups in the topology, remove all locks from the topology for the named user.
   * @param userID the name of the user whose locks are to be removed.
   * @param headers HTTP headers of the request made to the Admin Node Manager's HTTP interface.  This parameter is used internally by the API.
   */

  public void unlockGroupsForUser(String userID, HttpHeaders headers) {
    lockAPIForWriting();
    try {
      for (Group g : topology.getGroups()) {
        g.deleteLockForUser(userID);
      }
      propagateTopologyChange(topology, headers);
    } catch (Throwable t) {
      throw wrapThrowable(t);
    } finally {
      unlockAPIForWriting();
    }
  }

  private Group lookupGroup(String groupID) throws WebApplicationException {
    Group group = topology.getGroup(groupID);
    if (group == null) {
      throwGroupDoesNotExistException(groupID);
    }
    return group;

  }

}
