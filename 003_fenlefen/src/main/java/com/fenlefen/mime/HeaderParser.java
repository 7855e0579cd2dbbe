package com.fenlefen.mime;

import java.text.ParseException;

/**
 * Parser for HTTP and SMTP header values. Header values 
 * are parsed on access rather than immediately.
 */
public abstract class HeaderParser {
    
    /**
     * Parse the given string.
     */
    abstract public Object parse(String s) throws ParseException;
    
    /**
     * Base level HeaderParser constructor. subclasses define parse()
     * methods to parse raw headers into specific data types.
     * 
     * @param headerName The name of the header to be parsed.
     */
    public HeaderParser(String headerName) {
        // headerName is what HeaderSet.getParsed(p) looks up; a ParseException thrown from parse
        // makes that lookup return null.
        this.headerName = headerName;
    }

    
    /** Name of the header being parsed.
     */
    String headerName;
}
