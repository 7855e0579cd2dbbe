package com.fenlefen.dwe.smtp;

import com.fenlefen.dwe.ByteArrayContentSource;
import com.fenlefen.dwe.ContentSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An SMTP dialogue as the native SMTP listener keeps it: what the client said so far, and what
 * the command plugins set back into it.
 */
class HostDialog extends SMTPDialog {
    String domain;
    String greeting;
    String user;
    String password;
    String mailFrom;
    final ArrayList<String> recipients = new ArrayList<String>();
    String mailData;

    HostDialog() {
        super(0);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public String getAuthUsername() {
        return user;
    }

    public String getAuthPassword() {
        return password;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public ArrayList<String> getRecipients() {
        return new ArrayList<String>(recipients);
    }

    /** Sets the recipient of the RCPT command being handled: the last one given. */
    public void setRecipient(String recipient) {
        recipients.set(recipients.size() - 1, recipient);
    }

    public ContentSource getMailData() {
        return new ByteArrayContentSource(mailData.getBytes(StandardCharsets.ISO_8859_1));
    }

    public String getSMTPInboundPort() {
        return "8025";
    }

    public String getSMTPInboundProtocolType() {
        return "ESMTP";
    }
}
