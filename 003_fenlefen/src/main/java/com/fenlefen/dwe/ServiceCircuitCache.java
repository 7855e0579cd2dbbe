/*
 * Circuit cache whose create builds each filter's container through forClass, using the message
 * processor class that the filter itself names.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainer;
import com.fenlefen.es.ESPK;

class ServiceCircuitCache extends CircuitCache
{
  public FilterContainer create(Filter f, ESPK circuitPK) throws 
    InstantiationException, 
    IllegalAccessException, 
    ClassNotFoundException
  {
    return forClass(f.getMessageProcessorClass(), f, circuitPK);
  }
}
