/*
 * Fetches application info with a GET on the appinfo path and returns only the advisory text of
 * the AppInfo result; an error status escapes get() as a WebApplicationException.
 */
package com.fenlefen.api.nm;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.unauthenticated.AppInfoService;

import javax.ws.rs.core.GenericType;

public class AppInfoClient extends NodeManagerClient {
    public AppInfoClient(ConnectionContext cc) {
        super(cc);
    }

    public String getBannerText() throws NodeManagerAPIException {
        ApiResponse<AppInfoService.AppInfo> apiResponse = path("/appinfo/")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<AppInfoService.AppInfo>>(){});
        return apiResponse.getResult().getAdvisoryText();
    }
}
