/*
 * Stores query-string parameters behind the Headers interface as a case-insensitive map from each
 * name to an ordered list of its values, so a name given twice keeps both values. addHeader and
 * setHeader both append, get returns the first value, and add merges another set value by value.
 * Lookups treat "ID" and "id" as the same parameter.
 */
package com.fenlefen.mime;

import com.fenlefen.common.Dictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implementation of Headers that also implements Dictionary
 * 
 *
 */
public class QueryStringHeaderSet implements Headers, Dictionary {

  public static class QueryStringHeader {
	  
    private ArrayList<String> values = new ArrayList<String>();
    
    public QueryStringHeader() {}

    public Iterator<String> getStringValues() { return values.iterator(); }
    
    public ArrayList<String> getStringValuesArray() { return values; }
    
    public void putString(String s) { values.add(s);  }

  }

  /**
   * String.CASE_INSENSITIVE_ORDER also sorts the keys, so getHeaderNames yields the names
   * alphabetically, ignoring case.
   */
  Map<String,QueryStringHeader> map = new TreeMap<String,QueryStringHeader>(String.CASE_INSENSITIVE_ORDER);

  public QueryStringHeaderSet() {}

  @Override
  public void addHeader(String name, String s) {
	QueryStringHeader h = map.get(name);
    if (h == null) {
      h = new QueryStringHeader();
      h.putString(s);
      map.put(name, h);
    }
    else {
      h.putString(s);
    }
  }

  /** The number of parameter names. */
  public int size() {
    return map.size();
  }

  /** Adds every value of the other set's parameters to this set. */
  public void add(QueryStringHeaderSet other) {
    for (Map.Entry<String, QueryStringHeader> e : other.map.entrySet())
      for (String v : e.getValue().getStringValuesArray())
        addHeader(e.getKey(), v);
  }

  @Override
  public Iterator<String> getHeaderNames() {
    return map.keySet().iterator(); 
  }
  
  public Set getHeaderSet() {
	  return map.keySet();
  }
  

  /**
   * Returns the stored list itself, so changes the caller makes show up in this set; an unknown
   * name gives null.
   */
  public ArrayList<String> getHeaderValues(String name) {
	  QueryStringHeader h = map.get(name);
	  return (h != null) ? h.getStringValuesArray() : null;
  }
  
  @Override
  public int getHeadersSize(String name) {
	  QueryStringHeader h = map.get(name);
	  return (h != null) ? h.getStringValuesArray().size() : 0;
  }  

  @Override
  public Iterator<String> getHeaders(String name) {
	  QueryStringHeader h = map.get(name);
	  // An unknown name yields null here, where getHeadersSize gives 0.
	  return (h != null) ? h.getStringValues() : null;
  }
  
  @Override
  public void setHeader(String name, String s) {
	// Appends as addHeader does instead of replacing: setHeader("a","1") then setHeader("a","2")
	// leaves get("a") returning "1".
	addHeader(name,s);
  }  
  
  @Override
  public String get(String name) {
	  QueryStringHeader h = map.get(name);
	  // Entries made by addHeader always start with one value, so next() finds one for them.
	  return (h != null) ? h.getStringValues().next() : null;
  }  
  
  
  public boolean containsKey(String name) {
	  return map.containsKey(name);
  }  
  
  protected void purgeContent() {
	  map.clear();
  }
  
}
