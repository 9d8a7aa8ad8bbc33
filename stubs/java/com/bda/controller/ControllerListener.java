// Stand-in for the MOGA game pad's ControllerListener (see Controller: no pad is connected).
package com.bda.controller;

/** Receives a pad's keys, axes and connection changes */
public interface ControllerListener
{
  void onKeyEvent(KeyEvent event);
  void onMotionEvent(MotionEvent event);
  void onStateEvent(StateEvent event);
}
