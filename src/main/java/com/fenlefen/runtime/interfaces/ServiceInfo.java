package com.fenlefen.runtime.interfaces;

/**
 * Who the running process is: its instance, group, domain and host.
 */
public interface ServiceInfo {
    String getID();

    String getName();

    String getGroupID();

    String getGroupName();

    String getDomainID();

    String getHostName();
}
