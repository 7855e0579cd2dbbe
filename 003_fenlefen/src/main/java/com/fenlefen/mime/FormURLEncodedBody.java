/*
 * Keeps an application/x-www-form-urlencoded body as a multi-valued name/value set. getParameters
 * and getParams call parse() before reading the set. parse(InputStream) decodes "&"-separated
 * pairs in the charset named by the Content-Type header, with utf-8 as the default. writeContent
 * encodes the set again in that same charset. locate finds the form in a message, either as the
 * whole body or as the start part of a compound body.
 */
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

/** application/x-www-form-urlencoded representation, used to convey
 * the content of HTML form elements.
 **/
public class FormURLEncodedBody extends Body {
    public final static String APPLICATION_FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    public final static ContentType CT_APPLICATION_FORM_URL_ENCODED = new ContentType(ContentType.Authority.MIME,APPLICATION_FORM_URL_ENCODED);
    
	/**
	 * The constructor replaces this default only when its argument is non-null; getParameters,
	 * getParams and formEncode all read the one object held here.
	 */
	private QueryStringHeaderSet qsParams = new QueryStringHeaderSet();

    public QueryStringHeaderSet getParameters() throws IOException {
        parse();
        return qsParams;
    }
    
    /**
     * Reads the charset parameter of the Content-Type header parsed from this body's headers. No
     * header set, no Content-Type, a Content-Type that fails to parse, or no charset parameter all
     * give "utf-8". The key is matched exactly as the parser stored it.
     */
    private String getEncoding() {
        ContentType ct = null;
        if (getHeaders() != null) {
            ct = (ContentType) getHeaders().getParsed(ContentType.parser);
            if (ct != null) {
                String encoding = (String) ct.get("charset");
                if (encoding != null)
                    return encoding;
            }
        }
        return "utf-8";                            
    }
    
    /**
     * Null or empty input returns the empty set without scanning.
     */
    public static Headers parseParams(String parameters, String encoding) throws IOException {
        Headers params = new QueryStringHeaderSet();
        if (parameters != null && parameters.length() > 0)
            parseParameters(new StringReader(parameters), params, encoding);
        return params;       
    }

    private static void parseParameters(Reader parameters, Headers params, String encoding) 
                            throws UnsupportedEncodingException, IOException
    {   
        // Splits on "&" and each pair on "=", URL-decoding both sides, so "a=1&b=x%20y+z" adds
        // a="1" and b="x y z". "a" or "a=" splits into one piece and gets value "", while "="
        // alone splits into none and "a=b=c" into three; both log and throw IOException.
        encoding = encoding == null ? "utf-8" : encoding;
        Scanner scanner = new Scanner(parameters);
        scanner.useDelimiter("&");
        while (scanner.hasNext()) {
            String pair = scanner.next();
            String nameValue[] = pair.split("=");
            if (nameValue.length == 0 || nameValue.length > 2) {
                Trace.error("bad querystring parameter: "+pair+" found in " + parameters);
                throw new IOException("bad querystring parameter: "+pair);
            }
            String name = URLDecoder.decode(nameValue[0], encoding);
            String value = "";
            if (nameValue.length == 2)
                value = URLDecoder.decode(nameValue[1], encoding);
                
            params.addHeader(name, value);
        }
        
    }
    
    /**
     * A body with no source counts as available, and so does one that already holds parameters; a
     * sourced body with nothing parsed yet reports false.
     */
    public boolean contentAvailable() {
        return getSource() == null || qsParams.map.size() > 0;
    }

    public static final class Factory implements BodyFactory {
        public Body createBodypart(HeaderSet headers, ContentType ct) {
            // Each body made by the factory starts with its own empty parameter set.
            return new FormURLEncodedBody(headers, ct, new QueryStringHeaderSet());
        }
    }

    public static FormURLEncodedBody createBody() {
        HeaderSet headers = new HeaderSet();
        // The header is a plain string with no charset, so getEncoding falls back to utf-8 for
        // bodies built here.
        headers.addHeader("Content-Type",APPLICATION_FORM_URL_ENCODED);
        FormURLEncodedBody b = new FormURLEncodedBody(headers,CT_APPLICATION_FORM_URL_ENCODED,new QueryStringHeaderSet());
        return b;
    }
    
    public FormURLEncodedBody(HeaderSet headers, ContentType contentType, QueryStringHeaderSet params) {
        super(headers, contentType);
        if (params != null)
            qsParams = params;
    }

    /**
     * Returns the live map behind the parameter set, so changes to it show in later writes of the
     * body.
     */
    public static Map<String, QueryStringHeaderSet.QueryStringHeader>getParams(Message message) throws IOException {
        FormURLEncodedBody body = locate(message);
        // Parses the source, if any, before reading the field, as getParameters() does.
        body.parse();
        return body.qsParams.map;
    }

    /**
     * Locates the Body of the Message as a FormURLEncodedBody.
     *
     * @param message The Message for which the body is searched.
     * @return The Body as a FormURLEncodedBody.
     * @throws IOException
     */
    public static FormURLEncodedBody locate(Message message) throws IOException {
        // A message without "content.body" has no content and is reported as an IOException.
        Body root = (Body) message.get("content.body");
        if (root == null)
            throw new IOException("no HTTP content in message");
        try {
		    FormURLEncodedBody form;
	        // For a compound body the form is its start part: the part named by the start id, or
	        // else the first part.
	        if (root instanceof CompoundBody) {
	            CompoundBody compound = ((CompoundBody) root);
	            form = (FormURLEncodedBody) compound.getStartPart();
	        }
	        else {
	            form = ((FormURLEncodedBody) root);
	        }
	        return form;
        } catch(ClassCastException cce) {
        	IOException ioe = new IOException("No form body");
        	ioe.initCause(cce);
        	throw ioe;
        }
    }

    public void writeContent(OutputStream os, int flags) throws IOException {
        formEncode(os, getEncoding());
    }

    /**
     * URL-encodes each name and value in the given charset and joins them with "&". Name a with
     * values 1 and 2, then b with 3, gives "a=1&a=2&b=3". Names follow the map's key order.
     */
    public void formEncode(OutputStream into, String encoding) throws IOException {
        if (qsParams == null)
            return;
        boolean first = true;
        for (Iterator<String> it = qsParams.map.keySet().iterator();it.hasNext();) {
            if (first) first = false;
            else into.write('&');
            String name = it.next();
            for (Iterator<String> it2 = qsParams.getHeaders(name);it2.hasNext();) {
		        into.write(URLEncoder.encode(name, encoding).getBytes());
                into.write('=');
		        into.write(URLEncoder.encode((String) it2.next(), encoding).getBytes());
		        if (it2.hasNext())
	                into.write('&');
            }
        }
    }
                                        
    /**
     * The stream is read as characters in the body's charset. A charset name the platform does not
     * know makes the reader throw UnsupportedEncodingException.
     */
    protected void parse(InputStream is) throws IOException {
        String encoding = getEncoding();
        parseParameters(new InputStreamReader(is, encoding), qsParams, encoding);
    }
    
    protected void purgeContent() {
        qsParams.purgeContent();
    }
    
    /**
     * Parses a fixed sample string with a null charset, which falls back to utf-8, and prints each
     * decoded name and value.
     */
    public static void main(String args[]) {    
        String test = "name=select+name+from+vs_users+where+password%3D'fred'++%3b++insErt+into+vs_users(username,password)+values('hacker','pass')%3b";

        try {
            Headers params = new QueryStringHeaderSet();
            parseParameters(new StringReader(test), params, null);
            for (Iterator<String> names = params.getHeaderNames();names.hasNext();) {
                String name = (String) names.next();
                for (Iterator<String> vs = params.getHeaders(name);vs.hasNext();) {
                    String value = (String) vs.next();
                    System.out.println(name + " === " + value);
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
