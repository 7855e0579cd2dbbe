package com.fenlefen.api.management.client;

public interface IManagementClient {
    /**
     * Tell to start the service on a given application group node
     *
     * @param groupName   group name
     * @param serviceName service name on group node
     * @return the statusCode of this operation
     */
    int start(String groupName, String serviceName);

    /**
     * Tell to stop the service on a given application group node
     *
     * @param groupName   group name
     * @param serviceName service name on group node
     * @return the statusCode of this operation
     */
    int stop(String groupName, String serviceName);

    /**
     * Tell to get the service status on a given application group node
     *
     * @param groupName   group name
     * @param serviceName service name on group node
     * @return the statusCode of this operation
     */
    int status(String groupName, String serviceName);

    /**
     * Identity of the node this client talks to, each value fetched from the node on every call
     * rather than cached here.
     */
    String getServiceName();
    String getGroupName();
    String getServiceType();
    String getServiceVersion();
    String getProductVersion();
    String getDomainId();

    /**
     * Renames the service or group on the node; true only when the node reports the new name back.
     */
    boolean setServiceName(String name);
    boolean setGroupName(String name);

}
