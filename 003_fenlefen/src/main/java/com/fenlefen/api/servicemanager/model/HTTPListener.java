/*
 * Is a Listener that adds an HTTP path to the transport it listens on.
 */
package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;

public class HTTPListener extends Listener 
{
   @XmlElement
   private String path;
   
   public HTTPListener()
   {
      super();
   }
  
   public HTTPListener(Transport t, String path)
   {
      super(t);
      this.path=path;
   }
   
   /**
    * @return the path
    */
   public String getPath() 
   {
      return path;
   }

   /**
    * @param path the path to set
    */
   public void setPath(String path) 
   {
      this.path = path;
   }
   
   @Override
   public boolean equals(Object other)
   {
      // Equal only to another HTTPListener with an equal transport and an equal path. The other
      // object's transport and path are dereferenced, so both must be non-null.
      return ((other instanceof HTTPListener) &&
              ((HTTPListener)other).transport.equals(transport) &&
              ((HTTPListener)other).path.equals(path));
   }
   
   @Override
   public String toString()
   {
       // A transport named "http1" with path "/orders" gives: http1 (HTTP/S) on '/orders'.
       return transport.getName() + " (HTTP/S) on '" + path + "'";         
   }
}
