/*
 * Sends each alert as an SNMP trap over UDP to one network management station. configure reads the
 * station's host, port, timeout, retries and protocol version into a shared CommunityTarget and a
 * version field, and process relies on both. process opens a fresh UDP session for each alert,
 * builds either a v1 trap or a v2c notification, and closes the session afterwards. Both trap
 * builders turn the message into a numeric level that picks the trap kind, then fill the same five
 * variable bindings under the filter status entry OID.
 */
package com.fenlefen.alert.snmp;

import com.fenlefen.alert.AlertMessage;
import com.fenlefen.alert.AlertBaseProcessor;
import com.fenlefen.alert.SlaBreachAlertMessage;
import com.fenlefen.alert.SlaClearAlertMessage;
import com.fenlefen.common.crypto.PasswordCipher;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.es.util.ESPKCollection;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AlertSNMPProcessor extends AlertBaseProcessor 
{
  public static final String FENLEFEN_ENTERPRISE_OID    = ".1.3.6.1.4.1.17998";
  public static final String FENLEFEN_PRODUCT_OID       = ".1.3.6.1.4.1.17998.10";
  public static final String FENLEFEN_VORDELSECURE_OID  = ".1.3.6.1.4.1.17998.10.1";
  public static final String FENLEFEN_VSVERSION_OID     = ".1.3.6.1.4.1.17998.10.1.1";
  public static final String FILTER_STATUS_TABLE      = ".1.3.6.1.4.1.17998.10.1.1.1";
  public static final String FILTER_STATUS_ENTRY      = ".1.3.6.1.4.1.17998.10.1.1.1.1";

  // Alertmessage Circuit levels
  private static final int CIRCUIT_ERROR = 1;
  private static final int CIRCUIT_WARN  = 2;  
  private static final int CIRCUIT_INFO  = 3;

  // Levels used for SLA messages
  private static final int SLA_FAILURE  = 4;
  private static final int SLA_CLEAR    = 5;

  
  /**
   * The five binding OIDs are FILTER_STATUS_ENTRY followed by .1 to .5: level, class name, id,
   * timestamp and message text.
   */
  private static final String LEVEL_OID       = ".1.3.6.1.4.1.17998.10.1.1.1.1.1";
  private static final String NAME_OID        = ".1.3.6.1.4.1.17998.10.1.1.1.1.2";
  private static final String ID_OID          = ".1.3.6.1.4.1.17998.10.1.1.1.1.3";
  private static final String TIMESTAMP_OID   = ".1.3.6.1.4.1.17998.10.1.1.1.1.4";
  private static final String MESSAGE_OID     = ".1.3.6.1.4.1.17998.10.1.1.1.1.5";
  
  /**
   * TRAP_FILTER and TRAP_SLA are the v1 specific-trap codes; the NOTIFICATION OIDs play the same
   * part in v2c traps.
   */
  private static final int TRAP_FILTER        = 101;
  private static final int TRAP_SLA           = 102;

  private static final String NOTIFICATION_FILTER = ".1.3.6.1.4.1.17998.10.1.1.201";
  private static final String NOTIFICATION_SLA    = ".1.3.6.1.4.1.17998.10.1.1.202";
  
  /**
   * Built by configure and reused by every process call.
   */
  CommunityTarget target;
  
  /**
   * After configure this holds an SnmpConstants version code, not the raw 1 or 2 read from the
   * entity.
   */
  int snmpVersion = 1;
  
  public void configure(EntityStore es, Entity obj, PasswordCipher cipher) throws EntityStoreException 
  {
    String nmsHost = obj.getStringValue("nmsHost");
    int    nmsPort = obj.getIntegerValue("nmsPort");
    int nmsTimeout = obj.getIntegerValue("nmsTimeout");
    int nmsRetries = obj.getIntegerValue("nmsRetries");
    snmpVersion = getSnmpVersion(obj.getIntegerValue("snmpVersion"));

    Address targetAddress = GenericAddress.parse("udp:" + nmsHost + "/" + nmsPort);
    
    target = new CommunityTarget();
    // The community string is fixed; no entity setting is read for it.
    target.setCommunity(new OctetString("public"));
    target.setAddress(targetAddress);
    target.setTimeout(nmsTimeout);
    target.setRetries(nmsRetries);
    target.setVersion(snmpVersion);

   
    if (snmpVersion != SnmpConstants.version1 &&
      snmpVersion != SnmpConstants.version2c)
    {
      // The exception carries the rejected entity's primary key.
      throw new EntityStoreException("Only SNMP v1, and v2 are supported", new ESPKCollection(new ESPK[]{obj.getPK()}));
    }
    	  
  }
  
  public void process(AlertMessage message) 
  {
    Snmp session = null;

    try 
    {
      // Each alert gets its own UDP transport and session, which the finally block closes whether
      // sending succeeds or fails.
      TransportMapping transport = new DefaultUdpTransportMapping();

      session = new Snmp(transport);
      // listen starts the transport so that responses to the v2c send can be received.
      session.listen();
      if( snmpVersion == SnmpConstants.version1 ) 
      {
        PDU pdu = buildSnmpv1Trap(message);
        // The v1 trap is sent without a listener, so no response is awaited.
        session.send(pdu, target);
      } 
      else 
      {
        PDU pdu = buildSnmpv2Trap(message);
        ResponseListener listener = new ResponseListener() 
        {
          // Once a response arrives, cancels the pending request so the session drops it.
          public void onResponse(ResponseEvent event) 
          {
            // Always cancel async request when response has been received
            System.out.println("Received response PDU is: " + event.getResponse());
            ((Snmp) event.getSource()).cancel(event.getRequest(), this);
            if (Trace.isDebugEnabled()) { Trace.debug("AlertSNMP Received response PDU is:" + event.getResponse()); }
          }
        };
        session.send(pdu, target, null, listener);
            
     } 
    }
    catch (Exception ex) 
    {
      // Any failure while building or sending is rethrown as an Error, so handlers that catch only
      // Exception do not catch it.
      throw new Error("Unhandled SNMP error ", ex);
    } 
    finally 
    {
      try
      {
        if (session != null) 
        {
          session.close();
        }
      } 
      catch (IOException ex) 
      {
        throw new Error("Error closing SNMP session ", ex);
      }
    }
  }
  
  private int getSnmpVersion(int version) 
  {
    // Version 1 maps to SNMP v1; 2 and any other value become v2c.
    if (version == 1) 
      return SnmpConstants.version1;
    else if (version == 2) 
      return SnmpConstants.version2c;
    else 
      return SnmpConstants.version2c;
  }

  /**
   * SLA breach gives 4 and SLA clear gives 5; these are checked before the alert level. Other
   * messages map ERROR to 1, WARN to 2 and anything else to 3. Levels 1 to 3 later select the
   * filter trap, and 4 and 5 the SLA trap.
   */
  private int getMessageLevel(AlertMessage message)
  {
    if (message instanceof SlaBreachAlertMessage) 
    {
      return SLA_FAILURE;
    }
    else if (message instanceof SlaClearAlertMessage) 
    {
      return SLA_CLEAR;
    } 
    else 
    {
      if (message.getAlertLevel() == AlertMessage.ERROR) 
      {
        return CIRCUIT_ERROR;
      } 
      else if (message.getAlertLevel() == AlertMessage.WARN) 
      {
        return CIRCUIT_WARN;
      } 
      else 
      {
        return CIRCUIT_INFO;
      }
    }    
  }
  
  private PDU buildSnmpv1Trap(AlertMessage message) throws Exception
  {
    Trace.debug("Sending SNMPV1 trap");

    PDUv1 pduV1 = new PDUv1();
    pduV1.setType(PDU.V1TRAP);

    // The agent address is the local host's IP as returned by InetAddress.getLocalHost.
    pduV1.setAgentAddress(new IpAddress(InetAddress.getLocalHost().getAddress()));
    pduV1.setTimestamp(new java.util.Date().getTime() / 1000);

    
    int level = getMessageLevel(message);

    pduV1.setEnterprise(new OID(AlertSNMPProcessor.FENLEFEN_ENTERPRISE_OID));
    pduV1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
    // Example: a SlaClearAlertMessage yields level 5, which exceeds CIRCUIT_INFO, so the specific
    // trap is 102.
    pduV1.setSpecificTrap(level <= CIRCUIT_INFO ? TRAP_FILTER : TRAP_SLA);

	// Circuit level and SLA info
    pduV1.add(new VariableBinding(new OID(LEVEL_OID), new Integer32(level)));
    // String values are turned into bytes with the platform default charset via getBytes.
    pduV1.add(new VariableBinding(new OID(NAME_OID), new OctetString(message.getClass().getSimpleName().getBytes())));

    pduV1.add(new VariableBinding(new OID(ID_OID), new OctetString(message.getId().getBytes())));
    // The message timestamp is divided by 1000 before being sent as TimeTicks.
    pduV1.add(new VariableBinding(new OID(TIMESTAMP_OID), new TimeTicks(message.getTimestamp() / 1000)));
    pduV1.add(new VariableBinding(new OID(MESSAGE_OID), new OctetString(message.getAlertMessage().getBytes())));

    return pduV1;
  }
  
  private PDU buildSnmpv2Trap(AlertMessage message) throws Exception 
  {
    Trace.debug("Sending SNMPV2 trap");

    PDU pdu = new PDU();

    int level = getMessageLevel(message);

    // sysUpTime
    pdu.add(new VariableBinding(new OID(".1.3.6.1.2.1.1.3.0"), new TimeTicks(new java.util.Date().getTime() / 1000)));
    
    // Add the OID value for the trap (snmpTrapOID)
    pdu.add(new VariableBinding(new OID(".1.3.6.1.6.3.1.1.4.1.0"), new OID(level <= CIRCUIT_INFO ? NOTIFICATION_FILTER : NOTIFICATION_SLA)));	

    // Circuit level and SLA info
    pdu.add(new VariableBinding(new OID(LEVEL_OID), new Integer32(level)));
    pdu.add(new VariableBinding(new OID(NAME_OID), new OctetString(message.getClass().getSimpleName().getBytes())));

    pdu.add(new VariableBinding(new OID(ID_OID), new OctetString(message.getId().getBytes())));
    pdu.add(new VariableBinding(new OID(TIMESTAMP_OID), new TimeTicks(message.getTimestamp() / 1000)));
    pdu.add(new VariableBinding(new OID(MESSAGE_OID), new OctetString(message.getAlertMessage().getBytes())));
    // The type is set after the bindings are added, with sysUpTime and snmpTrapOID already in
    // place as the first two bindings.
    pdu.setType(PDU.NOTIFICATION);

    return pdu;
  }


}
