package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Represents a HTTP form body.
 */

public class FormURLEncodedBody extends Body
{
    public static final String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final ContentType CT_APPLICATION_FORM_URL_ENCODED = new ContentType(ContentType.Authority.MIME,APPLICATION_FORM_URL_ENCODED);

    private QueryStringHeaderSet qsParams = new QueryStringHeaderSet();
    private boolean encode = true;

    /**
     * Parsing is lazy, so reading the parameters triggers the parse of the source the first time.
     */
    public QueryStringHeaderSet getParameters() throws IOException
    {
    	try {
    		parse();
    	}
    	catch(IOException io)
    	{
    		throw io;
    	}
    	
    	return qsParams;
    }
    
    /**
     * The charset comes from the parsed Content-Type header and defaults to utf-8 when absent.
     */
    private String getEncoding() {
    	ContentType ct = null;
    	if(getHeaders() != null)
    	{
	    	ct = (ContentType) getHeaders().getParsed(ContentType.parser);
	    	if(ct != null) {
	    		String encoding = ct.get("charset");
	    		if(encoding != null) return encoding;
	    	}
    	}
    		
    	return "utf-8";
    }
    
 	public static Headers parseParams(String parameters, String encoding) throws IOException 
 	{
 		Headers params = new QueryStringHeaderSet();
 		if(parameters != null && parameters.length() > 0) {
    		parseParameters(new StringReader(parameters), params, encoding);
    	}

 		return params;
 	}
 	
 	private static void parseParameters(final Reader parameters, Headers params, String encoding)
 					throws UnsupportedEncodingException, IOException
 	{
		encoding = encoding == null ? "utf-8" : encoding;
		final Scanner scanner = new Scanner(parameters);
 		
		try {
			scanner.useDelimiter("&");
			String pair = "";
			String[] nameValue = null;
			String name = null;
			String value = null;
			while(scanner.hasNext()) {
				pair = scanner.next();
				nameValue = splitParam(pair);
				// URLDecoder turns '+' into a space. For example, "q=a+b%3D" yields name "q" and
				// value "a b=".
				name = URLDecoder.decode(nameValue[0], encoding);
				value = "";

				// A pair without '=' gets an empty value, so "a&b=1" gives a="" and b="1". Because
				// splitParam limits the split to two, "a=b=c" gives a="b=c".
				if(nameValue.length == 2)
				{
					value = URLDecoder.decode(nameValue[1], encoding);
				}

		    	params.addHeader(name, value);
			}
		} finally {
			scanner.close();
		}
 	}
 	
 	/**
	 * Splits a key=value parameter into a String array.
	 * 
	 * E.g. input: "hello=world" -> output: {"hello", "world"}
	 * 
	 * If input is: "hello" -> output: {"hello"}
	 * 
	 * Also prints warning if invalid key=value pair.
	 * 
	 * Sample usage: nameValue[0] - name, nameValue[1] - value
	 * 
	 * @param pair - key=value
	 * @throws IOException
	 * @return Name/value 
	 */
	public static String[] splitParam(String pair) throws IOException
	{
		String[] nameValue = pair.split("=", 2);		
		if(nameValue.length < 2)
		{
			Trace.debug("Non-Pair Querystring parameter found : " + pair);
		}
		return nameValue;
	}
    
	@Override
	public boolean contentAvailable() {
		// Content counts as available when there is no source or at least one parameter exists. A
		// source that parses to no parameters is read again on each parse().
		return (getSource() == null || (qsParams.map.size() > 0)) ? true : false;
	}
	
    //
    // Factory support
    //

    public static final class Factory implements BodyFactory {
        /**
         * Called when the parser needs to construct a FormURLEncodedBody
         *
         * @param headers {@link HeaderSet} that contains the header elements
         * @param ct {@link ContentType} that contains the corresponding content type details
         */
    	public Body createBodypart(HeaderSet headers, ContentType ct)
    	{
    		return new FormURLEncodedBody(headers, ct, new QueryStringHeaderSet());
    	}
    }

    /**
     * Create an empty msg
     */
    public static FormURLEncodedBody createBody() {
        HeaderSet headers = new HeaderSet();
        headers.addHeader("Content-Type", APPLICATION_FORM_URL_ENCODED);
        return new FormURLEncodedBody(headers, CT_APPLICATION_FORM_URL_ENCODED, new QueryStringHeaderSet());
    }

    
	/**
	 * Creates a form body representation with the specified params and form headers.
	 * @param headers
	 * @param contentType
	 * @param params
	 */
	public FormURLEncodedBody(HeaderSet headers, ContentType contentType, QueryStringHeaderSet params)
	{
		super(headers, contentType);
		// A null params argument keeps the default empty set.
		if(params != null) qsParams = params;
	}

	public FormURLEncodedBody(HeaderSet headers, ContentType contentType, QueryStringHeaderSet params, boolean encode)
	{
		super(headers, contentType);
		this.encode = encode;
		if(params != null) qsParams = params;
	}

	public static Map<String, QueryStringHeaderSet.QueryStringHeader> getParams(Message m) throws IOException {
		FormURLEncodedBody body = locate(m);
		// Parses the source, if any, before reading the field, as getParameters() does.
		body.parse();
		return body.qsParams.map;
	}
	
	public static FormURLEncodedBody locate(Message m) throws IOException {
		Body root = (Body)m.get("content.body");
		if(root == null) throw new IOException("no HTTP content in message");
		try {
			FormURLEncodedBody form = null;
			// For a compound body the form is taken from its start part. A body of any other class
			// surfaces as an IOException with the cast failure as cause.
			if (root instanceof CompoundBody) {
				CompoundBody compound = (CompoundBody) root;
				form = (FormURLEncodedBody) compound.getStartPart();
			} else {
				form = (FormURLEncodedBody) root;
			}
			return form;
		} catch (ClassCastException cce) {
			IOException ioe = new IOException("No form body");
			ioe.initCause(cce);
			throw ioe;
		}
	}
	
	/**
	 * Write content method invoked by the superclass to write out the parameters
	 * as form data using the charset from the Content-Type header, or utf-8
	 * by default
	 * @param os
	 * @param flags
	 * @throws IOException
	 */
	@Override
	public void writeContent(OutputStream os, int flags) throws IOException 
	{
		formEncode(os, getEncoding());
	}
	
	public void formEncode(OutputStream into, String encoding) throws IOException 
	{
		boolean first = true;

		if(qsParams == null) return;
		
		// Output order follows the key order of the underlying map.
		Iterator<String> it = qsParams.map.keySet().iterator();

		while(it.hasNext())
		{
			// '&' separates names here, and the inner loop separates repeated values. For example,
			// a=[1,2] and b=[3] give "a=1&a=2&b=3".
			if(first) first = false;
			else into.write('&');

			String name = it.next();
			Iterator<String> values = qsParams.getHeaders(name);
			while(values.hasNext())
			{
				// With encode false, names and values are written unescaped, as bytes in the
				// given charset.
				into.write(encode ? URLEncoder.encode(name, encoding).getBytes() : name.getBytes(encoding));
				into.write('=');
				into.write(encode ? URLEncoder.encode(values.next(), encoding).getBytes() : values.next().getBytes(encoding));
				if(values.hasNext()) into.write('&');
			}
		}
	}

	
	@Override
	protected void parse(InputStream is) throws IOException
	{
		String encoding = getEncoding();
		parseParameters(new InputStreamReader(is, encoding), qsParams, encoding);
	}
	
	protected void purgeContent()
	{
		qsParams.purgeContent();
	}

	public static void main(String[] args)
	{
		final String test = "name=select+name+from+vs_users+where+password%3D'fred'++%3b++insErt+into+vs_users(username,password)+values('hacker','pass')%3b";
		try {
			Headers params = new QueryStringHeaderSet();
			parseParameters(new StringReader(test), params, null);
			
			Iterator<String> names = params.getHeaderNames();
			while(names.hasNext()) {
				final String name = names.next();
				final Iterator<String> values = params.getHeaders(name);
				while(values.hasNext()) {
					final String value = values.next();
					System.out.println(name + " === " + value);
				}
			}
			
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
