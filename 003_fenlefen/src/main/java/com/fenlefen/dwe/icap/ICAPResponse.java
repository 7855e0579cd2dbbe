/*
 * ICAP response carrying the encapsulated message headers and an error-response string.
 */
package com.fenlefen.dwe.icap;

import com.fenlefen.dwe.http.Response;
import com.fenlefen.mime.HeaderSet;

public class ICAPResponse extends Response
{
	public HeaderSet messageHeaders;
	public String errorResponse;
}
