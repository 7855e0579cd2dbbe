package com.fenlefen.mime;

import com.fenlefen.common.util.StringTree;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters live in the map itself, keyed by name as written, so get("charset") does not match
 * "Charset".
 */
public class ContentType extends HashMap<String, String> {

    static public enum Authority {URI, MIME}

    private String basic;

    private final Authority authority;

	private static final long serialVersionUID = 0xdeadbeef;

	public Authority getAuthority() {
        return authority;
    }

    public static final HeaderParser parser = new ContentTypeHeaderParser();

    /** The same parser under the name newer callers use. */
    public static final HeaderParser PARSER = parser;

    public ContentType(Authority authority, String basic) {
        this.basic = basic;
        this.authority = authority;
    }

    public String getMainType() {
        // Without a '/', indexOf gives -1: getSubType then returns the whole type, and
        // so does getMainType.
        int theslash = basic.indexOf('/');
        if (theslash < 0) return basic;
        return basic.substring(0, theslash); 
    }

    public String getSubType() {
        int theslash = basic.indexOf('/');
        return basic.substring(theslash + 1);
    }

    public String getType() {
        return basic; 
    }

    @SuppressWarnings("unchecked")
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(basic);
        for (Map.Entry<String, String> e : this.entrySet()) {
            sb.append(";\r\n\t");
            sb.append(e.getKey());
            sb.append("=\"");
            sb.append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\""));
            sb.append("\"");
        }
        return sb.toString();
    }
    
    /**
     * Whether a pattern of the tree matches this type/subtype.
     */
    public boolean matches(StringTree<String> types) {
        return types.find(basic) != null;
    }

    /**
     * Whether the other content type has the same type/subtype, in any case; parameters are
     * ignored.
     */
    public boolean matches(ContentType other) {
        return other != null && basic.equalsIgnoreCase(other.basic);
    }

    public boolean equals(Object other) {
    	// Only the type/subtype string is compared; parameters and authority are ignored.
    	return (other instanceof ContentType) && basic.equals(((ContentType) other).basic);
    }

    public int hashCode() {
        return basic.hashCode();
    }
}
