/*
 * Circuit cache whose filter containers are built from each filter's own message processor class,
 * and whose filters are created from entity store entities through the declarative filter factory.
 */
package com.fenlefen.dwe;

import com.fenlefen.circuit.CircuitCache;
import com.fenlefen.circuit.Filter;
import com.fenlefen.circuit.FilterContainerImpl;
import com.fenlefen.circuit.declarative.FilterFactory;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;

class ServiceCircuitCache extends CircuitCache
{
  /**
   * Passes the processor class reported by the filter to the inherited forClass; any instantiation
   * or class lookup exception reaches the caller unchanged.
   */
  public FilterContainerImpl create(Filter f, ESPK circuitPK) throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
      return forClass(f.getMessageProcessorClass(), f, circuitPK);
  }

  @Override
  public Filter createFilter(ConfigContext ctx, Entity filterEntity) throws
      ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    return FilterFactory.createFilter(ctx.getStore(), filterEntity);
  }
}
