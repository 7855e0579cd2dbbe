/*
 * Reads and writes the admin users JSON file in the configuration directory and pushes a new
 * version from the admin node manager to every other node manager. Reads take the read side of an
 * instance lock and writes the write side. Saving and propagating are both refused with a 403 JSON
 * error unless the local node manager's certificate marks it as admin.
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
	 * Held per controller instance, so it only orders calls made through the same instance.
	 */
	private final ApiRWLock lock = new ApiRWLock();

	public AdminUserStore loadStore() {
		lock.readLock();
		try {
			File adminUsersDir = new File(Constants.CONF_DIR);
			JSONOnDisk<AdminUserStore> reader = new JSONOnDisk<>();
			return reader.read(adminUsersDir, Constants.ADMINUSERS_JSON, AdminUserStore.class);
		}
		finally {
			lock.readUnlock();
		}
	}

	public AdminUserStore saveStore(AdminUserStore store) {
		if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
			throwForbiddenError("Save Store can only be called on Admin Node Manager");
		}

		lock.writeLock();
		try {
			// save to disk
			File adminUsersDir = new File(Constants.CONF_DIR);
			Trace.info("Updating " + Constants.ADMINUSERS_JSON + " in dir '" + adminUsersDir.toString() + "' to version '" + store.getVersion()+"'");
			store.write(adminUsersDir);
		}
		finally {
			lock.writeUnlock();
		}
		// The write lock is released before this re-read takes the read lock, and the caller gets
		// the store as parsed back from disk.
		return loadStore();
	}

	public void propagateStore(AdminUserStore store, HttpHeaders receivedHeaders) throws WebApplicationException {
		if (!NodeManager.getInstance().getTopologyCertificate().isAdminNodeManager()) {
			throwForbiddenError("Propagate Store can only be called on Admin Node Manager");
		}

		saveStore(store);

		ApiData<AdminUserStore> storeData = new ApiData<AdminUserStore>(store);
		// Each remote node manager gets the same store in a PUT with propagateStore=false in the
		// query, carrying authorization built from the caller's headers.
		for (Service nodemanager : getRemoteNodeManagers()) {
			Response response = RouterService.getInstance().processServicePut(
					nodemanager.getId(), 
					Constants.ADMINUSERS_API_URI, 
					"propagateStore=false", 
					storeData, 
					ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders)
				);
			// A failed node is only logged; the loop goes on and the method still returns
			// normally.
			if (response.getStatus() != 200) {
				Trace.error("Error storing updating admin users file version '"+store.getVersion()+"' on '" + nodemanager.getName() + "'");
			}
		}
	}

	private void throwForbiddenError(String message) {
		throw new WebApplicationException(
					Response
						.status(Response.Status.FORBIDDEN)
						.entity(new ApiResponse(new ServerError(message)))
						.type(MediaType.APPLICATION_JSON)
						.build());
	}
}
