// Stand-in for the Play licensing library's (LVL) policy: decides from the server's last answer.
package com.google.android.vending.licensing;

public interface Policy
{
  /** True when the last answer allows use */
  boolean allowAccess();
}
