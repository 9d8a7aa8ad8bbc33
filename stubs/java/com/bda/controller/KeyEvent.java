// Stand-in for the MOGA game pad's KeyEvent (see Controller: no pad is connected).
package com.bda.controller;

/** A pad key going down or up, with Android's key action and code values; none comes without a pad */
public class KeyEvent
{
  private int action, keyCode;

  public int getAction() { return action; }
  public int getKeyCode() { return keyCode; }
}
