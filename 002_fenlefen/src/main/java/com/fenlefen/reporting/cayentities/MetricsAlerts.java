package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MetricsAlerts;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class MetricsAlerts extends _MetricsAlerts {

}
