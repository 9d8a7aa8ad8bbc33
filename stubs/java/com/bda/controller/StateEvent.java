// Stand-in for the MOGA game pad's StateEvent (see Controller: no pad is connected).
package com.bda.controller;

/** A change of the pad's state, such as its connection */
public class StateEvent
{
  public static final int STATE_CONNECTION = 1;
  public static final int ACTION_CONNECTED = 1;

  private final int state, action;

  public StateEvent(int state, int action) { this.state = state; this.action = action; }

  public int getState() { return state; }
  public int getAction() { return action; }
}
