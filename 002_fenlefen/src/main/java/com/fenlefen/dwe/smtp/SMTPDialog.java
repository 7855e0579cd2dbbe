/*
 * Java view of a native SMTP dialog: every accessor is a native method that reads or updates
 * dialog state on the native side, and the HELO, MAIL, RCPT, DATA and AUTH plugins read and write
 * the dialog through them.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.dwe.ContentSource;
import com.fenlefen.dwe.http.Transaction;

import java.util.ArrayList;

/*
 * This class represents the native object that handles the native SMTP transaction.
 */
public class SMTPDialog extends Transaction
{
    /**
     * Package-private; the cookie is passed unchanged to Transaction.
     */
    SMTPDialog(long cookie)
    {
        super( cookie );
    }

    public native String getDomain();
    
    public native void setDomain(String domain);
    
    public native void setGreeting(String greeting);

    public native String getAuthUsername();

    public native String getAuthPassword();
 
    public native String getMailFrom();
 
    public native void setMailFrom(String mailFrom);

    public native ArrayList<String> getRecipients();
    
    public native void setRecipient(String recipient);
    
    public native ContentSource getMailData();
 
    public native String getSMTPInboundPort();
    
    public native String getSMTPInboundProtocolType();
}
