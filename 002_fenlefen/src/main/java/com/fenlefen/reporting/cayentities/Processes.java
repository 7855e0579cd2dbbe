package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._Processes;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class Processes extends _Processes {

}
