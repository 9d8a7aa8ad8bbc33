package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest
{
  private final SharedPreferences prefs = EMULib.getPreferences(RuntimeEnvironment.getApplication());

  /** Opens the editor as the settings screen does, on the 320x470 display */
  private static LayoutEditor open()
  {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayoutEditor.class).putExtra("Mode", "ines");
    LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class, intent).setup().get();
    // Layout and anything posted during setup run before the first drag.
    shadowOf(Looper.getMainLooper()).idle();
    return editor;
  }

  private static void drag(LayoutEditor editor, int x1, int y1, int x2, int y2)
  {
    // The overlay is the first child of the content view's root.
    View overlay = ((ViewGroup)((ViewGroup)editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // DOWN, MOVE and UP, 10 ms apart, make one drag from the first point to the second.
    overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
    overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
    overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
  }

  /** The portrait screen rectangle as MainActivity.applyPreferences reads it back in pixels */
  private String screenRect()
  {
    // Stored values are fractions of 4096, and * binds before >>. For example, CfgPY 2048 gives
    // 2048 * 470 >> 12 = 235.
    return (prefs.getInt("CfgPX", 0) * 320 >> 12) + "," + (prefs.getInt("CfgPY", 0) * 470 >> 12) + " "
         + (prefs.getInt("CfgPW", 0) * 320 >> 12) + "x" + (prefs.getInt("CfgPH", 0) * 470 >> 12);
  }

  @Test
  public void savesShapeOpacityScaleAndMovedPlacesOnBack()
  {
    LayoutEditor editor = open();
    editor.onOptionsItemSelected(new RoboMenuItem(R.id.Shape2));
    editor.onOptionsItemSelected(new RoboMenuItem(R.id.Scale150));
    editor.onOptionsItemSelected(new RoboMenuItem(R.id.Opacity60));
    drag(editor, 100, 150, 100, 180);   // the screen, 30 down
    drag(editor, 100, 370, 250, 200);   // the joystick (16,286 168x168 at 150%) into the upper right
    editor.onBackPressed();

    assertTrue(editor.isFinishing());
    assertEquals("2", prefs.getString("CfgOVRSHAPE", null));
    assertEquals("60", prefs.getString("CfgOVERLAY", null));
    assertEquals(150, prefs.getInt("CfgPS_firea", 0));
    // The joystick's top goes from 286 to 286 − 170 = 116 after the drag's 170-pixel rise.
    assertEquals("-168,116 168x168 150", prefs.getInt("CfgPX_joy", 0) + "," + prefs.getInt("CfgPY_joy", 0) + " "
        + prefs.getInt("CfgPW_joy", 0) + "x" + prefs.getInt("CfgPH_joy", 0) + " " + prefs.getInt("CfgPS_joy", 0));
    // Only the 30-pixel vertical move shows. Width and height are unchanged.
    assertEquals("0,30 320x240", screenRect());
    assertFalse("the untouched landscape rectangle is not stored", prefs.contains("CfgLW"));
  }

  @Test
  public void aSavedScreenRectangleComesBackTheSame()
  {
    LayoutEditor editor = open();
    // An odd offset of 31 is kept through the pixel-to-fraction conversion.
    drag(editor, 100, 150, 100, 181);
    editor.onBackPressed();
    // The raw fractions are kept to compare against after reopening.
    String saved = prefs.getInt("CfgPY", 0) + " " + prefs.getInt("CfgPH", 0);
    assertEquals("0,31 320x240", screenRect());

    // Reopening and leaving without a change must store the same fractions, not values rebuilt
    // from rounded pixels.
    open().onBackPressed();
    assertEquals(saved, prefs.getInt("CfgPY", 0) + " " + prefs.getInt("CfgPH", 0));
    assertEquals("0,31 320x240", screenRect());
  }
}
