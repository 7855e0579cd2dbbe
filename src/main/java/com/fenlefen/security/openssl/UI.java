package com.fenlefen.security.openssl;

/**
 * A conversation through which a crypto engine asks for what it needs (a PIN, a passphrase): the
 * engine writes a challenge and reads the answer.
 */
public abstract class UI {
	public abstract boolean open();

	public abstract boolean close();

	public abstract boolean flush();

	public abstract boolean writeString(String challenge);

	public abstract String readString();
}
