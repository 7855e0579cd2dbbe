/*
 * Base for pluggable value producers that ValueGenerator creates by class name. It receives the
 * filter, the message and the output document through setters, then the comma-separated
 * parameters, and only then is getValue called. Subclasses read those protected fields to build a
 * NodeValue.
 */
package com.fenlefen.message.generator;

import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.Message;
import com.fenlefen.el.SelectorString;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public abstract class ValueCalculator {

	protected Filter filter;
	protected Message m;
	protected Document doc;

	/**
	 * Entries from repeated setParams calls are appended, not replaced.
	 */
	protected List <String> params = new ArrayList <String> ();
	
	public ValueCalculator () {
		
	}
	
	public void setFilter(Filter f){
		this.filter = f;
	}

	public void setMessage(Message m){
		this.m = m;
	}
	
	public void setDocument(Document doc){
		this.doc = doc;
	}	
	
	public abstract NodeValue getValue ();

	public void setParams(String paramList) {
		
		// StringTokenizer skips empty tokens, so "a, ,b" gives [a, "", b] after trim, while "a,,b"
		// gives [a, b].
		StringTokenizer tokenizer = new StringTokenizer(paramList,",");
		while (tokenizer.hasMoreTokens()){
            this.params.add(tokenizer.nextToken().trim());
		}
	}
	
	/**
	 * Substitutes the selector against the message. The literal "##current##" and a null selector
	 * both map to null.
	 */
	public String getActor (SelectorString <String> actor) {
	
		if(actor != null ){
			String value = actor.substitute(this.m);			
			if(value.equals("##current##")){
				return null;
			} else {
				return value;
			}
		}
		return null;
	}

	
}
