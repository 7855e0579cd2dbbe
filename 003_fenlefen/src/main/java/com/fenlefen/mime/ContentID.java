/*
 * Holds a Content-Id value without its angle brackets and writes it with them. The static parser
 * strips one enclosing pair, so "<a@b>" gives id "a@b" and toString gives "<a@b>" back; an id
 * already in brackets is written unchanged.
 */
package com.fenlefen.mime;

public class ContentID {

    public static HeaderParser headerParser = new HeaderParser("Content-Id") {
        public Object parse(String str) {
            if(containsAngleBrackets(str))
                return new ContentID( str.substring(1, str.length() - 1) );
            return new ContentID(str);
        }

    };

    private String id;

    public ContentID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        if(containsAngleBrackets(this.id))
            return this.id;
        return "<" + this.id + ">";
    }

    public static boolean containsAngleBrackets(String str) {
        return str.startsWith("<") && str.endsWith(">");
    }

}
