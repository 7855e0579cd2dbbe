/*
 * Base class for socket plugins backed by the vrawsock native library. Configuration resolves the
 * referenced filter circuit into topCircuit. Native code then calls invoke with a connection
 * handle, which is wrapped in input and output streams and handed to the subclass's doCall.
 */
package com.fenlefen.dwe.rawsock;

import com.fenlefen.config.Circuit;
import com.fenlefen.config.ConfigContext;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.ConnectionInputStream;
import com.fenlefen.dwe.ConnectionOutputStream;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;
import com.fenlefen.trace.Trace;

import java.io.IOException;

public abstract class RawPlugin extends NativeModule
{
  static
  {
    System.loadLibrary("vrawsock");
  }

  protected Circuit topCircuit;

  public abstract void doCall(ConnectionDescriptor c)
    throws IOException;

  public void load (LoadableModule parent, String type)
  {
    // The type argument is ignored, so every subclass registers under JavaSocket.
    super.load (parent, "JavaSocket");
  }

  public void configure (ConfigContext pack, Entity obj) throws
      EntityStoreException
  {
    super.configure (pack, obj);
    ESPK circuitPK = obj.getReferenceValue ("filterCircuit");
    // A failed circuit lookup is traced and leaves topCircuit null instead of failing
    // configuration, so doCall implementations can see a null circuit.
    try {
      topCircuit = pack.getCircuit(circuitPK);
    }
    catch (Exception e) {
      Trace.error(e);
      topCircuit = null;
    }
  }

  // Invoked from native code with the handle of an accepted connection
  private void invoke (long connection) throws IOException
  {
    ConnectionInputStream input = new ConnectionInputStream(connection);
    ConnectionOutputStream output = new ConnectionOutputStream(connection);
    ConnectionDescriptor cd = new ConnectionDescriptor (input, output);
    doCall(cd);
  }
}
