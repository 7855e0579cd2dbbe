/*
 * Holds JAXB-bound usage-monitoring settings: three boolean recording flags and a client ID
 * attribute name. Each field is a plain read/write property. No method checks or links one setting
 * against another, so any mix of flags can be stored, including recordingServiceUsagePerClient
 * being true while recordingServiceUsage is false.
 */
package com.fenlefen.api.servicemanager.model;

import javax.xml.bind.annotation.XmlElement;

public class Monitoring 
{
   @XmlElement
   protected boolean recordingServiceUsage;

   @XmlElement
   protected boolean recordingServiceUsagePerClient;
   
   @XmlElement
   protected boolean recordingClientUsage;
   
   @XmlElement
   protected String clientIdAttribute;

   /**
    * @return the recordingServiceUsage
    */
   public boolean isRecordingServiceUsage() 
   {
      return recordingServiceUsage;
   }

   /**
    * @param recordingServiceUsage the recordingServiceUsage to set
    */
   public void setRecordingServiceUsage(boolean recordingServiceUsage) 
   {
      this.recordingServiceUsage = recordingServiceUsage;
   }

   public boolean isRecordingServiceUsagePerClient() 
   {
      return recordingServiceUsagePerClient;
   }

   public void setRecordingServiceUsagePerClient(boolean recordingServiceUsagePerClient) 
   {
      this.recordingServiceUsagePerClient = recordingServiceUsagePerClient;
   }

   public boolean isRecordingClientUsage() {
      return recordingClientUsage;
   }

   public void setRecordingClientUsage(boolean recordingClientUsage) {
      this.recordingClientUsage = recordingClientUsage;
   }

   public String getClientIdAttribute() {
      return clientIdAttribute;
   }

   public void setClientIdAttribute(String clientIdAttribute) {
      this.clientIdAttribute = clientIdAttribute;
   }
}
