/*
 * Sends an email with one file attachment through the inherited SMTP sender. The recipient, sender
 * and subject fixed at construction are used by the short send overload.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.circuit.smtp.SendEmail;

import org.apache.commons.mail.EmailAttachment;

/**
 * 
 * Class used to send email using SMTP using Apache commons mail
 *
 */
public class Emailer extends SendEmail {

    public String emailFrom;
    public String emailTo;
    public String emailSubject;

    public Emailer(String smtpHost, Authenticator authenticator, boolean mailDebug, String port, String connectionType,
            String emailTo, String emailFrom, String subject) {
        super(smtpHost, authenticator, mailDebug, port, connectionType);
        this.emailFrom = emailFrom;
        this.emailTo = emailTo;
        this.emailSubject = subject;
    }

    /**
     * Callers pass only the body and attachment path, and the stored recipient, sender and subject
     * fill in the rest.
     */
    public void send(String msgText, String attachmentFile) {
        send(emailTo, emailFrom, emailSubject, msgText, attachmentFile);
    }

    @Override
    public void send(String to, String from, String subject, String msgText, String attachmentFile) {
        // Each call wraps the given path in a single attachment, so exactly one file is always
        // attached.
        EmailAttachment att = new EmailAttachment();
        att.setPath(attachmentFile);
        super.send(to, from, subject, msgText, null, new EmailAttachment[]{att});
    }

}
