package com.fenlefen.api.topology;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.topology.model.Group;
import com.fenlefen.api.topology.model.Lock;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.api.topology.model.Topology;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
* Holds methods for managing Gateway Groups internally
*
*/
public class GroupService extends AuditingTopologyService {

    private static final String ERR_UNLOCKED = "Group '%s' is already unlocked";
    private static final String ERR_NO_RIGHTS = "The Group '%s' was originally locked by '%s', but user '%s' does not have sufficient privileges to unlock it.";
    private static final String ERR_NO_LOCK = "A lock on Group '%s' by user '%s' does not exist";
    private static final String ERR_RELOCKING = "Group '%s' is already locked by user '%s', and must be unlocked before relocking";
    private static final String ERR_GROUP_LOCKED = "Group '%s' is locked by '%s', and must be unlocked before any operations may be performed on it by user '%s'";

    /**
     * Processes an internal request to create a new Group, adds the Group to the Topology and returns the
     * accepted Group data to the caller.
     *
     * @param group       proposed Group to create; may not be <code>null</code>.
     * @param uriInfo     URI of request; must be present.
     * @param httpHeaders HTTP headers specified for the operation; may not be <code>null</code>.
     * @return response containing the accepted Group data; will not be <code>null</code>.
     */
    public Response createGroup(Group group, UriInfo uriInfo,
            HttpHeaders httpHeaders) throws WebApplicationException {
        // Validation runs before the write lock is taken, so a rejected request never has to
        // release it.
        this.assertThisIsAdminNodeManager();
        this.assertGroupAndServicesAreValid(group);
        this.assertGroupNameIsValid(group);
        lockAPIForWriting();
        debugSectionStart("Adding Group '" + group.getName() + "' to Topology {");

        try {
            // The persisted Group replaces the argument. If persistence throws, the finally block
            // logs the name of the Group as supplied.
            group = validateAndPersistNewGroup(httpHeaders, group);
            auditGroupCreated(httpHeaders, group);
            return Response.created(
                    uriInfo.getAbsolutePathBuilder().path(group.getId()).build())
                    .entity(new ApiResponse(group)).build();
        } finally {
            debugSectionEnd("} completed adding Group '"
                    + group.getName() + "' to Topology");
            unlockAPIForWriting();
        }
    }

    /**
     * Lists all the Groups in this Topology as an ApiResponse. The list may be empty, but not
     * <code>null</code>.
     *
     * @return ApiResponse containing the current list of Groups; will not be <code>null</code>.
     */
    public ApiResponse<Collection<Group>> getGroups() {
        // The list is copied while holding the topology monitor, so later additions or removals of
        // Groups are not reflected in the result.
        synchronized(topology) {
            return new ApiResponse(new ArrayList<Group>((Collection)topology.getGroups()));
        }
    }

    /**
     * Returns a clone of a Group for the given Group id.
     *
     * @param groupID unique entity ID of the Group to return; may not be <code>null</code>.
     * @return ApiResponse containing the Group for the given Group id; will not be <code>null</code>.
     * @throws WebApplicationException if the given groupID is not
     *             found as a Group in this Topology.
     */
    public ApiResponse<Group> getGroup(String groupID)
            throws WebApplicationException {
        Group group = getGroupForID(groupID);
        // A clone is returned, so changes the caller makes to the returned object are not made on
        // the instance looked up.
        return new ApiResponse((Group) group.clone());
    }

    /**
     * Locates the entity ID of the Group in this Topology with a name matching the provided name (if any).
     *
     * @param groupName
     *            the name of the Group to locate.
     *
     * @return the entity ID of the matching Group.
     *
     * @throws WebApplicationException
     *             if no groups in the topology have a name matching the provided
     *             name.
     */
    public ApiResponse<String> getGroupID(String groupName) {
        synchronized(topology) {
            Group group = topology.getGroupByName(groupName);
            // This relies on throwGroupDoesNotExistException throwing; if it returned,
            // group.getId() would fail on null.
            if (group == null) this.throwGroupDoesNotExistException(groupName);

            return new ApiResponse<String>(group.getId());
        }
    }

    /**
     * Updates the specified Group with the given Group. Only the Group data is replaced; the
     * existing lock and services of the Group are kept.
     *
     * @param group the Group to update; may not be <code>null</code>
     * @param uriInfo     UriInfo; may not be <code>null</code>.
     * @param httpHeaders HTTP headers specified for the operation; may not be <code>null</code>.
     * @return a Response indicating success of the operation; will not be <code>null</code>.
     * @throws WebApplicationException if there is no Group with the same ID in this Topology, or if invalid
     * Group data is supplied in the request.
     */
    public Response updateGroup(Group group, UriInfo uriInfo,
            HttpHeaders httpHeaders)
            throws WebApplicationException {
        this.assertThisIsAdminNodeManager();
        // Services are not validated here because they are always copied from the existing Group
        // below.
        this.assertGroupIsValid(group);
        this.assertGroupNameIsValid(group);
        // A Group locked by another user is rejected with 403 before any work. An unlocked Group
        // may be updated by anyone.
        this.assertRequestorOwnsGroupLock(group.getId(), httpHeaders);

        lockAPIForWriting();
        debugSectionStart("Updating Group '" + group.getName() + " [" + group.getId() + "] in Topology {");

        try {
            // Edits are made on this topology and take effect only through propagateTopologyChange
            // below.
            Topology copyTopology = getTopology();

            Group existingGroup = copyTopology.getGroup(group.getId());
            if (existingGroup == null)
                this.throwGroupDoesNotExistException(group.getId());
            this.assertGroupContainsOnlyGateways(existingGroup);

            // maintain lock data
            group.setLock(existingGroup.getLock());

            // We are updating only the name. We do not update services.
            group.setServices(existingGroup.getServices());

            // Check if we need to rename the Group on disk
            if (!existingGroup.getName().equals(group.getName())) {
                // The on-disk rename happens before the topology change is propagated, and only
                // when the name differs.
                updateLocalAndRemoteDiskGroup(group, copyTopology, httpHeaders);
            }

            // now update the group in the topology
            copyTopology.removeGroup(existingGroup);
            copyTopology.addGroup(group);

            propagateTopologyChange(copyTopology, httpHeaders);
            auditGroupUpdated(httpHeaders, group);
            return Response.ok(
                uriInfo.getAbsolutePathBuilder().path(group.getId()).build())
                .entity(new ApiResponse(group)).build();
        } catch (Throwable t) {
            // wrapThrowable returns the exception to throw; the throw keyword keeps the compiler's
            // flow analysis intact.
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed updating Group '" + group.getName() + " ["
                + group.getId() + "] in Topology");
            unlockAPIForWriting();
        }
    }

    private void assertGroupIsValid(Group group) {
        assertGroupIsValid(group, false);
    }

    private void assertGroupAndServicesAreValid(Group group) {
        assertGroupIsValid(group, true);
    }

    /**
     * Creation checks the services supplied in the request (true). Update passes false because the
     * services are kept from the stored Group.
     */
    private void assertGroupIsValid(Group group, boolean validateServices) {
        if (!group.valid(validateServices))
            this.throwValidationError("Invalid Group data", com.fenlefen.api.topology.model.Group.class);
    }

    private void assertGroupNameIsValid(Group group) {
        if (!isEntityNameValid(group.getName())) {
            this.throwValidationError(
                    "Invalid chars contained in group name '"
                            + group.getName() + "'", com.fenlefen.api.topology.model.Group.class);
        }
    }

    private void assertGroupContainsOnlyGateways(Group group) {
        // Any Node Manager in the Group blocks the update, even alongside Gateways.
        if (group.getServicesByType(Topology.ServiceType.nodemanager).size() > 0) {
            this.throwValidationError("Cannot update a group of Node Managers", com.fenlefen.api.topology.model.Group.class);
        }
    }

    /**
     * Looks the Group up in the live topology, so a missing ID fails here with "does not exist"
     * before the write lock is taken.
     */
    protected void assertRequestorOwnsGroupLock(String groupID, HttpHeaders headers) {
        String currentUser = ApiUtil.getUsername(headers);
        Group group = lookupGroup(groupID);
        Lock lock = group.getLock();
        if (lock != null && !lock.getLocker().equals(currentUser))
            throwBadLockReq(ERR_GROUP_LOCKED, group.getId(), lock.getLocker(), currentUser);
    }

    /**
     * The number of args must match the %s placeholders in msg. The rejection is always reported
     * as 403 FORBIDDEN.
     */
    private void throwBadLockReq(String msg, Object... args) {
        String err = String.format(msg, args);
        throwValidationError(err, Group.class, Response.Status.FORBIDDEN);
    }

    /**
     * Deletes the specified Group from the Topology of this Node Manager, after checking that
     * each of its services may be removed. Groups containing Node Managers cannot be deleted.
     *
     * @param groupID, string; not <code>null</code>.
     * @param deleteDiskGroup whether the Group should also be deleted on disk.
     * @return an empty HTTP response (no content).
     * @throws WebApplicationException if the Group does not exist or cannot be deleted.
     */
    public Response deleteGroup(String groupID, boolean deleteDiskGroup,
            HttpHeaders httpHeaders) throws WebApplicationException {
        this.assertThisIsAdminNodeManager();
        this.assertRequestorOwnsGroupLock(groupID, httpHeaders);
        lockAPIForWriting();
        debugSectionStart("Removing Group [" + groupID + "] from Topology {");
        try {
            Topology copyTopology = getTopology();
            Group group = copyTopology.getGroup(groupID);
            if (group == null)
                this.throwGroupDoesNotExistException(groupID);

            // Node Manager groups are refused before any service check or change is made.
            if (group.getServicesByType(Topology.ServiceType.nodemanager).size() > 0)
                this.throwValidationError("Cannot delete the a group containing Node Managers", com.fenlefen.api.topology.model.Group.class);

            // Every service must be removable. The first failure aborts the call with the topology
            // left unchanged.
            for (com.fenlefen.api.topology.model.Service service : group.getServices()) {
                this.assertServiceRemovable(service, httpHeaders);
            }

            // Actually remove the Group from the Topology
            copyTopology.removeGroup(group);
            propagateTopologyChange(copyTopology, httpHeaders);
            auditGroupDeleted(httpHeaders, group);
            // Disk deletion runs only after the change has been propagated and audited.
            if (deleteDiskGroup)
                deleteLocalAndRemoteDiskGroup(group, copyTopology, httpHeaders);
            return ApiUtil.createNoContentResponse();
        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed removing Group '" + groupID
                + "' from Topology");
            unlockAPIForWriting();
        }
    }

    /**
     * Lock a group by adding a locker attribute; users that are not the locker cannot update or
     * delete it.
     * <p>
     * Chain-of-command: any user can lock a group
     * </p>
     * <p>
     * Re-locking by the same user is a no-op: HTTP 200 OK returned
     * </p>
     *
     * @param groupID the entity ID of the group to lock.
     * @return an empty HTTP response (code 200 OK)
     */
    public Response lock(String groupID, UriInfo uriInfo,
            HttpHeaders httpHeaders) throws WebApplicationException {
        // This starts as null so the finally block can log "<unknown>" when the lookup throws.
        Group group = null;
        lockAPIForWriting();
        debugSectionStart("Locking Group [" + groupID + "] in Topology {");
        try {
            group = this.lookupGroup(groupID);
            if(Trace.isDebugEnabled()) Trace.debug("Group '" + group.getName() + " [" + group.getId() + "]");
            String thisUser = ApiUtil.getUsername(httpHeaders);
            Lock userlock = group.getLock();

            if (userlock != null) {
                // Relocking by the current holder returns early, without propagating or auditing.
                if (userlock.getLocker().equals(thisUser))
                    return ApiUtil.createOKResponse(); // Allow idempotent locking
                else
                    this.throwBadLockReq(ERR_RELOCKING, group.getId(), userlock.getLocker());
            }

            // The lock is set on the Group in the live topology, and that same topology is then
            // propagated.
            group.setLock(new Lock(thisUser));
            propagateTopologyChange(topology, httpHeaders);
            auditGroupLockCreated(httpHeaders, group);
            return ApiUtil.createOKResponse();

        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed locking Group '" + (group == null ? "<unknown>" : group.getName()) + " ["
                + groupID + "] in Topology");
            unlockAPIForWriting();
        }
    }

    /**
     * Unlocks a group locked by the given user.
     *
     * @param groupID, id of group to unlock; may not be <code>null</code>.
     * @param userID, name of user holding the lock.
     * @return an empty HTTP response (code 200 OK)
     * @throws WebApplicationException
     *             (HTTP code 403) if unlocking an unlocked group, if the given
     *             user does not hold the lock, or if the requesting user may not
     *             unlock it.
     */
    public Response unlockGroupForUser(String groupID, String userID,
            UriInfo uriInfo, HttpHeaders httpHeaders) throws WebApplicationException {
        return unlockGroup(httpHeaders, groupID, userID);
    }

    /**
     * Unlocks the group with the given id.
     * <p>
     * Users can unlock the groups they locked if no user parameter is provided;
     * if a user parameter is provided, it must name the user holding the lock.
     * </p>
     *
     * @param httpHeaders
     *            representation of HTTP headers specified for the current
     *            request.
     * @param groupID
     *            id of the group to unlock; may not be <code>null</code>.
     * @param userID
     *            of user who locked the group; <code>null</code> when unlocking
     *            as the requesting user.
     * @return an empty HTTP response (code 200 OK)
     * @throws WebApplicationException
     *             with 403 FORBIDDEN cause if the id is not locked or provided
     *             user does not own the lock.
     */
    protected Response unlockGroup(HttpHeaders httpHeaders, String groupID,
            String userID) throws WebApplicationException {
        Group group = null;
        lockAPIForWriting();
        debugSectionStart("Unlocking Group [" + groupID + "] in Topology {");
        try {
            group = this.lookupGroup(groupID);
            if(Trace.isDebugEnabled()) Trace.debug("Group '" + group.getName() + " [" + group.getId() + "]");
            String thisUser = ApiUtil.getUsername(httpHeaders);
            Lock userlock = group.getLock();

            // Relies on throwBadLockReq throwing; otherwise userlock would be dereferenced as null
            // below.
            if (userlock == null)
                this.throwBadLockReq(ERR_UNLOCKED, group.getName());

            // The ownership checks apply only when a userID is given. With null, the lock is
            // removed without them.
            if (userID != null) {
                // unlocking a named user's group
                if (!userID.equals(userlock.getLocker()))
                    this.throwBadLockReq(ERR_NO_LOCK, group.getName(), userID);
                // Naming the holder is not enough: the requester must also be that holder.
                if (!thisUser.equals(userlock.getLocker()))
                    this.throwBadLockReq(ERR_NO_RIGHTS, group.getName(), userlock.getLocker(), thisUser);
            }

            group.setLock(null);
            propagateTopologyChange(topology, httpHeaders);
            auditGroupLockDeleted(httpHeaders, group);
            return ApiUtil.createOKResponse();

        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            debugSectionEnd("} completed unlocking Group '" + (group == null ? "<unknown>" : group.getName()) + " ["
                + groupID + "] in Topology");
            unlockAPIForWriting();
        }
    }

    public Response unlock(String groupID, HttpHeaders httpHeaders)
            throws WebApplicationException {
        return unlockGroup(httpHeaders, groupID, null);
    }

    /**
     * Removes the user's locks from every Group, then propagates once for all of them. There is no
     * per-group audit.
     */
    public void unlockGroupsForUser(String userID, HttpHeaders httpHeaders) {
        lockAPIForWriting();
        try {
            for (Group g : topology.getGroups()) {
                g.deleteLockForUser(userID);
            }
            propagateTopologyChange(topology, httpHeaders);
        } catch (Throwable t) {
            throw wrapThrowable(t);
        } finally {
            unlockAPIForWriting();
        }
    }

    private Group lookupGroup(String groupID)
            throws WebApplicationException {
        // Reads the live topology, not a copy, so any Group returned may be modified in place.
        Group group = topology.getGroup(groupID);
        if (group == null)
            this.throwGroupDoesNotExistException(groupID);
        return group;
    }

}
