package com.fenlefen.api;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is the representation of the generic JSON/XML output
 * of all REST API responses.
 */
@XmlRootElement
@XmlType(propOrder = { "errors", "result"}) // this is the order that JAXB expects Java Bean properties in

public class ApiResponse<ResultType> {
	
	// Each constructor sets either errors or result, never both, and the other stays null.
	@XmlElement
	private Collection<ApiError> errors;
	@XmlElement
	private ResultType result;
	
	// provide a zero-arg constructor for de-serialization
	public ApiResponse() {}
	
	public ApiResponse(ApiError error) {
		errors = new ArrayList<ApiError>();
		errors.add(error);
	}
	
	public ApiResponse(ResultType result) {
		this.result = result;
	}
	
	// The getters are XmlTransient so JAXB binds only the annotated fields and does not see each
	// property twice.
	@XmlTransient
	public Collection<ApiError> getErrors() {
		return errors;
	}
	
	public void setErrors(Collection<ApiError> errors) {
		this.errors = errors;
	}
	
	@XmlTransient
	public ResultType getResult() {
		return result;
	}
	
	public void setResult(ResultType result) {
		this.result = result;
	}
}
