package com.fenlefen.dwe.http;

import com.fenlefen.mime.HeaderSet;

/** An HTTP transaction.
 *<p>
 * This object represents either a client or a server HTTP
 * transaction. The semantics of the transaction will depend upon the
 * actual object being referenced.
 */
public abstract class HTTPTransaction
	extends Transaction
{
	/**
	 * Subclasses pass the native transaction handle through unchanged.
	 */
	protected HTTPTransaction(long cookie) { super(cookie); }

	/** Add a header to the header set.
	 *@param name the header name.
	 *@param value the header value.
	 */
	public native void setHeader(String name, String value);

	/** Get the headers for this transaction.
	 *@return a header containing the transaction headers.
	 */
	public native HeaderSet getHeaders();
}
