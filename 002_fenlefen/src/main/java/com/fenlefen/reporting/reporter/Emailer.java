/*
 * Sends reports by email, with one attached file per message. It stores a default recipient,
 * sender and subject, which the two-argument send fills in. The five-argument send wraps the file
 * path in an EmailAttachment and passes it to the inherited send.
 */
package com.fenlefen.reporting.reporter;

import com.fenlefen.circuit.smtp.SendEmail;

import org.apache.commons.mail2.EmailAttachment;

public class Emailer extends SendEmail
{
   public String emailFrom;
   public String emailTo;
   public String emailSubject;

   /**
    * The constructor takes emailTo before emailFrom, which is the reverse of the field order.
    */
   public Emailer (String smtpHost, Authenticator authenticator, boolean mailDebug, String port, String connectionType,
                   String emailTo, String emailFrom, String subject)
   {
      super (smtpHost, authenticator, mailDebug, port, connectionType);

      this.emailFrom = emailFrom;
      this.emailTo = emailTo;
      this.emailSubject = subject;
   }

   public void send (String msgText, String attachmentFile)
   {
      send (this.emailTo, this.emailFrom, this.emailSubject, msgText, attachmentFile);
   }

   public void send (String to, String from, String subject, String msgText, String attachmentFile)
   {
      EmailAttachment attachment = new EmailAttachment ();
      attachment.setPath (attachmentFile);
      // A single-element array is passed, and null fills the argument just before it.
      super.send (to, from, subject, msgText, null, new EmailAttachment [] {attachment});
   }
}
