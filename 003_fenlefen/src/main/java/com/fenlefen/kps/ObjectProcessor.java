package com.fenlefen.kps;

import java.util.Map;

/**
 * Hooks called around object create, read and update, each given the object's Type and data map.
 * AbstractProcessor supplies empty implementations to extend.
 */
public interface ObjectProcessor 
{
  /**
   * Initializes the processors.
   * @param config the config properties of the store instantiating this processor.  
   * @param context the context properties of the store instantiating this processor.
   */
  void init(Map<String,Object> config, Map<String,Object> context);
  
  /**
   * Called during a create object operation
   * 
   * @param init Type of the new object
   * @param obj New object data
   */
  void preCreate(Type init, Map<String, Object> obj);

  /**
   * Called after an object has been read
   *
   * @param init Type of the object
   * @param obj Obtained object
   */
  void postRead(Type init, Map<String, Object> obj);

  /**
   * Called during an update operation.
   * 
   * @param init Type of the object
   * @param update Updated value
   */
  void preUpdate(Type init, Map<String, Object> update);
}
