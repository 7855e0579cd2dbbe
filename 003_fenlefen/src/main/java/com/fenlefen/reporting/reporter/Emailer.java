/*
 * Mails a report file as a single attachment, using a recipient, sender and subject that are fixed
 * when the object is built, on top of the SendEmail transport.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.circuit.smtp.SendEmail;

import org.apache.commons.mail.EmailAttachment;

public class Emailer extends SendEmail {
	public String emailFrom;
	public String emailTo;
	public String emailSubject;
	
	public Emailer(String smtpHost, Authenticator smtpAuthenticator, boolean mailDebug, String smtpPort, String smtpType, String emailTo, String emailFrom, String emailSubject) {
		super(smtpHost, smtpAuthenticator, mailDebug, smtpPort, smtpType);
		this.emailFrom = emailFrom;
		this.emailTo = emailTo;
		this.emailSubject = emailSubject;
	}
	
	/**
	 * Sends with the recipient, sender and subject given to the constructor, so a caller only
	 * supplies the body and the file path.
	 */
	public void send(String message, String attachmentFile) {
		send(emailTo, emailFrom, emailSubject, message, attachmentFile);
	}
	
	public void send(String to, String from, String subject, String message, String attachmentFile) {
		// Wraps the file path in one attachment and passes it to SendEmail as a one-element array.
		EmailAttachment attachment = new EmailAttachment();
		attachment.setPath(attachmentFile);
		super.send(to, from, subject, message, new EmailAttachment[] { attachment });
	}
};
