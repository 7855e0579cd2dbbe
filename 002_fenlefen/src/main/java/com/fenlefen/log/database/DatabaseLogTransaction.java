/*
 * Writes one message's log points, optionally with payload and a running signature, to the audit
 * tables on one JDBC connection, committing when the message completes. The constructor prepares
 * the log point and payload inserts. `setProcessId` and `initSign` must come before `writeLog` so
 * the process column and signature cover every value. Each `add*` helper both binds a parameter
 * and, when signing, feeds that value plus a separator into the signer, so binding order is also
 * signing order. `onMessageCompletion` stores the signature, closes the statements, commits and
 * always closes the connection, so an instance serves a single transaction.
 */
package com.fenlefen.log.database;

import com.fenlefen.circuit.Message;
import com.fenlefen.circuit.MessageListenerAdapter;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.log.LogMsg;
import com.fenlefen.log.LogUtility;
import com.fenlefen.security.openssl.OSSLProvider;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A message listener that writes log points, optionally with their payload
 * and a signature, to the audit log database within one transaction that is
 * committed on message completion.
 */
public class DatabaseLogTransaction extends MessageListenerAdapter {

    /**
     * Set only by `initSign` and written into the signature row.
     */
    private String messageId;
    private Signature dbSigner;
    private Connection dbConnection;
    private PreparedStatement insertLogpointStatement;
    private PreparedStatement insertPayloadStatement;

    /**
     * Stays -1 unless `setProcessId` is called, and is written both to each log point and to the
     * signature row.
     */
    private int processId = -1;


    public void setProcessId(int processID) {
        this.processId = processID;
    }

    private void addTimestamp(PreparedStatement stmt, int pos, Timestamp ts)
            throws SQLException, SignatureException, UnsupportedEncodingException {
        stmt.setTimestamp(pos, ts);
        // Clearing the nanoseconds removes the whole fractional second from `getTime()`. For
        // example, 1234567 ms signs as "1234000", while `addLong` signs the full 1234567.
        if (dbSigner != null) {
            // drop the nanoseconds before signing
            ts.setNanos(0);
            // sign the number of milliseconds
            String s = String.valueOf(ts.getTime());
            updateSignature(s.getBytes(DatabaseLogger.LOGGING_CHARSET));
        }
    }

    private void addString(PreparedStatement stmt, int pos, String s)
            throws UnsupportedEncodingException, SQLException, SignatureException {
        stmt.setString(pos, s);
        if (dbSigner != null) {
            // A null string is signed as no bytes but still followed by the separator, so null and
            // "" give the same signature input.
            byte[] update = s == null ? new byte[0] : s.getBytes(DatabaseLogger.LOGGING_CHARSET);
            updateSignature(update);
        }
    }

    private void addInt(PreparedStatement stmt, int pos, int value)
            throws NumberFormatException, SQLException, SignatureException, UnsupportedEncodingException {
        // The int is bound as its decimal text, and that same text is what gets signed.
        addString(stmt, pos, Integer.toString(value));
    }

    private void addLong(PreparedStatement stmt, int pos, long value) throws SQLException, SignatureException {
        stmt.setLong(pos, value);
        if (dbSigner != null) {
            // The signed form is the decimal text of the value, while the column gets the numeric
            // value.
            updateSignature(Long.valueOf(value).toString().getBytes());
        }
    }

    private void addBytes(PreparedStatement stmt, int pos, byte[] content) throws SQLException, SignatureException {
        stmt.setBytes(pos, content);
        if (dbSigner != null) {
            // Byte content is signed exactly as bound, with no text conversion.
            updateSignature(content);
        }
    }

    /**
     * Level 2 maps to 1, level 0 maps to 2, and every other level maps to 3.
     */
    private static int mapToDBLevel(int logLevel) {
        if (logLevel == 2) {
            return 1;
        } else if (logLevel == 0) {
            return 2;
        } else // all remaining log levels
            return 3;
    }


    /**
     * Writes the log message to the database.
     */
    void writeLog(LogMsg msg, Message m, boolean includePayload)
            throws IOException, SQLException, GeneralSecurityException, EntityStoreException {

        // Execute Statement to insert text part of log

        // Insert core log message
        addString(insertLogpointStatement, 1, msg.getMessageID());

        // Truncate big log message
        String logText = msg.getLogText();
        // Text of 1024 characters or more keeps its first 1024, so 1500 characters become 1024 and
        // exactly 1024 is unchanged. A null text would throw here.
        int maxIndex = 1024;
        if (logText.length() >= maxIndex) {
            logText = logText.substring(0, maxIndex);
        }
        // Parameters 2 to 9 follow in a fixed order: text, level, timestamp, milliseconds, filter
        // name, filter type, process id, and category at 9. Reordering them changes both the
        // column mapping and the signature.
        int pos = 2;
        addString(insertLogpointStatement, pos++, logText);
        addInt(insertLogpointStatement, pos++, mapToDBLevel(msg.getLevel()));
        // Timestamp as SQL timestamp
        addTimestamp(insertLogpointStatement, pos++, new Timestamp(msg.getTimeStamp()));
        // Timestamp as long milliseconds
        addLong(insertLogpointStatement, pos++, msg.getTimeStamp());
        // FilterName
        addString(insertLogpointStatement, pos++, msg.getFilterName());
        addString(insertLogpointStatement, pos++, msg.getFilterType());
        addInt(insertLogpointStatement, pos++, this.processId);

        // Category
        addString(insertLogpointStatement, pos, msg.getCategory());

        if (includePayload) {
            // Now log message payload parts.
            ByteArrayOutputStream headerOS = new ByteArrayOutputStream();
            // Headers and body are serialised into memory buffers and then bound as payload
            // parameters 1 and 2.
            LogUtility.getHeaders(m, headerOS);

            ByteArrayOutputStream bodyOS = new ByteArrayOutputStream();
            LogUtility.getBody(m, bodyOS, 64);

            // Insert header, body and high level values
            addBytes(insertPayloadStatement, 1, headerOS.toByteArray());
            addBytes(insertPayloadStatement, 2, bodyOS.toByteArray());

            // The presence of a request verb decides whether parameters 3 to 5 hold HTTP request
            // details or three nulls; both branches still sign three separators.
            String httpRequestVerb = (String) m.get("http.request.verb");

            pos = 3;
            if (httpRequestVerb != null) {
                String httpRequestURI = (String) m.get("http.request.rawURI");
                String httpRequestVersion = (String) m.get("http.request.version");
                addString(insertPayloadStatement, pos++, httpRequestVerb);
                addString(insertPayloadStatement, pos++, httpRequestURI);
                addString(insertPayloadStatement, pos, httpRequestVersion);
            } else {
                // not an http request, all nulls
                addString(insertPayloadStatement, pos++, null);
                addString(insertPayloadStatement, pos++, null);
                addString(insertPayloadStatement, pos, null);
            }

            // Both inserts run on the same connection and stay uncommitted until
            // `onMessageCompletion` commits.
            insertLogpointStatement.execute();
            insertPayloadStatement.execute();
        } else {
            insertLogpointStatement.execute();
        }
    }


    /**
     * Creates the listener and sets up basic SQL statements to create audit
     * log.
     */
    public DatabaseLogTransaction(DatabaseLogger logger, Connection conn) throws SQLException {

        // A null connection or a logger lacking either insert statement is rejected before
        // anything is prepared.
        if (conn == null) {
            throw new IllegalArgumentException(
                    "Cannot create database log transaction, no connection to a database.");
        }

        if (logger.insertLogPointSQL == null || logger.insertPayloadSQL == null) {
            throw new IllegalArgumentException(
                    "Cannot create database log transaction, Database Logger is misconfigured.");
        }

        this.dbConnection = conn;
        // Both statements are prepared once here and rebound on each `writeLog` call.
        insertLogpointStatement = dbConnection.prepareStatement(logger.insertLogPointSQL);
        insertPayloadStatement = dbConnection.prepareStatement(logger.insertPayloadSQL);
    }



    /**
     * Sets up the private key for signing the audit log
     * 
     * @param messageID The message ID is used in the signature entry writing, so
     *        needs to be associated with the transaction.
     */
    public void initSign(String messageID, PrivateKey key) {
        try {
            this.messageId = messageID;
            // Any failure to get the provider's signer or to initialise it with the key is
            // rethrown as an `Error`.
            dbSigner = Signature.getInstance("SHA1withRSA", OSSLProvider.getInstance());
            dbSigner.initSign(key);
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    /**
     * Updates the signature with the data, followed by the record
     * separator.
     * 
     * @param dataToUpdate
     * @throws SignatureException
     */
    private void updateSignature(byte[] dataToUpdate) throws SignatureException {
        dbSigner.update(dataToUpdate);
        // The separator after every value makes value boundaries part of the signed data, so
        // "ab","c" and "a","bc" sign differently.
        dbSigner.update(DatabaseLogger.signatureSeparator);
    }

    /**
     * Writes the signature and closes the transaction.
     */
    public void onMessageCompletion(Message message) {
        try {
            try {

                // One signature covers all values fed since `initSign`, across every `writeLog`
                // call, and is stored as a single row per transaction.
                if (dbSigner != null) {
                    // need to sign. Sign and write to a separate table.
                    byte[] signedData = dbSigner.sign();
                    PreparedStatement insertSignatureStatement =
                            dbConnection.prepareStatement(
                                    "INSERT INTO audit_log_sign (ProcessID, MessageID, Signature) VALUES(?,?,?)");

                    int index = 1;

                    insertSignatureStatement.setInt(index++, this.processId);
                    insertSignatureStatement.setString(index++, this.messageId);
                    insertSignatureStatement.setBytes(index++, signedData);
                    if (Trace.isVerboseEnabled()) {
                        StringBuilder sb = new StringBuilder(
                                "DB: Inserting signature: messageId=" + messageId + "; signedData=");
                        for (int i = 0; i < signedData.length; i++) {
                            // `toHexString` sign-extends negative bytes, so a byte of -1 appears
                            // as "ffffffff" in this trace.
                            sb.append(Integer.toHexString(signedData[i]) + ", ");
                        }
                        Trace.trace(sb.toString(), 6);
                    }
                    insertSignatureStatement.execute();
                    insertSignatureStatement.close();

                }
                insertLogpointStatement.close();
                insertPayloadStatement.close();
                // The commit runs only after the signature insert and the statement closes
                // succeed; any exception on the way is rethrown as an `Error`.
                dbConnection.commit();
            }

            catch (Exception e) {
                throw new Error(e);
            }

        } finally {
            try {
                // The connection is closed whether or not the commit happened, so the instance
                // cannot be used again.
                dbConnection.close();
            } catch (SQLException sqe) {
                throw new Error(sqe);
            }



        }
    }

}
