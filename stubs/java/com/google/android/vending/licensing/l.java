// Stand-in for the Play licensing library's (LVL) server-managed policy. The licence server is not
// rebuilt and always refuses, so no answer allows use.
package com.google.android.vending.licensing;

import android.content.Context;

public class l implements Policy
{
  public l(Context context, AESObfuscator obfuscator) { }

  @Override
  public boolean allowAccess() { return false; }
}
