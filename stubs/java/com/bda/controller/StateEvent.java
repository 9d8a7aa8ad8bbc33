// Stand-in for the MOGA game pad's StateEvent (see Controller: no pad is connected).
package com.bda.controller;

/** A change of the pad's state, such as its connection; none comes without a pad */
public class StateEvent
{
  public static final int STATE_CONNECTION = 1;
  public static final int ACTION_CONNECTED = 1;

  private int state, action;

  public int getState() { return state; }
  public int getAction() { return action; }
}
