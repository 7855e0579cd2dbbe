package com.fenlefen.reporting.cayentities;

import com.fenlefen.reporting.cayentities.auto._AuditMessagePayload;

/**
 * A class representing a persistent CayenneDataObject.
 */
public class AuditMessagePayload extends _AuditMessagePayload {

}
