/*
 * Fetches the application info resource under the connection root and returns only its advisory
 * text. A non-2xx reply surfaces from get as a WebApplicationException.
 */
package com.fenlefen.api.nm;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.unauthenticated.AppInfoService;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

public class AppInfoClient extends NodeManagerClient {

    public AppInfoClient(ConnectionContext cc) {
        super(cc);
    }

    public String getBannerText() throws NodeManagerAPIException {
        ApiResponse<AppInfoService.AppInfo> apiResponse = path("/appinfo")
                .request()
                .accept(MediaType.APPLICATION_JSON)
                .get(new GenericType<ApiResponse<AppInfoService.AppInfo>>(){});
        return apiResponse.getResult().getAdvisoryText();
    }
}
