/*
 * Base persistent object for an audit message payload. It carries the parts of the HTTP request
 * line (URI, verb, version) as strings and the message header and body as raw bytes. It links to
 * an AuditLogPoints record both as an int id and as a to-one relationship. Every accessor calls
 * Cayenne's readProperty or writeProperty with a string literal that matches a *_PROPERTY
 * constant. Renaming a property therefore means changing the constant and the literal in its
 * accessor together.
 */
package com.fenlefen.reporting.cayentities.auto;

import com.fenlefen.reporting.cayentities.AuditLogPoints;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AuditMessagePayload extends CayenneDataObject {

    public static final String AUDIT_LOG_POINTS_ID_PROPERTY = "auditLogPointsID";
    public static final String HTTP_REQUEST_URI_PROPERTY = "httpRequestURI";
    public static final String HTTP_REQUEST_VERB_PROPERTY = "httpRequestVerb";
    public static final String HTTP_REQUEST_VERSION_PROPERTY = "httpRequestVersion";
    public static final String MESSAGE_BODY_PROPERTY = "messageBody";
    public static final String MESSAGE_HEADER_PROPERTY = "messageHeader";
    public static final String AUDIT_LOG_POINTS_PROPERTY = "auditLogPoints";

    public static final String AUDIT_LOG_POINTS_ID_PK_COLUMN = "AuditLogPointsID";

    public void setAuditLogPointsID(int auditLogPointsID) {
        writeProperty("auditLogPointsID", auditLogPointsID);
    }
    public int getAuditLogPointsID() {
        Object value = readProperty("auditLogPointsID");
        // An unset (null) id reads as 0, so a caller cannot tell a missing id from a real id of 0.
        return (value != null) ? (Integer) value : 0;
    }

    public void setHttpRequestURI(String httpRequestURI) {
        writeProperty("httpRequestURI", httpRequestURI);
    }
    public String getHttpRequestURI() {
        return (String)readProperty("httpRequestURI");
    }

    public void setHttpRequestVerb(String httpRequestVerb) {
        writeProperty("httpRequestVerb", httpRequestVerb);
    }
    public String getHttpRequestVerb() {
        return (String)readProperty("httpRequestVerb");
    }

    public void setHttpRequestVersion(String httpRequestVersion) {
        writeProperty("httpRequestVersion", httpRequestVersion);
    }
    public String getHttpRequestVersion() {
        return (String)readProperty("httpRequestVersion");
    }

    public void setMessageBody(byte[] messageBody) {
        writeProperty("messageBody", messageBody);
    }
    public byte[] getMessageBody() {
        return (byte[])readProperty("messageBody");
    }

    public void setMessageHeader(byte[] messageHeader) {
        writeProperty("messageHeader", messageHeader);
    }
    public byte[] getMessageHeader() {
        return (byte[])readProperty("messageHeader");
    }

    public void setAuditLogPoints(AuditLogPoints auditLogPoints) {
        // The true flag makes Cayenne also update the matching reverse relationship on the
        // AuditLogPoints side.
        setToOneTarget("auditLogPoints", auditLogPoints, true);
    }

    public AuditLogPoints getAuditLogPoints() {
        return (AuditLogPoints)readProperty("auditLogPoints");
    }


}
