// Stand-in for the MOGA game pad's KeyEvent (see Controller: no pad is connected).
package com.bda.controller;

/** A pad key going down or up, with Android's key action and code values */
public class KeyEvent
{
  private final int action, keyCode;

  public KeyEvent(int action, int keyCode) { this.action = action; this.keyCode = keyCode; }

  public int getAction() { return action; }
  public int getKeyCode() { return keyCode; }
}
