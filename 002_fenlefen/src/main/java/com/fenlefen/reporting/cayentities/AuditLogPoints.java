package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._AuditLogPoints;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class AuditLogPoints extends _AuditLogPoints {

}
