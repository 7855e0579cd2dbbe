/*
 * Variant type describing a transaction's byte counts, remote and local addresses and ports, and
 * peer subject; the shared instance comes from native code, and construction wraps a native
 * cookie.
 */
package com.fenlefen.dwe;

import com.fenlefen.vary.IntegerField;
import com.fenlefen.vary.StringField;
import com.fenlefen.vary.VariantType;

public class TXNEventType extends VariantType
{
  public IntegerField bytesSent;
  public IntegerField bytesReceived;

  public StringField remoteName;
  public StringField remoteAddr;
  public StringField localAddr;
  public StringField remotePort;
  public StringField localPort;

  public StringField peerSubject;

  public static native TXNEventType instance();

  TXNEventType(long cookie)
  {
    super(cookie);
  }
}
