/*
 * Stores headers in a case-insensitive sorted map. Each name holds a list of values, and each
 * value keeps a raw string, a parsed object, or both, converting between them on demand. parseMIME
 * reads a header block byte by byte, recording the exact bytes in origHeaders while it fills the
 * map. write replays those bytes until a mutator clears them, and otherwise renders the map as
 * "Name: value" lines. setHeader, addHeader, remove and separateContentHeaders each drop the
 * recorded bytes.
 */
package com.fenlefen.mime;

import com.fenlefen.common.Dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Set of HTTP and SMTP headers.
 * Header values are parsed on access rather than immediately.
 */
public class HeaderSet implements Headers, Dictionary {
    
    public static class HeaderEntry extends ArrayList<Header> {
		
	}
	/**
	 * Keys compare ignoring case, so "content-type" and "Content-Type" share one entry and names
	 * iterate in case-insensitive order. A put on an existing name keeps the spelling stored
	 * first.
	 */
	private Map<String, HeaderEntry> map = new TreeMap<String, HeaderEntry>(String.CASE_INSENSITIVE_ORDER);
    
    private static final byte CRLF[] = "\r\n".getBytes();
    private static final byte COLONSPACE[] = ": ".getBytes();

    
    public HeaderSet() {
    }
    
    /**
     * Copies the mapping but not the lists, so both sets share each HeaderEntry. addHeader on an
     * existing name in either set appends to the list both see, while setHeader or remove affects
     * only the set it is called on. Recorded bytes are not copied.
     */
    public HeaderSet(HeaderSet headers) {
        map.putAll(headers.map);
    }
    
    public String toString() {
        return map.toString();
    }
    
    /** If set, contains the raw CR-LF separated headers as originally parsed **/
    private ByteArrayOutputStream origHeaders;
    
    public static class Header implements Serializable {
        private static final long serialVersionUID = -8704127363471203404L;
		
        private String raw = null;
        private Object cooked = null;        
        
        /**
         * Renders the parsed object into raw on first use and caches it; returns null when both
         * are null.
         */
        public String toString() {
            if (raw == null && cooked != null)
                raw = cooked.toString();
            return raw;
        }            
        
        /**
         * Returns null, not an empty iterator, when there is no value.
         */
        public Iterator<String> getStringValues() {
            ArrayList<String> arr = new ArrayList<String>();
            String str = this.toString();
            if(str!=null) {
                arr.add(this.toString());
                return arr.iterator();
            } else {
                return null;
            }
        }
        
        /**
         * Returns a stored parsed object whichever parser made it; otherwise parses raw on each
         * call without keeping the result.
         */
        public Object getParsed(HeaderParser p) throws ParseException {
            return cooked != null ? cooked : p.parse(raw);
        }
        
        /**
         * Setting one form clears the other, so the next toString or getParsed derives it again
         * from the new value.
         */
        public void setParsed(Object o) {
            raw = null;
            cooked = o;
        }
        
        public void setString(String s) {
            raw = s;
            cooked = null;
        }
        
        public Header(Object o) {
            setParsed(o);
        }
        
        public Header(String s) {
            setString(s);
        }

        /**
         * A raw string and a parsed object that render to the same text compare equal, and
         * hashCode follows that text.
         */
        public boolean equals(Object other) {
            return (other instanceof Header) &&
                   this.toString().equals(((Header) other).toString());
        }

        public int hashCode() {
            return this.toString().hashCode();
        }
        
        public int getLength() {
        	return toString().length();
        }
        
    }
   
    public void setHeader(String name, Object o) {
        if (o == null) {
            throw new IllegalArgumentException("Can not set header to null");
        }
        origHeaders = null;
        HeaderEntry values = new HeaderEntry();
        values.add(new Header(o));
        map.put(name, values);
    }

    /**
     * Stores the given list itself with no checks and keeps any recorded bytes, so a later write
     * may still replay what parseMIME read.
     */
    public void setHeaderEntry(String name, HeaderEntry values) {
        map.put(name, values);
    }

    /**
     * Appends to the name's existing list, or goes through setHeader when the name is new; null is
     * refused either way.
     */
    public void addHeader(String name, Object o) {
		if (o == null) {
			throw new IllegalArgumentException("Can not set header to null");
		}
		origHeaders = null;
		ArrayList<Header> values = map.get(name);
		if(values != null) {
			values.add(new Header(o));

		} else {
			setHeader(name, o);
		}
	}


    public void setHeader(String name, String o) {
        origHeaders = null;
        setOrigHeader(name, o);
    }

    /**
     * parseMIME calls this while it records bytes, so this path leaves origHeaders alone; the
     * public setHeader clears them itself first.
     */
    private void setOrigHeader(String name, String o) {
    	if (o == null) {
            throw new IllegalArgumentException("Can not set header to null");
        }
        HeaderEntry values = new HeaderEntry();
        values.add(new Header(o));
        map.put(name, values);
    }

	public void addHeader(String name, String o) {
		if (o == null) {
			throw new IllegalArgumentException("Can not set header to null");
		}
		origHeaders = null;
		ArrayList<Header> values = map.get(name);
		if(values != null) {
			values.add(new Header(o));

		} else {
			setHeader(name, o);
		}
	}

    public Set<Map.Entry<String, HeaderEntry>> entrySet() {
        return map.entrySet();
    }

    /**
     * Parses only the first value. A missing name and a ParseException both give null. The assert
     * runs only when assertions are enabled.
     */
    public Object getParsed(HeaderParser p, String headerName) {
    	ArrayList<Header> headers = map.get(headerName);
        if (headers == null) {
            return null;
        }
        assert(headers.size() > 0);
        Header h = headers.get(0);
        try {
            return h != null ? h.getParsed(p): null;
        } 
        catch (ParseException pe) {
            return null;
        }
    }
    
    public Object getParsed(HeaderParser p) {
        return getParsed(p, p.headerName);
    }
    
	/**
	 * Returns a snapshot of the string values; a missing name gives an empty iterator.
	 */
	public Iterator<String> getHeaders(String name) {
		ArrayList<Header> values = map.get(name);
		if (values != null) {
			ArrayList<String> headerStringValues = new ArrayList<String>(values.size());
			for (int i = 0; i < values.size(); i++) {
				headerStringValues.add(values.get(i).toString());
			}
			return headerStringValues.iterator();
		} else {
			return new ArrayList<String>().iterator();
		}
	}

	public int getHeadersSize(String name) {
		ArrayList<Header> values = map.get(name);
		return values != null ? values.size() : 0;
	}   
	
	/**
	 * Adds each name's length plus 2, and each value's length plus 2. "Host" with value "a.b"
	 * gives 4+2+3+2 = 11. A name with several values is counted once.
	 */
	public int getHeadersLength() {
		int length = 0;
		for (Map.Entry<String, HeaderEntry> entry : map.entrySet()) {
			length = length + entry.getKey().length() + 2;
			ArrayList<Header> values = entry.getValue();
			for (int i = 0; i < values.size(); i++) {
				length = length + values.get(i).getLength() + 2;
			}
		}
		return length;
	}   
   
	public Iterator<String> getHeaderNames() {
		return map.keySet().iterator();
	}

	public String getHeader(String name) {
		ArrayList<Header> values = (ArrayList<Header>) map.get(name);
		if (values != null) {
			return (values.get(0)).toString();
		}
		return null;
	}

    public HeaderEntry getHeaderEntry(String name) {
    	return map.get(name);
    }

    public Iterator<String> getNames() {
        return map.keySet().iterator();
    }

    /**
     * Replays recorded bytes minus the blank line that ended the block. A block ending in CRLF
     * loses its last two bytes, and one ending in two LFs loses one, so "A: b\r\n\r\n" is written
     * as "A: b\r\n".
     */
    public void write(OutputStream os, int flags) throws IOException {
        if (origHeaders != null) {
            byte[] bytes = origHeaders.toByteArray();
            // slightly dodgy string trimming: chop off the last blank line
            int len = bytes.length;
            if (len > 2 && bytes[len-2] == '\r' && bytes[len-1] == '\n')
                os.write(bytes, 0, len-2);
            else if (len > 2 && bytes[len-2] == '\n' && bytes[len-1] == '\n')
                os.write(bytes, 0, len-1);
            else
                os.write(bytes);
        }
        else {
        	// Otherwise each value becomes its own CRLF-ended line, and Content-Length is skipped
        	// in any case of spelling.
        	for (Map.Entry<String, HeaderEntry> e : map.entrySet()) {
                String k = e.getKey();
                if (!k.equalsIgnoreCase("Content-Length")) {
                    @SuppressWarnings("unchecked") ArrayList<Header> values = e.getValue();
                    for (int i = 0; i < values.size(); i++) {
                        String v = values.get(i).toString();
                        os.write(k.getBytes());
                        os.write(COLONSPACE);
                        os.write(v.getBytes());
                        os.write(CRLF);
                    }
                }
            }
        }
    }
    
    /**
     * Moves the content headers (names starting with "Content-", any case) out of this set into
     * a new set, which is returned.
     */
    public HeaderSet separateContentHeaders() {
        HeaderSet content = new HeaderSet();
        Iterator<Map.Entry<String, HeaderEntry>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HeaderEntry> e = it.next();
            // Compares the first eight characters ignoring case, so "CONTENT-ID" moves too.
            // Removing through the iterator lets the loop go on over the same map.
            if (e.getKey().regionMatches(true, 0, "Content-", 0, 8)) {
                content.map.put(e.getKey(), e.getValue());
                it.remove();
            }
        }
        // The recorded block still holds the moved headers, so it is dropped and write renders
        // what remains.
        origHeaders = null;
        return content;
    }

    public void remove(String s) {
        origHeaders = null;
        map.remove(s);
    }
    
    public boolean hasHeader(String s)  {
        return map.containsKey(s);
    }
    
	public Object get(String key) {
		return getHeader(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

    /**
     * Copies every byte read into origHeaders, which parseMIME must create before the first call;
     * end of input is not recorded.
     */
    private int nextByte(InputStream is) throws IOException {
        int c = is.read();
        if (c != -1)
            origHeaders.write(c);
        return c;
    }
    
    /**
     * Folded lines starting with a space or tab are kept with CRLF and that character, so "A:
     * 1\r\n 2\r\nB: x\r\n\r\n" stores A as "1\r\n 2" and B as "x". setOrigHeader replaces, so a
     * repeated name keeps its last value. A CR not followed by LF throws.
     */
    public void parseMIME(InputStream is) throws IOException {
        String name = null;
        origHeaders = new ByteArrayOutputStream();
        StringBuffer line = new StringBuffer();
        for (;;) {
            if (line == null)
                break;
            int c = nextByte(is);
            // End of input between headers ends parsing quietly and keeps what was read.
            if (c == -1)
                return;
            // A blank line before any header ends an empty header block.
            if (line.length() == 0 && (c == '\r' || c == '\n')) {
                if (c == '\r' && nextByte(is) != '\n')
                    throw new IOException("CR not followed by LF");
                return;
            }
            // Scan the header name
            line.append((char) c);
            // The name runs to the colon untrimmed, so spaces before the colon stay in it.
            while ((c = nextByte(is)) != ':' && c != '\r' && c != -1 && c != '\n')
                line.append((char) c);
            // RFC2822 makes field names US-ASCII, but don't enforce this.
            if (c == -1)
                throw new IOException("Unexpected end of input reading header");
            
            name = line.toString();
            line = new StringBuffer();

            // Skip the spaces and tabs before the value
            while ((c = nextByte(is)) == ' ' || c == '\t') ;

            // Scan the value (RFC2822 3.2 specifies
            // ASCII, but may contain octets > 1)
            for (;;) {
                if (c == -1)
                    throw new IOException("Unexpected end of input reading header");
                else if (c == '\r') {
                    c = nextByte(is);
                    if (c != '\n')
                        throw new IOException("CR not followed by LF");
                }
                if (c == '\n') {
                    // Peeks one byte to tell a folded continuation from the next header or the
                    // blank line.
                    c = nextByte(is); // check if header is continued
                    if (c == '\t' || c == ' ') {

                        if (c == -1)
                            throw new IOException("Unexpected end of input reading header");
                        // from RFC822: yes, really CRLF before LWSP/tab
                        // LWSP (optional) whitespace
                        line.append("\r\n").append((char)c);
                    } else {
                    	// LF or CRLF after the value is the blank line that ends the block; any
                    	// other peeked byte starts the next name.
                    	setOrigHeader(name, line.toString());
                        if (c == '\n') 
                            line = null; // LF without CR ends the headers
                        else if (c == '\r') {
                            if ((c = nextByte(is)) != '\n')
                                throw new IOException("CR not followed by LF");
                            line = null;
                        }
                        else
                            line = new StringBuffer().append((char) c);
                        break;
                    }
                } else
                    line.append((char) c);
                c = nextByte(is);
            }
        }
    }
}
