package com.fenlefen.security.sig;

import com.fenlefen.mime.Body;

/**
 * The parts of a message that a signature template works on: the SOAP part of the message body.
 */
public class TemplateMessageDetails {
	public Body soap;
}
