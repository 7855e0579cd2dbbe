package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MetricGroups;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class MetricGroups extends _MetricGroups {

}
