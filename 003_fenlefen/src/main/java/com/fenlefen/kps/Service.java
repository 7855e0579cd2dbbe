/*
 * Contract for a named, configured service with init, start and stop hooks, plus schema setup
 * against an Environment.
 */
package com.fenlefen.kps;

import java.util.Map;

public interface Service 
{
  void init(String identity, String description, Map<String,Object> config);
  Map<String,Object> getConfig();
  String getIdentity();
  String getDescription();
  
  void start();
  
  void initSchema(Environment env);
  
  void stop();
}
