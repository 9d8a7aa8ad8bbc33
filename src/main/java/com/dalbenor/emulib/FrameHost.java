package com.dalbenor.emulib;

import android.graphics.Rect;

/**
 * A view that shows the emulator's frames: MainActivity asks it to draw and gives it the screen
 * rectangle of each orientation.
 */
public interface FrameHost
{
  /** Asks for the next frame to be drawn */
  void requestDraw();

  /** Sets the screen rectangle for portrait (true) or landscape (false); null means full screen */
  void setScreenRect(Rect rect, boolean isPortrait);
}
