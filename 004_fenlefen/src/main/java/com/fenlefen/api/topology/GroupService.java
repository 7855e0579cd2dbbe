/*
 * Manages groups of services in the topology on the admin node manager: creating, reading,
 * updating and deleting them, plus per-user locks that guard updates and deletes. Most writes take
 * lockAPIForWriting, bracket their work with debugSectionStart and debugSectionEnd, and release
 * the API lock in a finally block. Update and delete change the Topology returned by getTopology()
 * and pass it to propagateTopologyChange. Lock and unlock change the Group held in the topology
 * field and propagate that field. getGroups and getGroupID read under synchronized (topology).
 */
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


	/**
	 * Formats for throwBadLockReq; each %s is filled in argument order, so callers pass one value
	 * per placeholder, e.g. ERR_RELOCKING takes the group id, then the locker.
	 */
	private static final String ERR_UNLOCKED = "Group '%s' is already unlocked";
	private static final String ERR_NO_RIGHTS = "The Group '%s' was originally locked by '%s', but user '%s' does not have sufficient privileges to unlock it.";
	private static final String ERR_NO_LOCK = "A lock on Group '%s' by user '%s' does not exist";
	private static final String ERR_RELOCKING = "Group '%s' is already locked by user '%s', and must be unlocked before relocking";
	private static final String ERR_GROUP_LOCKED = 
			"Group '%s' is locked by '%s', and must be unlocked before any operations may be performed on it by user '%s'";
	

	/**
	 * Validation, including each service, runs before the API lock is taken, so a rejected request
	 * never holds it; the finally releases the lock only once it has been taken.
	 */
	public Response createGroup(Group g, UriInfo uriInfo, HttpHeaders headers) 
			throws WebApplicationException 
	{


		assertThisIsAdminNodeManager();
		assertGroupAndServicesAreValid(g);
		assertGroupNameIsValid(g);

		lockAPIForWriting();

		debugSectionStart("Adding Group '"+g.getName()+"' to Topology {");
		try {
			// g is replaced by the persisted group, whose id is appended to the request path to
			// form the Location of the 201 response.
			g = validateAndPersistNewGroup(headers, g);
			auditGroupCreated(headers, g);
			
			return Response.created(uriInfo.getAbsolutePathBuilder()
					.path(g.getId()).build())
					.entity(new ApiResponse<>(g))
					.build();	
		}
		finally {
			debugSectionEnd("} completed adding Group '"+g.getName()+"' to Topology");
			unlockAPIForWriting();			
		}

	}

	/**
	 * The new ArrayList is built under the topology lock, so later changes to the topology's
	 * collection do not show in it; the Group objects in it are the stored ones.
	 */
	public ApiResponse<Collection<Group>> getGroups() {

		//Return a copy as might change
		synchronized (topology) {
			return new ApiResponse<Collection<Group>>(new ArrayList<Group>(this.topology.getGroups()));
		}
	}

	public ApiResponse<Group> getGroup(String groupID) 
			throws WebApplicationException 
	{

		Group group = getGroupForID(groupID);
		// A clone is returned rather than the stored Group.
		return new ApiResponse<Group>((Group) group.clone());		
	}
	
	/**
	 * Looks the group up by name, not ID, and answers with its ID.
	 */
	public ApiResponse<String> getGroupID(String groupName) {
		synchronized (topology) {
			Group group = this.topology.getGroupByName(groupName);
			if (group == null) {
				throwGroupDoesNotExistException(groupName);
			}

			return new ApiResponse<String>(group.getId());
		}
	}


	/**
	 * Only groups without node managers may be updated, and only by the lock holder or when no
	 * lock is held. Lock and services are taken from the stored group, so the request can change
	 * only other fields, such as the name.
	 */
	public Response updateGroup(Group g, UriInfo uriInfo, HttpHeaders headers) 
			throws WebApplicationException 
	{				

		assertThisIsAdminNodeManager();
		assertGroupIsValid(g);
		assertGroupNameIsValid(g);
		assertGroupContainsOnlyGateways(g);
		// Checked before lockAPIForWriting, against the group found by lookupGroup.
		assertRequestorOwnsGroupLock(g.getId(), headers);
		lockAPIForWriting();

		debugSectionStart("Updating Group '"+g.getName()+" ["+g.getId()+"] in Topology {");
		try {			

			Topology copyTopology = getTopology();
			Group oldGroup = copyTopology.getGroup(g.getId());

			if (oldGroup == null) throwGroupDoesNotExistException(g.getId());

			//Keep the existing lock and services of the group
			g.setLock(oldGroup.getLock());
			g.setServices(oldGroup.getServices());

			// updateLocalAndRemoteDiskGroup runs only on a name change, before the old group is
			// removed and the topology propagated.
			if (!oldGroup.getName().equals(g.getName())) {
				updateLocalAndRemoteDiskGroup(g, copyTopology, headers);
			}
			
			// Removing and re-adding puts the whole new Group object in place under the same id.
			copyTopology.removeGroup(oldGroup);
			copyTopology.addGroup(g);			
			
			propagateTopologyChange(copyTopology, headers);
			auditGroupUpdated(headers, g);

			return Response.ok(uriInfo.getAbsolutePathBuilder().
					path(g.getId()).build())
					.entity(new ApiResponse<>(g))
					.build();
		}
		catch (Throwable t) {
			// Any failure inside the try, including validation errors, passes through
			// wrapThrowable.
			throw wrapThrowable(t);
		}
		finally {
			debugSectionEnd("} completed updating Group '"+g.getName()+" ["+g.getId()+"] in Topology");

			unlockAPIForWriting();
		}
	}	



	private void assertGroupIsValid(Group g) {
		assertGroupIsValid(g, false);
	}

	private void assertGroupAndServicesAreValid(Group g) {
		assertGroupIsValid(g, true);
	}

	private void assertGroupIsValid(Group g, boolean validateServices) {
		if (!g.valid(validateServices))
			throwValidationError("Invalid Group data", Group.class);
	}

	private void assertGroupNameIsValid(Group g) {
		if (!isEntityNameValid(g.getName())) {
			throwValidationError("Invalid chars contained in group name '"+g.getName()+"'", Group.class);
		}
	}

	private void assertGroupContainsOnlyGateways(Group g) {
		if (g.getServicesByType(Topology.ServiceType.nodemanager).size() > 0)
			throwValidationError("Cannot update a group of Node Managers", Group.class);
	}	

	/**
	 * Passes when the group is unlocked or locked by the caller; e.g. a lock held by user A and a
	 * request from user B gives FORBIDDEN with ERR_GROUP_LOCKED.
	 */
	protected void assertRequestorOwnsGroupLock(String id, HttpHeaders headers) {

		String user = ApiUtil.getUsername(headers);
		Group group = lookupGroup(id);
		

		Lock lock = group.getLock();
		if (lock != null && !lock.getLocker().equals(user)) {
			throwBadLockReq(ERR_GROUP_LOCKED, group.getId(), lock.getLocker(), user);
		}

		
	}

	/**
	 * Throw a FORBIDDEN validation error with the formatted message.
	 */
	private void throwBadLockReq(String msg, Object... args) {		
		// String.format ignores extra arguments and throws MissingFormatArgumentException when
		// there are too few.
		String err = String.format(msg, args);
		throwValidationError(err, Group.class, Response.Status.FORBIDDEN);
	}

	/**
	 * Removes the group from the topology.  If forceDiskDelete is true then the
	 * group is also deleted from disk, locally and remotely, after the topology
	 * change has been propagated.
	 */
	public Response deleteGroup(String groupID, boolean forceDiskDelete, HttpHeaders headers) 
			throws WebApplicationException 
	{
		assertThisIsAdminNodeManager();
		assertRequestorOwnsGroupLock(groupID, headers);
		lockAPIForWriting();

		debugSectionStart("Removing Group ["+groupID+"] from Topology {");
		try {	
			Topology copyTopology = getTopology();

			Group g = copyTopology.getGroup(groupID);
			if (g == null)
				throwGroupDoesNotExistException(groupID);
			// Groups containing node managers cannot be deleted, the same rule as for updates.
			if (g.getServicesByType(Topology.ServiceType.nodemanager).size() > 0)
				throwValidationError("Cannot delete the a group containing Node Managers", Group.class);
			
			//Every Service of the Group must be removable
			for (Service s : g.getServices()) {
				// Every service is checked before removeGroup, so a single refusal leaves the
				// topology unchanged.
				assertServiceRemovable(s, headers);
				
			}
			
			
			copyTopology.removeGroup(g);			
			
			propagateTopologyChange(copyTopology, headers);		
			auditGroupDeleted(headers, g);
			
			if (forceDiskDelete) {
				// Disk deletion comes after propagation and auditing, so if propagation fails the
				// disk copy stays.
				deleteLocalAndRemoteDiskGroup(g, copyTopology, headers);
			}

			return ApiUtil.createNoContentResponse();			
		}
		catch (Throwable t) {
			throw wrapThrowable(t);
		}
		finally {
			debugSectionEnd("} completed removing Group '"+groupID+"' from Topology");

			unlockAPIForWriting();
		}
		

	}

	/**
	 * Lock.  Returns success if no lock is in place already or if the
	 * same user already holds the lock.  If another user holds the lock
	 * then a FORBIDDEN is returned (ie cannot silently overwrite locks).
	 */
	public Response lock(String groupID, UriInfo uriInfo,  HttpHeaders headers) 
			throws WebApplicationException 
	{
		// Stays null until lookup succeeds, so the finally can log <unknown> when the group does
		// not exist.
		Group group = null;
		try {
			// first do our locks
			lockAPIForWriting();
			
			group = lookupGroup(groupID);
			
			debugSectionStart("Locking Group '"+group.getName()+" ["+group.getId()+"] in Topology {");
			String thisUser = ApiUtil.getUsername(headers);
			Lock userlock = group.getLock();
			if (userlock != null) {
				// Relocking by the current holder returns OK without propagating or auditing.
				if (userlock.getLocker().equals(thisUser)) {
					// no change
					return ApiUtil.createOKResponse();
				}
				throwBadLockReq(ERR_RELOCKING,group.getId(),userlock.getLocker());
			} 

			// OK, it's unlocked and we can lock.		
			group.setLock(new Lock(thisUser));		
			// The lock is set on the Group in the live topology, which is then propagated.
			propagateTopologyChange(topology, headers);
			auditGroupLockCreated(headers, group);
			return ApiUtil.createOKResponse();
		} catch (Throwable t) {
			throw wrapThrowable(t);
		}
		finally {
			debugSectionEnd("} completed locking Group '"+(group == null ? "<unknown>" : group.getName())+" ["+groupID+"] in Topology");
			unlockAPIForWriting();
		}
	}

	public Response unlockGroupForUser(String groupID, String userID, UriInfo uriInfo, HttpHeaders headers)
			throws WebApplicationException 
	{
		return unlockGroup(headers, groupID, userID);
	}

	/**
	 * The ownership checks apply only when userID is given; unlock() passes null, so in that case
	 * any existing lock is cleared.
	 */
	protected Response unlockGroup(HttpHeaders headers, String groupID, String userID)
			throws WebApplicationException 
	{

		Group group = null;
		try {
			lockAPIForWriting();

			group = lookupGroup(groupID);
			
			debugSectionStart("Unlocking Group '"+group.getName()+" ["+group.getId()+"] in Topology {");

			String thisUser = ApiUtil.getUsername(headers);
			Lock userlock = group.getLock();
			if (userlock == null) {
				throwBadLockReq(ERR_UNLOCKED, group.getName());
			} 

			// This is an unlock for a named user
			if (userID != null) {
				// The named user must hold the lock
				if (!userID.equals(userlock.getLocker())) {
					// Together these checks require userID, the locker and the caller to be the
					// same; e.g. locker A, userID A and caller B gives ERR_NO_RIGHTS.
					throwBadLockReq(ERR_NO_LOCK, group.getName(), userID);
				}
				// Only the lock owner may release it
				if (!thisUser.equals(userlock.getLocker())) {
					throwBadLockReq(ERR_NO_RIGHTS, group.getName(), userlock.getLocker(), thisUser);
				}
			}

			// OK, it's locked and we can unlock.
			
			group.setLock(null);
			propagateTopologyChange(topology, headers);
			
			auditGroupLockDeleted(headers, group);

			return ApiUtil.createOKResponse();

		} catch (Throwable t) {
			throw wrapThrowable(t);
		}
		finally {
			debugSectionEnd("} completed unlocking Group '"+(group == null ? "<unknown>" : group.getName())+" ["+groupID+"] in Topology");

			unlockAPIForWriting();
		}
	}

	public Response unlock(String groupID, HttpHeaders headers) throws WebApplicationException {
		return unlockGroup(headers, groupID, null);
	}

	/**
	 * Removes every lock held by userID across all groups and then propagates once; unlike the
	 * other writes, it has no debug section and no audit.
	 */
	public void unlockGroupsForUser(String userID, HttpHeaders headers) {
		lockAPIForWriting();
		try {
			 for (Group s : topology.getGroups()) {
				 s.deleteLockForUser(userID);
			 }		 
			 propagateTopologyChange(topology, headers);
	 	}
		catch (Throwable t) {
			throw wrapThrowable(t);
		}
		finally {
			unlockAPIForWriting();
		}
	}

	/**
	 * Shared by the lock paths; a missing id goes to throwGroupDoesNotExistException instead of
	 * being returned as null.
	 */
	private Group lookupGroup(final String groupID) throws WebApplicationException {
		Group result = topology.getGroup(groupID);
		if (result == null) {
			throwGroupDoesNotExistException(groupID);
		}

		return result;
	}

}
