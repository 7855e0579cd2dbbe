package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MetricTypes;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class MetricTypes extends _MetricTypes {

}
