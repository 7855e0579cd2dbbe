/*
 * Holds the settings for a service-context filter. When built from a RESTAPIMethod, everything
 * uses the constants here except the monitoring flag and the client attribute, which come from the
 * method. The monitoring flag is stored as a 1 or 0 metrics mask.
 */
package com.fenlefen.coreapireg.esdao;

public class RESTAPIServiceContext {
  
  public static final String DEFAULT_SC_FILTER_NAME = "Set service context";
  public static final String DEFAULT_SERVICE_NAME_SELECTOR = "${api.name}";
  public static final boolean DEFAULT_COMPOSITE_SERVICE = false;
  public static final String DEFAULT_CLIENT_ATTR_NAME = "authentication.subject.id";
  
  private final String filterName;
  private final String serviceNameSelector;
  private final int metricsMask;
  private final String clientAttributeName;
  private final boolean compositeService;

  /**
   * Only isMonitorService and getClientMessageAttr are read from the method.
   */
  public RESTAPIServiceContext(RESTAPIMethod m) {
    this(DEFAULT_SC_FILTER_NAME,
         DEFAULT_SERVICE_NAME_SELECTOR,
         m.isMonitorService(),
         m.getClientMessageAttr(),
         DEFAULT_COMPOSITE_SERVICE);
  }
  
  public RESTAPIServiceContext(String filterName,
      String serviceNameSelector,
      boolean monitorService,
      String clientAttributeName,
      boolean compositeService) {
    this.filterName = filterName;
    this.serviceNameSelector = serviceNameSelector;
    // For example, true gives 1 and false gives 0.
    this.metricsMask = monitorService ? 1 : 0;
    this.clientAttributeName = clientAttributeName;
    this.compositeService = compositeService;
  }

  public String getFilterName() {
    return filterName;
  }

  public String getServiceNameSelector() {
    return serviceNameSelector;
  }

  public int getMetricsMask() {
    return metricsMask;
  }

  public String getClientAttributeName() {
    return clientAttributeName;
  }

  public boolean isCompositeService() {
    return compositeService;
  }
}
