package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._TimeWindowTypes;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class TimeWindowTypes extends _TimeWindowTypes {

}
