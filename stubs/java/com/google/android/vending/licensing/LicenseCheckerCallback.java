// Stand-in for the Play licensing library's (LVL) callback, under the names MainActivity implements.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
  /** The licence server allowed use */
  void allow(int reason);

  /** The licence server refused use */
  void c(int reason);

  /** The check could not be made */
  void b(int errorCode);
}
