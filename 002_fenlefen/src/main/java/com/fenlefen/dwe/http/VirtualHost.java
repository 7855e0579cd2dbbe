/*
 * A native-backed module that loads the HTTP native library once, when the class is initialised
 * and before any instance exists; configure only delegates to NativeModule.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class VirtualHost extends NativeModule
{
    
    public VirtualHost()
    {
        super();
    }
    
    public void configure(ConfigContext pack, Entity e) throws EntityStoreException
    {
        super.configure(pack, e);
    }

    static
    {
        System.loadLibrary("HTTP");
    }
}
