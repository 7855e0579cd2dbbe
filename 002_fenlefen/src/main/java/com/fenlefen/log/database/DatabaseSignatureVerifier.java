/*
 * Recomputes an audit trail signature from stored log rows and checks it against a stored
 * signature. generateSignature reads every log point for one message id in ID order, left-joined
 * to its payload, and feeds each column to a Signature as bytes followed by the shared separator.
 * verifySignature initialises verification with a public key and then runs that feed. main is a
 * command-line entry point that reads signatures from audit_log_sign and prints a result for each
 * row.
 */
package com.fenlefen.log.database;

import com.fenlefen.security.pem.PEM;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public abstract class DatabaseSignatureVerifier {
  
  /**
   * Ordering by lp.ID replays the rows in insertion order; the signature only matches if the rows
   * and columns arrive in the order the logger signed them.
   */
  private static final String GET_MESSAGE_TO_VALIDATE = "SELECT lp.ID, lp.MessageID msgID, lp.text, lp.loglevel, lp.logtimeStamp, lp.logtimemillis, lp.filtername, lp.filtertype, lp.ProcessID, lp.FilterCategory, mp.AuditLogPointsID, mp.messageBody, mp.messageHeader, mp.httpRequestverb, mp.httpRequestURI, mp.httpRequestVersion from audit_log_points lp" + 
      " LEFT OUTER JOIN audit_message_payload mp on lp.ID = mp.AuditLogPointsID where lp.MessageID=? order by lp.ID";  
  
  
  private static void updateTimestamp(Signature sig, Timestamp ts) throws SignatureException, UnsupportedEncodingException {
      // Clearing nanos drops the fractional second, so 12:00:00.750 yields a getTime value ending
      // in 000; this also changes the Timestamp passed in.
      ts.setNanos(0);
      updateString(sig, String.valueOf(ts.getTime()));
  }
  
  private static void updateString(Signature sig, String value) throws SignatureException, UnsupportedEncodingException {
      // A null column becomes an empty array, so it still contributes a separator to the signed
      // bytes.
      updateBytes(sig, value == null ? new byte[0] : value.getBytes(DatabaseLogger.LOGGING_CHARSET));
  }
  
  private static void updateInt(Signature sig, int value) throws SignatureException, UnsupportedEncodingException {
      updateString(sig, Integer.toString(value));
  }
  
  private static void updateLong(Signature sig, long value) throws SignatureException {
      // Encodes with the platform default charset instead of LOGGING_CHARSET.
      updateBytes(sig, Long.valueOf(value).toString().getBytes());
  }
  
  /**
   * Because of the separator, the fields "ab","c" and "a","bc" feed different bytes.
   */
  private static void updateBytes(Signature sig, byte[] content) throws SignatureException {
      sig.update(content);
      sig.update(DatabaseLogger.signatureSeparator);
  }
  
  private static void generateSignature(String messageId, Signature sig, Connection conn) throws SQLException, UnsupportedEncodingException, SignatureException {
      PreparedStatement logTrail = conn.prepareStatement(GET_MESSAGE_TO_VALIDATE);
      try {
      logTrail.setString(1, messageId);
      ResultSet resultSet = logTrail.executeQuery();
      while (resultSet.next()) {
          updateString(sig, resultSet.getString("msgID"));
          updateString(sig, resultSet.getString("text"));
          updateInt(sig, resultSet.getInt("loglevel"));
          Timestamp ts = resultSet.getTimestamp("logtimestamp");
          updateTimestamp(sig, ts);
          updateLong(sig, resultSet.getLong("logtimemillis"));
          updateString(sig, resultSet.getString("filtername"));
          updateString(sig, resultSet.getString("filtertype"));
          updateInt(sig, resultSet.getInt("ProcessID"));
          updateString(sig, resultSet.getString("FilterCategory"));
          byte[] mpMessageBody = resultSet.getBytes("messageBody");
          // Payload columns are signed only when the outer join found a message body.
          if (mpMessageBody != null) {
              updateBytes(sig, resultSet.getBytes("messageHeader"));
              updateBytes(sig, mpMessageBody);
              updateString(sig, resultSet.getString("httpRequestVerb"));
              updateString(sig, resultSet.getString("httpRequestURI"));
              updateString(sig, resultSet.getString("httpRequestVersion"));
          }
      }
      } finally {
          logTrail.close();
      }
  }
  
  public static boolean verifySignature(String messageId, PublicKey pubKey, byte[] sig, Connection conn) throws UnsupportedEncodingException, SQLException, GeneralSecurityException {
      Signature signature = Signature.getInstance(DatabaseLogger.SIGNATURE_ALGORITHM);
      signature.initVerify(pubKey);
      generateSignature(messageId, signature, conn);
      // Returns true only if the bytes fed above match what was signed.
      return signature.verify(sig);
  }
  
  // Arguments: db url, user, password, x509 certificate file, message id (or "all")
  
  public static void main(String[] args) throws Exception {
  	// Starting at 2 makes the pre-increments read args[3] as the certificate file and args[4] as
  	// the message id.
  	int index = 2;
    String url = args[0];
    String user = args[1];
    String pass = args[2];
    String x509 = args[++index];     
    String messageId = args[++index];
	
  	Connection db = DriverManager.getConnection(url, user, pass);
  	try (FileInputStream fis = new FileInputStream(x509)) {
  		PEM pem = new PEM(fis, null);
  		// Only the first certificate in the PEM file supplies the key.
  		PublicKey key = ((X509Certificate)pem.getCertificates().get(0)).getPublicKey();
        String queryString = "SELECT SIGNATURE, MESSAGEID FROM audit_log_sign";
        // "all", in any letter case, verifies every stored signature; any other value selects one
        // message id.
        boolean filterById = !messageId.equalsIgnoreCase("all");
        if(filterById) {
	        queryString = queryString + " WHERE MESSAGEID=?";
        }
  		PreparedStatement stmt = db.prepareStatement(queryString);
  		if(filterById) {
  			stmt.setString(1, messageId);
  		}
  		ResultSet results = stmt.executeQuery();
  		while(results.next()) {
  			byte[] signature = results.getBytes("SIGNATURE");
  			String msgId = results.getString("MESSAGEID");
  			// Each row is checked against its own message id, using the same connection for the
  			// log trail query.
  			boolean rc = verifySignature(msgId, key, signature , db);
  			System.out.println(msgId + ": " + (rc ? "VERIFIED" : "NOT VERIFIED"));
  		}
  	}
  }
}
