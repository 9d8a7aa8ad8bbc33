// Stand-in for the Play licensing library's (LVL) checker. The licence server can't be had here:
// this one always refuses, answering every check with the callback's refusal.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
  public LicenseChecker(Context context, Policy policy, String publicKey) { }

  /** Asks the licence server; the answer is always a refusal (its reason, which no caller reads, is 0) */
  public void checkAccess(LicenseCheckerCallback callback)
  {
    callback.c(0);
  }

  /** Releases the connection to the licence service */
  public void onDestroy() { }
}
