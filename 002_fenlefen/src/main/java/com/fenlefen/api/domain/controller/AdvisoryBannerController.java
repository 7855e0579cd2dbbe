/*
 * Keeps the advisory banner in advisorybanner.json under the system configuration directory and
 * copies changes from the admin node manager to the others. Reading returns an empty banner when
 * the reader yields nothing. Any node manager may save, but only the admin one may propagate; it
 * saves locally first, then PUTs the banner to each remote node manager with propagate=false.
 */
package com.fenlefen.api.domain.controller;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.ApiUtil;
import com.fenlefen.api.ServerError;
import com.fenlefen.api.common.ApiRWLock;
import com.fenlefen.api.router.ApiData;
import com.fenlefen.api.router.RouterService;
import com.fenlefen.api.topology.model.Service;
import com.fenlefen.common.Config;
import com.fenlefen.common.util.JSONOnDisk;
import com.fenlefen.domain.rbac.AdvisoryBanner;
import com.fenlefen.trace.Trace;

import java.io.File;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AdvisoryBannerController extends AbstractDomainController {

	private final ApiRWLock lock = new ApiRWLock();

	public AdvisoryBanner readEvents() {
		JSONOnDisk<AdvisoryBanner> reader = new JSONOnDisk<>();
		AdvisoryBanner bannerEvent;
		lock.readLock();
		try {
			bannerEvent = reader.read(advisoryBannerFile, AdvisoryBanner.class);
		} finally {
			lock.readUnlock();
		}
		// A null result from the reader becomes a new empty AdvisoryBanner, so this method never
		// returns null.
		return bannerEvent != null ? bannerEvent : new AdvisoryBanner();
	}

	public void saveEvents(AdvisoryBanner events) throws WebApplicationException {
		// The check is against the topology's node manager ids, so any node manager may save, not
		// only the admin one.
		if (!isLocalServiceNodeManager()) {
			throwForbiddenError("Save advisory banner can only be called on a Node Manager");
		}

		lock.writeLock();
		try {
			JSONOnDisk<AdvisoryBanner> writer = new JSONOnDisk<>();
			writer.write(events, advisoryBannerFile);
		} finally {
			lock.writeUnlock();
		}
		if (Trace.isDebugEnabled()) {
			Trace.debug("Successfully stored advisorybanner.json on '"
					+ getLocalService().getName() + "'");
		}
	}

	public void propagateEvents(AdvisoryBanner banner, HttpHeaders receivedHeaders) throws WebApplicationException {
		// Checked here before any write; saveEvents then repeats its own looser node manager
		// check.
		if (!isAdminNodeManager()) {
			throwForbiddenError("Propagate advisory banner can only be called on Admin Node Manager");
		}
		saveEvents(banner);
		ApiData<AdvisoryBanner> bannerData = new ApiData<>(banner);
		for (Service nodemanager : getRemoteNodeManagers()) {
			Response response = RouterService.getInstance().processServicePut(nodemanager.getId(),
					  Constants.ADVISORY_BANNER_INSTANCE_API,
					  "propagate=false",
					  bannerData,
					  ApiUtil.createHeadersWithAuthZFromEndUser(receivedHeaders));
			// A failure is logged together with the response and skipped, and the remaining nodes
			// are still tried.
			if (response.getStatus() != 200) {
				Trace.error("Error storing advisorybanner.json on '"
						+ nodemanager.getName() + "'");
				Trace.error(response.toString());
			} else {
				if (Trace.isDebugEnabled()) {
					Trace.debug("Successfully stored advisorybanner.json on '"
							+ nodemanager.getName() + "'");
				}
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

	/**
	 * Resolved once per controller instance, when it is constructed.
	 */
	private File advisoryBannerFile = new File(Config.getSystemConf(), "advisorybanner.json");
}
