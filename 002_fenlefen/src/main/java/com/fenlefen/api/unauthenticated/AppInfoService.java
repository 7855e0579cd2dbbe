/*
 * Serves a GET at the root path that returns JSON holding an advisory banner text, and is marked
 * CsrfUnprotected. getAppInfo delegates to getBannerText, which reads the banner through an
 * AdvisoryBannerController and wraps the chosen text in an AppInfo inside an ApiResponse. A failed
 * read falls back to a fixed default warning, so that failure still yields a 200 OK response.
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
@Path( "/")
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
    
    /**
     * This method defines the banner text to be displayed.
     * It gets the banner attributes from the advisory banner and pass that information
     * in json format.
     * 
     * @return response holding the banner text, or a default text if the banner could not be read
     */
    private Response getBannerText() {
    	// Stays empty when the banner is read but disabled, so clients then receive an empty
    	// advisory text.
    	String bannerText = "";
    	AdvisoryBannerController aec = new AdvisoryBannerController();
    	Response result;
    	try {
    		// Any exception from readEvents becomes a 500 response here, which the status check
    		// below treats like any other failure.
    		result = Response.ok(new ApiResponse<>(aec.readEvents())).build();
    	} catch (Exception e) {
    		result = Response.serverError().build();
    	}
        // A status other than 200 means the read failed; for example an exception above gives 500,
        // which selects the fixed default warning.
        if(result.getStatus() != 200) {
        	
        	Trace.info("The banner text has been set to default text");
        	bannerText = "Warning - unauthorized use of this tool is strictly"
        			+ " prohibited and subject to audit, investigation, and potential prosecution.";
        	Response response = Response.ok()
                    .entity(new ApiResponse<>(new AppInfo(bannerText))).build();
        	return response;
        }    	
    	else
    	{
    		// The entity is the ApiResponse built in the try block above, so this unchecked cast
    		// matches what this method itself created.
    		@SuppressWarnings("unchecked")
			ApiResponse<AdvisoryBanner> entity = (ApiResponse<AdvisoryBanner>)result.getEntity();
    		AdvisoryBanner bannerObject = entity.getResult();
    		// A disabled banner leaves the text empty rather than falling back to the default
    		// warning.
    		if(bannerObject.isBannerEnabled()){
    			bannerText = bannerObject.getBannerText();
        	}
    		Response response = Response.ok()
                    .entity(new ApiResponse<>(new AppInfo(bannerText))).build();
        	return response;
    	}    	
    }
    
    /**
     * JSON payload with a single advisoryText property; it has a no-argument constructor and a
     * setter for bean-style creation as well as the one-argument constructor used above.
     */
    public static class AppInfo implements Serializable {

    	private static final long serialVersionUID = 6478258173562808002L;
        private String           advisoryText;
        
        public AppInfo(){
        	
        }
        
        public AppInfo(String advisoryText) {
            this.advisoryText = advisoryText;
        }
        
        /**
         * @return the text
         */
        public String getAdvisoryText() {
            return advisoryText;
        }
        
        /**
         * @param advisoryText the text to set
         */
        public void setAdvisoryText(String advisoryText) {
        	this.advisoryText = advisoryText;
        }
    }

}
