/*
 * Wraps a native module so that it only works on Linux. On Linux the ModSecurity library loads
 * when the class initializes; on other platforms each overriding method returns false or does
 * nothing instead of reaching the native superclass.
 */
package com.fenlefen.dwe.mod_security;

import com.fenlefen.common.Platform;
import com.fenlefen.config.LoadableModule;
import com.fenlefen.dwe.NativeModule;

import java.util.Map;

public class WAFProfileGroup
  extends NativeModule
{
  private static final boolean enabled = Platform.LINUX;

  static {
    if (enabled)
      System.loadLibrary("ModSecurity");
  }

  public WAFProfileGroup() {
    super();
  }

  protected boolean isType(String type) {
    if (enabled)
      return super.isType(type);
    return false;
  }

  public void destroy() {
    if (enabled)
      super.destroy();
  }

  protected void loadN(LoadableModule parent, String name) {
    if (enabled)
      super.loadN(parent, name);
  }

  public void configure(Map<String, String[]> config) {
    if (enabled)
      super.configure(config);
  }
}
