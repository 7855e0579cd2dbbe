/*
 * An event type for one websocket frame, adding frame and peer fields to the transaction event.
 * Callers set each public field per leg, and instance() is supplied natively.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.TXNEventType;
import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;

public class WebsockEvent extends TXNEventType
{
    public WebsockEvent(long cookie)
    {
        super(cookie);
    }
    
    public StringField   origin;
    public StringField   opcode;
    public IntegerField  mask;   
    public IntegerField  length;
    public StringField   wsPeerRemoteAddr;
    public StringField   wsPeerLocalAddr;
    public StringField   wsPeerRemotePort;
    public StringField   wsPeerLocalPort;
    public StringField   uri;

    
    public native static WebsockEvent instance();
}
