package com.fenlefen.kps;

import java.util.Map;

/**
 * Base processor whose hooks do nothing; subclasses override the ones they need.
 */

public class AbstractProcessor implements ObjectProcessor 
{
  /**
   * @see com.fenlefen.kps.ObjectProcessor#init(java.util.Map, java.util.Map)
   */
  public void init(Map<String,Object> config, Map<String,Object> context)
  {
  }
  
  /**
   * @see com.fenlefen.kps.ObjectProcessor#preCreate(Type, java.util.Map)
   */
  public void preCreate(Type initType, Map<String,Object> newObject)
  {
  }

  /**
   * @see com.fenlefen.kps.ObjectProcessor#postRead(Type, java.util.Map)
   */
  public void postRead(Type initType, Map<String, Object> updatedObject)
  {
  }
  
  /**
   * @see com.fenlefen.kps.ObjectProcessor#preUpdate(Type, java.util.Map)
   */
  public void preUpdate(Type initType, Map<String, Object> updatedObject)
  {
  }
  
}
