// Stand-in for the MOGA game pad's Controller: the pad is a device that can't be had here, so no
// pad is ever connected and a listener gets no events.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

/** The MOGA pad service as the screens use it: no pad is connected */
public class Controller
{
  public static Controller getInstance(Context context) { return new Controller(); }

  public boolean init() { return true; }

  /** A pad's events would go to the listener through the handler; with no pad there are none */
  public void setListener(ControllerListener listener, Handler handler) { }

  public void onPause() { }
  public void onResume() { }
  public void exit() { }
}
