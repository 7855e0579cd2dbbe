package com.fenlefen.mime;

import com.fenlefen.circuit.Message;
import com.fenlefen.trace.Trace;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import javax.mail.internet.MimeUtility;

/**
 * Static helpers over Headers and message attributes. Lookups go through get(), so only the first
 * value of a repeated name is ever examined.
 */
public class HeaderUtils {

    public static enum EncoderType {
        Q, B;

        @Override
        public String toString() {
            // Yields "Q" or "B", the encoding letter passed to MimeUtility.encodeText.
            return super.toString().toUpperCase();
        }
    }

    /**
     * Determine whether the supplied <code>Headers</code> object contains a value for
     * each of a set of required key values. The required keys must be present in the
     * query string-parameters and have a non-null value.
     * 
     * @param queryString the <code>Headers</code> object to check for the required parameters
     * @param requiredKeys the set of required parameter names
     * 
     * @return <code>true</code> if all the required parameters are present and have non-null values.
     */
    public static boolean containsRequiredFields(Headers queryString, String... requiredKeys) {
        // Stops at the first missing key and traces only that one. With no keys the result is
        // true. A key whose first value is the empty string counts as supplied.
        for (String requiredKey : requiredKeys) {
            String parmVal = get(queryString, requiredKey);

            if (parmVal == null) {
                Trace.error("the required parameter '" + requiredKey + "' has not been supplied");
                return false;
            }
        }

        return true;
    }

    
    /**
     * Determine whether the supplied <code>Headers</code> object contains a value for
     * a required key value. 
     * 
     * @param queryString the <code>Headers</code> object to check for the required parameters
     * @param requiredKey the required parameter
     * 
     * @return <code>true</code> if the required parameter is present and has non-null value.
     */
    public static boolean containsRequiredFieldWithValue(Headers queryString, String requiredKey, String requiredValue) {
            // The match is case-sensitive and uses the first value only. requiredValue must be
            // non-null once the key is present.
            String parmVal = get(queryString, requiredKey);
            if (parmVal == null) {
                Trace.error("the required parameter '" + requiredKey + "' has not been supplied");
                return false;
            }

            if (requiredValue.equals(parmVal))
                return true;
            
            Trace.error("the  parameter '" + requiredKey + "' has value '" + parmVal + "' and not the required value '" + requiredValue+ "'");
            return false;
    }

    /**
     * Determine whether the supplied <code>Headers</code> object contains a value for
     * a required key value. 
     * 
     * @param queryString the <code>Headers</code> object to check for the required parameters
     * @param requiredKey the required parameter
     * 
     * @return <code>true</code> if the required parameter is present and has one of the required values.
     */
    public static boolean containsRequiredFieldWithValues(Headers queryString, String requiredKey, String... requiredValues) {
            // A missing key falls through to the error trace, which then shows the value as null.
            // With no required values the result is always false.
            String parmVal = get(queryString, requiredKey);
            if (parmVal != null) {
                for (String requiredValue : requiredValues) {
                    if (requiredValue.equals(parmVal))
                        return true;
                }
            }
            
            Trace.error("the  parameter '" + requiredKey + "' has value '" + parmVal + "' and not the required values '" + Arrays.toString(requiredValues) + "'");
            return false;
    }

    public static boolean containsHeaderWithValue(Headers queryString, String requiredKey, String requiredValue) {
        String parmVal = get(queryString, requiredKey);
        if (parmVal == null) {
            return false;
        }
        
        // Unlike the methods above, the comparison ignores case and nothing is traced on a
        // mismatch.
        return parmVal.equalsIgnoreCase(requiredValue);
    }
    
    /**
     * Check that this header is present in the headers.
     */
    public static boolean containsHeader(Headers queryString, String requiredKey) {
        String parmVal = get(queryString, requiredKey);
        if (parmVal == null) {
            return false;
        }
        
        // An empty first value counts as absent here, while containsRequiredFields treats it as
        // present.
        return parmVal != null && parmVal.length() != 0;
    }
    
    /**
     * Get the value of the first occurrence of the parameter name
     * @param key the parameter name.
     * @return the first value, or null if the parameter name is not found.
     */
    public static String get(Headers queryString, String key) {
        // Null Headers, or a name with no values, gives null rather than an exception.
        if (queryString == null) return null;
        java.util.Iterator<String> vals = queryString.getHeaders(key);
        if (vals != null && vals.hasNext()) {
            return vals.next();
        }
        return null;
    }
    
    /**
     * Get the value of the first occurrence of the parameter name
     * @param key the parameter name.
     * @return the first value, or default if the parameter name is not found.
     */
    public static String get(Headers queryString, String key, String defaultVal) {
        String val = get(queryString, key);
        if (val == null) return defaultVal;
        return val;
    }

    /**
     * Get the raw query string parameters from a Headers object as a single string.
     * @param qsParams the Headers object
     * @return a String in standard HTTP GET query URL format "&" separated key-value pairs.
     */
    public static String getRawQueryString(Headers qsParams) {
        // Values are joined as stored, with no URL encoding. qsParams must be non-null.
        StringBuffer rawQs = new StringBuffer();
        Iterator<String> hdrNames = qsParams.getHeaderNames();
        while(hdrNames.hasNext()) {
            String hKey = hdrNames.next();
            Iterator<String> hVals = qsParams.getHeaders(hKey);
            while(hVals.hasNext()) {
                String hVal = hVals.next();
                // "&" goes after every pair except the last, e.g. a=1, a=2, b=3 gives
                // "a=1&a=2&b=3".
                rawQs.append(hKey + "=" + hVal + (hdrNames.hasNext() || hVals.hasNext() ? "&" : ""));
            }
        }

        return rawQs.toString();
    }

    /**
     * Utility function to add all headers from a source Headers object to a destination Headers object.
     * @param source the source Headers object
     * @param destination the destination Headers object
     */
    public static void addAllHeaders(Headers source, Headers destination) { 		
        // A null source is a no-op. Values are added, not replaced, so a name already in
        // destination ends up with both sets of values.
        if (source != null) {
            Iterator<String> hdrNames = source.getHeaderNames();
            while(hdrNames.hasNext()) {
                String hKey = hdrNames.next();
                Iterator<String> headers = source.getHeaders(hKey);
                while(headers.hasNext()) destination.addHeader(hKey, headers.next());
            }
        }
    }
	
    /**
     * Writes the form body as the raw query string and stores it, its parameters
     * and the form body itself on the message.
     */
    public static void setQueryString(Message m, FormURLEncodedBody fbody) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // If writing fails nothing is stored on the message, since every put comes after the
            // write.
            fbody.write(baos, 0);
            // Bytes are decoded with the platform default charset.
            String rawQs = baos.toString();
            m.put("http.raw.querystring", rawQs);
            Trace.debug("Set the raw query string to: " + rawQs);
            Headers raw = fbody.getParameters();
            m.put("http.querystring", raw);
            m.put("form.body", fbody);
            Trace.debug("Set the query string parameters.");
        } catch (IOException e) {
            Trace.error("Failed to write query string to output stream.");
            Trace.error(e.getMessage());
        }
    }

    /**
     * Set the query-string headers on the message.
     * @param m the message to set these results in.
     * @param qs the QueryStringHeaderSet instance containing the filtered set of query string key-values pairs.
     */
    public static void setQueryString(Message m, QueryStringHeaderSet qs) {
        // The form body takes the message's own headers and its current content type.
        HeaderSet h = (HeaderSet) m.get("http.headers");
        String ct = HeaderUtils.getContentType(m);
        ContentType contentType = new ContentType(ContentType.Authority.MIME, ct);
        FormURLEncodedBody fbody = new FormURLEncodedBody(h, contentType, qs, false);
        setQueryString(m, fbody);
    }

    /**
     * Returns the current message content type.
     * Obtains the content type primarily from the body root - but failing that, from the headers.
     * @param m the message to get the content type from.
     * @return the message content type as a string.
     */
    public static String getContentType(Message m) {
        // The body's own content type wins over any Content-Type header. Without a body the result
        // is whatever the message headers hold, possibly null.
        Body body = (Body)m.get("content.body");
        if (body != null) {
            ContentType ct = body.getContentType();
            return ct.toString();
        } else {
            HeaderSet headers = HeaderUtils.getHeaders(m, false);
            return headers.getHeader("Content-Type");
        }
    }

    /**
     * Obtain all headers from current message - including those in the base headers
     * and body root headers.
     *  
     * @param m the message to read the headers from
     * @param excludeBodyHeaders whether to leave out the body root headers
     * @return the headers as a HTTP HeaderSet object.
     */
    public static HeaderSet getHeaders(Message m, boolean excludeBodyHeaders) {
        // A fresh HeaderSet each call: message headers first, then body headers, so a name in both
        // keeps both values in that order.
        HeaderSet all = new HeaderSet();
        addAllHeaders((Headers)m.get("http.headers"), all);
        if (!excludeBodyHeaders) {
            Body body = (Body)m.get("content.body");
            if (body != null) {
                addAllHeaders(body.getHeaders(), all);
            }
        }
        return all;
    }

    /**
     * Iterate over each header name and set an attribute on the message with the value(s) in string appended to
     * the supplied base attribute name. E.G: if passed a base attribute name of "http.headers", for each msg header
     * with name header1, with values val1 and val2 - set the attributes "http.headers.header1.1" = val1 and
     * "http.headers.header1.2" = val2.
     * @param m the message to set the attributes in.
     * @param headers the set of headers to iterate over.
     * @param baseAttributeName the base attribute name
     */
    public static void extractHeaderAttributes(Message m, Headers headers, String baseAttributeName) {
        Iterator<String> hdrNames = headers.getHeaderNames();
        while(hdrNames.hasNext()) {
            String hName = hdrNames.next();
            if (hName != null && !hName.equals("")) {
                Iterator<String> hVals = headers.getHeaders(hName);
                // A single-valued header gets no index suffix, e.g. "http.headers.Host" rather
                // than "http.headers.Host.1"; numbering from 1 applies only to repeated names.
                if (headers.getHeadersSize(hName) > 1) {
                    int i = 1;
                    while(hVals.hasNext()) {
                        String hVal = hVals.next();
                        m.put(baseAttributeName + "." + hName + "." + i, hVal);
                        Trace.debug(baseAttributeName + "." + hName + "." + i + " = " + hVal);
                        i++;
                    }
                } else {
                    // Every listed name must have at least one value; an empty iterator would
                    // throw NoSuchElementException here.
                    String hVal = hVals.next();
                    m.put(baseAttributeName + "." + hName, hVal);
                    Trace.debug(baseAttributeName + "." + hName + " = " + hVal);
                }
            }
        }
    }

    /**
     * Perform UTF-8 encoding of the supplied filename.
     * 
     * @param filename the filename to encode.
     * @param userAgent the user agent in the request.
     * @return the encoded filename.
     */
    public static String encodeHeaderFileName(String filename, String userAgent) {

        // Internet Explorer gets the file name URL-encoded as UTF-8.
        try {
            // userAgent must be non-null; the "MSIE" test is a case-sensitive substring match.
            // URLEncoder turns spaces into "+". On the other path encodeText picks Q or B itself
            // and leaves pure ASCII unchanged.
            if (userAgent.indexOf("MSIE") >= 0)
                return URLEncoder.encode(filename, StandardCharsets.UTF_8.name());
            else
                return MimeUtility.encodeText(filename, StandardCharsets.UTF_8.name(), null);
        } catch (UnsupportedEncodingException uee){
            // Unsupported encoding 
            Trace.error("utf-8 encoding failed for filename '" + filename + "'");
            return filename;
        }
    }
    
    /**
     * Perform <B>Q</B> or <B>B</B> encoding of the supplied filename.
     * 
     * @param filename the filename to encode.
     * @param userAgent the user agent in the request.
     * @param encoderType type of encoding to perform
     * @return the encoded filename.
     */
    public static String encodeHeaderFileName(String filename, String userAgent, EncoderType encoderType) {

        // Internet Explorer gets the file name URL-encoded as UTF-8.
        try {
            // encoderType is ignored for MSIE and must be non-null on the other path.
            if (userAgent.indexOf("MSIE") >= 0)
                return URLEncoder.encode(filename, StandardCharsets.UTF_8.name());
            else
                return MimeUtility.encodeText(filename, StandardCharsets.UTF_8.name(), encoderType.toString());
        } catch (UnsupportedEncodingException uee){
            // Unsupported encoding 
            Trace.error("utf-8 encoding failed for filename '" + filename + "'");
            return filename;
        }
    }
    
}
