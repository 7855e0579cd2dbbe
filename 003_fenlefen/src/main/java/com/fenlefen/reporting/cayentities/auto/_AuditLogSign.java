/*
 * Base persistent object for a signature record, with accessors that go through Cayenne. The
 * signature is read and written as a byte-array attribute. The process is a to-one relationship
 * set with reverse-relationship updating turned on. The key columns are MessageID and ProcessID.
 */
package com.fenlefen.reporting.cayentities.auto;

import com.fenlefen.reporting.cayentities.Processes;

import org.apache.cayenne.CayenneDataObject;

public abstract class _AuditLogSign extends CayenneDataObject {

    public static final String SIGNATURE_PROPERTY = "signature";
    public static final String PROCESS_PROPERTY = "process";

    public static final String MESSAGE_ID_PK_COLUMN = "MessageID";
    public static final String PROCESS_ID_PK_COLUMN = "ProcessID";

    public void setSignature(byte[] signature) {
        writeProperty("signature", signature);
    }
    public byte[] getSignature() {
        return (byte[])readProperty("signature");
    }

    public void setProcess(Processes process) {
        setToOneTarget("process", process, true);
    }

    public Processes getProcess() {
        return (Processes)readProperty("process");
    }


}
