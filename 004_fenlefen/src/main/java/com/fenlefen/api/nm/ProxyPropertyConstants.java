package com.fenlefen.api.nm;

/**
 * ProxyPropertyConstants contains proxy settings used to connect to the Node manager in a proxy environment.
 */
public class ProxyPropertyConstants {

    public static final String ANM_PROXY_HOST = System.getProperty("com.axway.apigw.anm.http.proxyHost", "");
    public static final String ANM_PROXY_PORT = System.getProperty("com.axway.apigw.anm.http.proxyPort", "");
    public static final boolean IS_ANM_PROXY_SET = ANM_PROXY_HOST.isEmpty() ? false : true;
}
