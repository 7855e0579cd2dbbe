/*
 * Wraps a native SMTP protocol handle; the public constructor gets it from nativeConstruct, and
 * the private one takes an existing handle.
 */
package com.fenlefen.dwe.smtp;

import com.fenlefen.dwe.Protocol;

public class SMTPProtocol extends Protocol {
    public SMTPProtocol() {
        super(nativeConstruct());
    }

    static native long nativeConstruct();

    @SuppressWarnings("unused")
	private SMTPProtocol(long cookie) {
        super(cookie);
    }
}
