/*
 * Serves the advisory banner text as JSON, reading it through AdvisoryBannerController and falling
 * back to a fixed warning when that read fails. Both return paths answer 200; only the text
 * differs.
 */
package com.fenlefen.api.unauthenticated;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.annotations.md.ResponseCode;
import com.fenlefen.api.annotations.md.ResponseCodes;
import com.fenlefen.api.domain.controller.AdvisoryBannerController;
import com.fenlefen.common.apiserver.filter.CsrfUnprotected;
import com.fenlefen.domain.rbac.AdvisoryBanner;
import com.fenlefen.trace.Trace;

import java.io.Serializable;

import javax.inject.Singleton;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Singleton
@Path("/")
public class AppInfoService {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ResponseCodes({
			@ResponseCode(Response.Status.OK)
	})
	@CsrfUnprotected
	public Response getAppInfo() {
		return getBannerText();
	}

	private Response getBannerText(){
		String bannerText = "";
		AdvisoryBannerController advisoryBannerController = new AdvisoryBannerController();
		Response result;
		try {
			// Any exception from the read becomes a server-error response, so the status check
			// below can pick the fallback.
			result = Response.ok().entity(new ApiResponse(advisoryBannerController.readEvents())).build();
		} catch (Exception e) {
			result = Response.serverError().build();
		}

		// The only non-200 result here is the 500 from the catch, and even then the caller still
		// gets a 200 carrying the default warning.
		if (result.getStatus() != 200) {
			Trace.info("The banner text has been set to default text");
			bannerText = "Warning - unauthorized use of this tool is strictly prohibited and subject to audit, investigation, and potential prosecution.";
			return Response.ok().entity(new ApiResponse<>(new AppInfo(bannerText))).build();
		} else {
			// The entity is the ApiResponse built above, so its result is whatever readEvents
			// returned. A disabled banner leaves the text as the empty string set at the top.
			ApiResponse<AdvisoryBanner> entity = (ApiResponse<AdvisoryBanner>) result.getEntity();
			AdvisoryBanner bannerObject = entity.getResult();
			if (bannerObject.isBannerEnabled())
				bannerText = bannerObject.getBannerText();
			return Response.ok().entity(new ApiResponse<>(new AppInfo(bannerText))).build();
		}
	}
	
	/**
	 * Payload wrapped in ApiResponse; its one field carries the banner or fallback text.
	 */
	public static class AppInfo implements Serializable {

	    private static final long serialVersionUID = 6478258173562808002L;
	    
		private String advisoryText;

		public AppInfo() {
		}

		public AppInfo(String advisoryText) {
			this.advisoryText = advisoryText;
		}

		public String getAdvisoryText() {
			return advisoryText;
		}

		public void setAdvisoryText(String advisoryText) {
			this.advisoryText = advisoryText;
		}
	}

}
