/*
 * Multi-valued header operations shared by HeaderSet and the query-string set that holds form
 * parameters.
 */
package com.fenlefen.mime;

import java.util.Iterator;

public interface Headers {
	public void setHeader(String name, String value);
	
	public void addHeader(String name, String value);
	
	public Iterator<String> getHeaders(String name);

	public int getHeadersSize(String name);

	public Iterator<String> getHeaderNames();
	
}
