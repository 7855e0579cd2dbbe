package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MetricsData;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class MetricsData extends _MetricsData {

}
