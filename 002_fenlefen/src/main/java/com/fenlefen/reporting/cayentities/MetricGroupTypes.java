package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._MetricGroupTypes;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class MetricGroupTypes extends _MetricGroupTypes {

}
