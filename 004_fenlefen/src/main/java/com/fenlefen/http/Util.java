/*
 * Reads CRLF-terminated lines from a byte stream and strips Content-Transfer-Encoding headers from
 * MIME body trees. getLine pulls one byte at a time through readChar.
 * removeContentTransferEncoding walks a body and its parts depth-first. It skips a body when
 * KEEP_CTE is set, when the body is multipart/signed, or when cteRequired finds an xop:Include in
 * an XOP part of a multipart/related parent. The xops list is shared across the whole walk.
 */
package com.fenlefen.http;

import com.fenlefen.mime.Body;
import com.fenlefen.mime.CompoundBody;
import com.fenlefen.mime.HeaderSet;
import com.fenlefen.mime.XMLBody;
import com.fenlefen.trace.Trace;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Util {
	
    /**
     * A lone CR is kept as data; only CR directly followed by LF ends the line. For the input a CR
     * CR LF, the result is "a" plus CR. Each byte becomes the char of the same value, so
     * multi-byte text is not decoded.
     */
    public static String getLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        while(true) {
            char c = readChar(is);
            while ( c == '\r' ) {
                c = readChar(is);
                if ( c == '\n' ) {
                    return sb.toString();
                }
                sb.append('\r');
            }
            sb.append(c);
        }
    }

    /**
     * End of stream always throws EOFException, so trailing text without CRLF is never returned.
     */
    private static char readChar(InputStream is) throws IOException {
        int r = is.read();
        if ( r == -1 ) {
            throw new EOFException("end of stream before CRLF");
        }
        return (char) r;
    }
    
	/**
	 * The prefix match is case-sensitive, so "connection" does not match but "Connection-Foo"
	 * does.
	 */
	public static boolean isConnectionHeader(String s) { 
        return s.startsWith("Connection"); 
    }

	/**
	 * Read once when the class loads; any set value disables all stripping.
	 */
	private static boolean keepcte = System.getenv("KEEP_CTE") != null;
	
	public static void removeContentTransferEncoding(Body b) throws IOException {
		// A fresh list per call keeps XOP findings from leaking between separate bodies.
		removeContentTransferEncoding(b, new ArrayList<String>());
	}

    private static void removeContentTransferEncoding(Body b, List<String> xops) throws IOException {
    	if (keepcte || (b == null) || "multipart/signed".equals(b.getContentType().getType())) return;
    	// Once any xop:Include has been recorded, this body and every body visited after it keep
    	// their headers.
    	if (xops.size() > 0 || cteRequired(b, xops)) {
    		return;
    	}
    	HeaderSet headers = b.getHeaders();
    	headers.remove("Content-Transfer-Encoding");
    	if (b instanceof CompoundBody) {
        	CompoundBody compound = (CompoundBody) b;
        	// Children are only visited when the compound body reports its content as available.
        	if (compound.contentAvailable()) {
        		for (Body child : compound.getParts()) {
        			removeContentTransferEncoding(child, xops);
        		}
        	}
    	}
    }

	/**
	 * Only an XMLBody with the XOP type under a multipart/related parent is parsed. The first
	 * xop:Include found is recorded and the search stops. A parse failure is only traced, so the
	 * header is then removed.
	 */
	private static boolean cteRequired(Body b, List<String> xops) {
		boolean required = false;
		Body parent = b.getParent();
		if (parent != null && Body.CT_MULTIPART_RELATED.getType().equals(parent.getContentType().getType())) {
			if (Body.CT_XOP_APPLICATION_XML.getType().equals(b.getContentType().getType()) && (b instanceof XMLBody)) {
				try {
					Document doc = ((XMLBody) b).getDocument();
					NodeList elems = doc.getElementsByTagName("xop:Include");
					for (int index = 0; index < elems.getLength(); index++) {
						Node elem = elems.item(index);
						required = "xop:Include".equals(elem.getNodeName());
						if (required) {
							xops.add(elem.getNodeValue());
							break;
						}
					}
				} catch (Exception e) {
					Trace.debug("warning: cannot keep Content-Transfer-Encoding for " + b.getClass() + " with Content-ID " + b.getContentId(), e);
				}
			}
		}
		return required;
	}
}
