package com.fenlefen.dwe;

/**
 * A listening network interface of the process (an "InetInterface" entity and its kin), held by
 * native code like any native module.
 */
public class Interface extends NativeModule {
}
