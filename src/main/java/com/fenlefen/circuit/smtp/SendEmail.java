package com.fenlefen.circuit.smtp;

import com.fenlefen.trace.Trace;

import javax.mail.PasswordAuthentication;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Sends a mail, with optional attachments, through an SMTP server. The connection type is
 * "SSL" for SMTP over SSL, "TLS" for STARTTLS, anything else for a plain connection. Several
 * recipients are separated by ";" or ",".
 */
public class SendEmail {

    /**
     * User name and password to log in to the SMTP server.
     */
    public static class Authenticator extends javax.mail.Authenticator {
        private PasswordAuthentication authentication;

        public Authenticator(String username, String password) {
            authentication = new PasswordAuthentication(username, password);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return authentication;
        }
    }

    private String smtpHost;
    private Authenticator authenticator;
    private boolean mailDebug;
    private String port;
    private String connectionType;

    public SendEmail(String smtpHost, Authenticator authenticator, boolean mailDebug, String port, String connectionType) {
        this.smtpHost = smtpHost;
        this.authenticator = authenticator;
        this.mailDebug = mailDebug;
        this.port = port;
        this.connectionType = connectionType;
    }

    public void send(String to, String from, String subject, String msgText) {
        send(to, from, subject, msgText, null, null);
    }

    public void send(String to, String from, String subject, String msgText, String attachmentFile) {
        EmailAttachment[] attachments = null;
        if (attachmentFile != null) {
            EmailAttachment attachment = new EmailAttachment();
            attachment.setPath(attachmentFile);
            attachments = new EmailAttachment[] {attachment};
        }
        send(to, from, subject, msgText, null, attachments);
    }

    /**
     * Sends msgText as the plain text body, and htmlText, when given, as its HTML alternative.
     * A failure is traced and the mail is not sent.
     */
    public void send(String to, String from, String subject, String msgText, String htmlText, EmailAttachment[] attachments) {
        try {
            HtmlEmail email = new HtmlEmail();
            email.setHostName(smtpHost);
            if (port != null && port.trim().length() > 0) {
                if ("SSL".equalsIgnoreCase(connectionType))
                    email.setSslSmtpPort(port.trim());
                else
                    email.setSmtpPort(Integer.parseInt(port.trim()));
            }
            if ("SSL".equalsIgnoreCase(connectionType))
                email.setSSLOnConnect(true);
            else if ("TLS".equalsIgnoreCase(connectionType))
                email.setStartTLSRequired(true);
            if (authenticator != null)
                email.setAuthenticator(authenticator);
            email.setDebug(mailDebug);
            email.setFrom(from);
            for (String recipient : to.split("[;,]")) {
                if (recipient.trim().length() > 0)
                    email.addTo(recipient.trim());
            }
            email.setSubject(subject);
            if (msgText != null && msgText.length() > 0)
                email.setTextMsg(msgText);
            if (htmlText != null)
                email.setHtmlMsg(htmlText);
            if (attachments != null) {
                for (EmailAttachment attachment : attachments)
                    email.attach(attachment);
            }
            email.send();
        } catch (EmailException | RuntimeException e) {
            Trace.error("Failed to send mail '" + subject + "' to " + to + " through " + smtpHost, e);
        }
    }
}
