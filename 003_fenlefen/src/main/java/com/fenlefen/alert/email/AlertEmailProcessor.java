/*
 * Sends each alert's text as one email through SendEmail. configure reads the server, port,
 * connection type, addresses, optional subject and optional credentials from the alert entity.
 * process then returns without sending when to, smtp or from is null or empty.
 */
package com.fenlefen.alert.email;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.circuit.smtp.SendEmail;
import com.fenlefen.common.ResourceBase;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;

/**
 * Implementation of an EMail Alert based on the generic AlertMessage
 * interface. It supports SMTP authentication.
 *
 */
public class AlertEmailProcessor extends AlertBaseProcessor {
    private static final String EMAIL_ALERT_SUBJECT = "EMAIL_ALERT_SUBJECT";

    ResourceBase bundle = new ResourceBase(getClass());

    // SMTP server
    private String smtp = ""; 
    private String port = "";
    private String connectionType = "";
    // Receiver
    private String to = ""; 
    // Sender
    private String from = "";
    /**
     * The default subject is looked up in the resource bundle. Field initializers run in
     * declaration order, so bundle must stay declared above this line or __ would dereference a
     * null bundle.
     */
    private String subject = __(EMAIL_ALERT_SUBJECT);
    
    private SendEmail.Authenticator authenticator = null;
    private boolean mailDebugOn = false;

    public void configure(EntityStore es, Entity obj, PasswordCipher cipher)
            throws EntityStoreException {

        this.smtp = obj.getStringValue("smtp");
        this.to = obj.getStringValue("to");
        this.from = obj.getStringValue("from");
        if (obj.containsKey("subject"))
            this.subject = obj.getStringValue("subject");
        this.mailDebugOn = obj.getBooleanValue("mailDebugOn");
        this.port = obj.getStringValue("port");
        this.connectionType = obj.getStringValue("connectionType");
        // Authentication is set up only when both keys are present. The password is stored
        // encrypted as binary and decrypted with the supplied cipher. If decryption fails, the
        // error is traced and authenticator keeps its previous value, which is null unless set by
        // an earlier configure, so mail is then sent without authentication.
        if (obj.containsKey("username") && obj.containsKey("password")) {
            try {
                String username = obj.getStringValue("username");
                byte password[] = obj.getBinaryValue("password");
                password = cipher.decrypt(password);
                authenticator = new SendEmail.Authenticator(username, new String(password));
            } catch (GeneralSecurityException exp) {
                Trace.error(exp);
            }
        }
    }

    public void process(AlertMessage message) {
        if (to == null || to.length() <= 0)
            return;

        // Dispatch alert via email to the configured delivery system
        if (smtp == null || smtp.length() <= 0)
            return;

        // Cannot send if there is no 'from' specified.
        if (from == null || from.length() <= 0)
            return;

        // A new SendEmail is built for each alert from the current fields, so a later configure
        // takes effect on the next alert.
        SendEmail mail = new SendEmail(smtp, authenticator, mailDebugOn, port, connectionType);
        mail.send(to, from, subject, message.getAlertMessage());
    }

    // Helper to get value from the resource bundle
    public String __(String name) {
        return this.bundle.getResourceString(name);
    }
}
