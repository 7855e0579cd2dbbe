/*
 * Keeps the admin user store as adminUsers.json under Constants.CONF_DIR, reading it under a read
 * lock and writing it under a write lock held by each controller instance. Writes are refused
 * unless this node holds an admin node manager topology certificate. propagateStore saves locally
 * first, then PUTs the same store to each remote node manager through the router, and logs a
 * non-200 reply instead of failing.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.adminusers.model.AdminUserStore;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.nm.NodeManager;
import com.fenlefen.trace.Trace;

import java.io.File;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AdminUserController extends AbstractDomainController {

    /**
     * Instance field, so only calls made through the same controller object share this lock.
     */
    private final ApiRWLock lock = new ApiRWLock();

    public AdminUserStore loadStore() {
        lock.readLock();
        try {
            File adminUsersDir = new File(Constants.CONF_DIR);
            JSONOnDisk<AdminUserStore> reader = new JSONOnDisk<>();
            // The unlock in finally runs even if the read throws, so a failed read never leaves
            // the read lock held.
            return reader.read(adminUsersDir, "adminUsers.json", AdminUserStore.class);
        } finally {
            lock.readUnlock();
        }
    }

    public AdminUserStore saveStore(AdminUserStore store) {
        // throwForbiddenError always throws, so a non-admin node gets a 403 with a JSON
        // ServerError body and never reaches the write.
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Save Store can only be called on Admin Node Manager");
        }
        lock.writeLock();
        try {
            File adminUsersDir = new File(Constants.CONF_DIR);
            Trace.info("Updating adminUsers.json in dir '" + adminUsersDir.toString() + "' to version '" + store.getVersion() + "'");
            store.write(adminUsersDir);
        } finally {
            lock.writeUnlock();
        }
        // Re-reads the file after the write lock is released, so the caller gets the store as read
        // back from disk, under loadStore's own read lock.
        return loadStore();
    }

    public void propagateStore(AdminUserStore store, HttpHeaders receivedHeaders) throws WebApplicationException {
        if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
            throwForbiddenError("Propagate Store can only be called on Admin Node Manager");
        }
        // saveStore repeats the admin check; any exception there ends the call before a remote
        // node manager is contacted.
        saveStore(store);
        ApiData<AdminUserStore> storeData = new ApiData<>(store);
        for (Service nodemanager : getRemoteNodeManagers()) {
            // Each PUT sends the query string propagateStore=false, with headers that carry
            // authorization taken from the end user's received headers.
            Response response = RouterService.getInstance().processServicePut(nodemanager.getId(), "api/adminusers", "propagateStore=false", storeData, ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
            // A failed node is only traced; the loop goes on to the remaining node managers and
            // the method still returns normally.
            if (response.getStatus() != 200) {
                Trace.error("Error storing updating admin users file version '" + store.getVersion() + "' on '" + nodemanager.getName() + "'");
            }
        }
    }

    private void throwForbiddenError(String message) {
        throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN)
            .entity(new ApiResponse<ServerError>(new ServerError(message)))
            .type(MediaType.APPLICATION_JSON)
            .build());
    }

}
