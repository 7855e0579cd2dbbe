package com.fenlefen.api;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Provide a general pattern for REST responses. Every response has 
 * errors when not successful and result when successful.
 *
 * @param <ResultType>
 */
@XmlRootElement
@XmlType(propOrder={"errors","result"})
@XmlAccessorType(XmlAccessType.FIELD)
public class ApiResponse<ResultType>
{
  // Errors go first in the output because of propOrder; a failure carries errors and a null
  // result.
  @XmlElement
  private Collection<ApiError> errors;
  @XmlElement
  private ResultType result;
  
  // The no-argument constructor lets JAXB and Jackson build instances when reading responses.
  public ApiResponse()
  {/*no-op*/}
  
  public ApiResponse(ApiError error)
  {
    // Gives a mutable one-element list, so callers may add further errors.
    this.errors = new ArrayList<ApiError>();
    this.errors.add(error);
  }
  
  /** Only one of (non-null errors, non-null ResultType) is set for any given ApiResponse instance. */
  public ApiResponse(ResultType result)
  {
    this.result = result;
  }
  
  public Collection<ApiError> getErrors()
  {
    return errors;
  }
  
  public void setErrors(Collection<ApiError> errors)
  {
    this.errors = errors;
  }
  
  public ResultType getResult()
  {
    return result;
  }
  
  public void setResult(ResultType result)
  {
    this.result = result;
  }
}
