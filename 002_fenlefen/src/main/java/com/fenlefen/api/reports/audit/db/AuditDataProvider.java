/*
 * Declares an audit data provider class that has no fields or methods.
 */
package com.fenlefen.api.reports.audit.db;

public class AuditDataProvider {
}
