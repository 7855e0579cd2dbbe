/*
 * Drives a remote service-control endpoint over HTTP with the inherited client. Each call appends
 * segments under the "management" path, sends the request expecting JSON, and unwraps the result
 * field of the returned ApiResponse envelope. start, stop and status turn that result into an int;
 * on an error status they read the number from the error body through errorCode instead. The
 * getters and the two setters catch nothing, so an error status reaches their caller as a
 * WebApplicationException.
 */
package com.fenlefen.api.management.client;

import com.fenlefen.api.ApiResponse;
import com.fenlefen.api.nm.ConnectionContext;
import com.fenlefen.api.nm.NodeManagerAPIException;
import com.fenlefen.api.nm.NodeManagerClient;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;

public class ManagementClient extends NodeManagerClient implements IManagementClient {
    /**
     * Timeouts are applied only after the superclass constructor has finished with the connection
     * context, and they hold for every later request.
     */
    public ManagementClient(ConnectionContext cc) throws NodeManagerAPIException {
        super(cc);
        configureClient();
    }

    private void configureClient() {
        // One minute of connect time is 60000 ms and ten minutes of read time is 600000 ms, both
        // narrowed to int for the setters.
        int readTimeoutInMilis = (int) TimeUnit.MINUTES.toMillis(10);
        setConnectTimeout((int) TimeUnit.MINUTES.toMillis(1));
        setReadTimeout(readTimeoutInMilis);
    }


    /**
     * Every request below is built from this base; for example start("g1", "s1") targets
     * management/start/g1/s1.
     */
    private WebTarget root() { return super.path("management"); }

    /**
     * The numeric result that an error response carries; without one the exception is rethrown.
     */
    private static int errorCode(WebApplicationException exp) {
        // The error body is read as the same ApiResponse<String> envelope the success path uses,
        // so a numeric result gives the same kind of int either way; a non-numeric result makes
        // parseInt throw NumberFormatException.
        String code = exp.getResponse().readEntity(new GenericType<ApiResponse<String>>(){}).getResult();
        if (code == null)
            throw exp;
        return Integer.parseInt(code);
    }

    @Override
    public int start(String groupID, String serviceID) {
        int result;
        try {
            ApiResponse<String> apiResponse = root()
                    .path("start")
                    .path(groupID)
                    .path(serviceID)
                    .request("application/json")
                    .post(Entity.json(null), new GenericType<ApiResponse<String>>() {});
            result = Integer.parseInt(apiResponse.getResult());
        } catch (WebApplicationException exp) {
            result = errorCode(exp);
        }
        return result;
    }

    @Override
    public int status(String groupID, String serviceID) {
        int result;
        try {
            ApiResponse<String> apiResponse = root()
                    .path("status")
                    .path(groupID)
                    .path(serviceID)
                    .request("application/json")
                    .get(new GenericType<ApiResponse<String>>() {});
            result = Integer.parseInt(apiResponse.getResult());
        } catch (WebApplicationException exp) {
            result = errorCode(exp);
        }
        return result;
    }

    @Override
    public int stop(String groupID, String serviceID) {
        int result;
        try {
            ApiResponse<String> apiResponse = root()
                    .path("stop")
                    .path(groupID)
                    .path(serviceID)
                    .request()
                    .accept("application/json")
                    .post(Entity.json(null), new GenericType<ApiResponse<String>>() {});
            result = Integer.parseInt(apiResponse.getResult());
        } catch (WebApplicationException exp) {
            result = errorCode(exp);
        }
        return result;
    }

    @Override
    public String getServiceName() {
        ApiResponse<String> apiResponse = root()
                .path("servicename")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult();
    }

    @Override
    public String getGroupName() {
        ApiResponse<String> apiResponse = root()
                .path("groupname")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult();
    }

    @Override
    public String getServiceType() {
        ApiResponse<String> apiResponse = root()
                .path("servicetype")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult();
    }

    @Override
    public String getServiceVersion() {
        ApiResponse<String> apiResponse = root()
                .path("serviceversion")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult();
    }

    @Override
    public String getProductVersion() {
        ApiResponse<Map<String,Object>> apiResponse = root()
                .path("productversion")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<Map<String,Object>>>() {});
        return (String) apiResponse.getResult().get("label");
    }

    @Override
    public String getDomainId() {
        ApiResponse<String> apiResponse = root()
                .path("domainid")
                .request()
                .accept("application/json")
                .get(new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult();
    }


    @Override
    public boolean setServiceName(String name) {
        ApiResponse<String> apiResponse = root()
                .path("servicename")
                .queryParam("name", name)
                .request()
                .accept("application/json")
                .put(Entity.json(null), new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult().compareTo(name) == 0;
    }

    @Override
    public boolean setGroupName(String name) {
        ApiResponse<String> apiResponse = root()
                .path("groupname")
                .queryParam("name", name)
                .request()
                .accept("application/json")
                .put(Entity.json(null), new GenericType<ApiResponse<String>>() {});
        return apiResponse.getResult().compareTo(name) == 0;
    }
}
