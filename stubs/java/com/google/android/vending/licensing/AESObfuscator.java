// Stand-in for the Play licensing library's (LVL) obfuscator of the stored licence answer; this
// stand-in stores no answer, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator
{
  public AESObfuscator(byte[] salt, String applicationId, String deviceId) { }
}
