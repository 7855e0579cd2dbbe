/*
 * Contract for a KPS environment. Factory methods build types, stores and services, add methods
 * register them into the maps the getters return, and load, save and updateConfigValue persist the
 * environment. Admin.reEncrypt looks up a store by id through getStores and writes the new
 * sentinel with updateConfigValue.
 */
package com.fenlefen.kps;

import java.util.Map;

public interface Environment 
{
  Type createType(String identity, String description, Map<String,Object> properties) 
    throws CreateObjectFailure;
  
  Store createStore(String implID, String identity, String description, Type type, Map<String,Object> config) 
    throws CreateObjectFailure;
  
  Service createService(String implID, String identity, String description, Map<String,Object> config) 
    throws CreateObjectFailure;

  void load() 
    throws LoadFailure;
  
  void save() 
    throws SaveFailure;
  
  void updateConfigValue(String storeId, String key, Object value)
    throws SaveFailure;
  
  void addType(Type type);
  
  void addStore(Store store);
  
  void addAlias(String name, Store store)
    throws BadId;
  
  void addService(Service service);
  
  public Map<String,Type> getTypes();
  public Map<String,Store> getStores();
  public Map<String,Store> getAliases();
  public Map<String,Service> getServices();
}
