/*
 * A native-backed module whose configure step adds nothing; configuration is handled entirely by
 * NativeModule.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.config.ConfigContext;
import com.fenlefen.dwe.NativeModule;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStoreException;

public class URIHandler extends NativeModule
{
    
    public void configure(ConfigContext pack, Entity e) throws EntityStoreException
    {
        super.configure(pack, e);
    }
    
}
