/*
 * Native module whose class initialization loads the HTTP native library.
 */
package com.fenlefen.dwe.http;

import com.fenlefen.dwe.NativeModule;

public class CORSGroup extends NativeModule
{
  static
  {
    System.loadLibrary("HTTP");
  }
}
