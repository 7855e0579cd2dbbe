package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._ProcessGroups;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class ProcessGroups extends _ProcessGroups {

}
