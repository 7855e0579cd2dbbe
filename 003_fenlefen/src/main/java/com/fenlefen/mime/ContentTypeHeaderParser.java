package com.fenlefen.mime;

import com.fenlefen.trace.Trace;

import java.text.ParseException;

/**
 * Utility class parse Content-Type header into a map.
 * <p>Example:
 * <p><code>Content-Type: text/xml; charset=utf-8</code>
 * <br>results in:
 * <br><code>"text/xml"</code>
 * <br><code>&nbsp;&nbsp;key=charset,&nbsp;value=utf-8</code>
 */
class ContentTypeHeaderParser extends HeaderParser {
    
    ContentTypeHeaderParser() {
        super("Content-Type");
    }
    
    
    private static int skipWhite(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        
        return i;
    }
    
    // Scan up to whitespace or tspecial, whichever comes first
    private static int skipToken(String s, int i, StringBuffer res) {
        // Stops at, and does not consume, the first whitespace or tspecial, so the caller sees the
        // delimiter at the returned index.
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || isTspecial(c))
                break;
            res.append(c);
            i++;
        }
        return i;
    }
    
    private static int skipQuotedString(String s, int off, StringBuffer res) {
        int i = off + 1; // skip initial '"'
        int len = s.length();
        
    	while (i < len) {
    		char c = s.charAt(i);
    		
    		if (c == '"')
    			return i + 1; // skip last '"'
    		
    		else if (c == '\\') {
    			// A backslash takes the next char literally; one at the very end stops the scan.
    			// Example: "a\"b" with its quotes yields a"b.
    			if (++i == len)
    				break;
    			c = s.charAt(i);
    		}
    		
    		res.append(c);
    		
    		i++;
    	}

        // Be lenient: an unterminated quoted string runs to the end
        return len;

    }
    
    private static boolean isTspecial(char c) {
        return c=='(' || c==')' || c=='<' || c=='>' ||
                c=='@' || c==',' || c==';' || c==':' ||
                c=='\\' || c=='"' || c=='/' || c=='[' ||
                c==']' || c=='?' || c=='=';
    }
    
    public Object parse(String value)
    throws ParseException {
        int  len  = value.length();
        int  i    = 0;
        
        // Skip initial whitespace
        i = skipWhite(value, i);
        
        StringBuffer buf = new StringBuffer();

        // "Content-Type" ":" type "/" subtype *(";" parameter)
        
        // Get mime type -- should match /token/token
        i = skipToken(value, i, buf);
        
        // Be a little leniant if no sub-type
        
        if (i == len)
            return new ContentType(ContentType.Authority.MIME, buf.toString());
    
        // Should see "/"
        if (value.charAt(i) == '/')
            buf.append('/');
        else
            throw new ParseException("malformed content type", i);

        i = skipToken(value, i + 1, buf);
        
        ContentType ct = new ContentType(ContentType.Authority.MIME, buf.toString());
        

        // followed by zero or more parameters.  Each has form
        // ";", name "=" value
        // where value is token or quoted-string
        
        while (i != len) {

            i = skipWhite(value, i);
            
            if (i == len)
                break;
            
            // Malformed parameters are logged and parsing stops; parameters read so far are kept
            // and the ContentType is still returned.
            if (value.charAt(i) == ';')
                i++;
            else {
                // Be lenient: stop parsing rather than throw
                Trace.error("malformed content type (expected ';' char) : " + value);
                break;
            }
            
            i = skipWhite(value, i);
            
            // Scan for name=value
            
            int j = value.indexOf('=', i);
            
            if (j == -1) {
                Trace.error("invalid header syntax (expected '=' char) : " + value);
                break;
            }
            
            // The name is taken up to '=', with any spaces before '=' dropped.
            String name = value.substring(i, j).trim();
            
            i = skipWhite(value, j + 1);
            
            // Scan for value
            
            buf = new StringBuffer();
           
            // Quotes let tspecials through: type="text/xml" stores text/xml, while an unquoted
            // value stops at the '/'.
            if (i < len && value.charAt(i) == '"')
                i = skipQuotedString(value, i, buf);
            else
                i = skipToken(value, i, buf);
            
            String val = buf.toString();
            ct.put(name, val);
        }
        
        return ct;
    }
}
