package com.dalbenor.emulib;

/**
 * Hook for a helper attached to the emulator screen (the ad subclass, CBDucky, when it is
 * packaged). This plain default attaches nothing and follows the screen's life doing nothing.
 */
public class RubberDucky
{
  protected MainActivity activity;

  /**
   * Any attach makes isConnected true, even though this default does nothing else with the
   * activity.
   */
  public void attach(MainActivity activity) { this.activity = activity; }

  /** True while something is attached */
  public boolean isConnected() { return activity != null; }

  /** True when the attached helper took the BACK press */
  public boolean onBackPressed() { return false; }

  public void onStart() { }
  public void onResume() { }
  public void onPause() { }
  public void onStop() { }
  public void onDestroy() { }
}
