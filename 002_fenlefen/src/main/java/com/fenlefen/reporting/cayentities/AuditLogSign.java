package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._AuditLogSign;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class AuditLogSign extends _AuditLogSign {

}
