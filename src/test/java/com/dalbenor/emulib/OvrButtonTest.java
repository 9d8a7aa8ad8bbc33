/*
 * Checks how control buttons are made from the layers of an overlay drawable and then placed,
 * moved, scaled and laid out, and how a user picture becomes one layer per button. Bounds are set
 * before createButtons because positions come from them, and later bound changes move the same
 * buttons.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OvrButtonTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  private static OvrButton find(OvrButton[] buttons, String name)
  {
    // The button array ends in a null slot, as a length of 8 buttons plus one shows, and a name
    // that is not found gives null.
    for (int i = 0; buttons[i] != null; i++) if (name.equals(buttons[i].name)) return buttons[i];
    return null;
  }

  @Test
  public void placesEachButtonFromTheEdgesOfItsGravity()
  {
    Resources res = context.getResources();
    LayerDrawable overlay = (LayerDrawable)res.getDrawable(R.drawable.controls).getConstantState().newDrawable(res);
    overlay.setBounds(0, 0, 320, 470);
    OvrButton[] buttons = OvrButton.createButtons(context, overlay);
    assertEquals(8, buttons.length - 1);
    OvrButton joy = find(buttons, "joy"), fire = find(buttons, "firea"), start = find(buttons, "start");

    // bottom|left, bottom|right and bottom|center_horizontal layers: a negative offset counts from the right or bottom
    assertEquals(Gravity.LEFT | Gravity.BOTTOM, joy.gravity);
    // A negative offset is added to the overlay size: joy's top is 470 - 128 = 342, and below,
    // fire's left is 320 - 68 = 252.
    assertEquals("16,-128 at 16,342", joy.posX + "," + joy.posY + " at " + joy.getX() + "," + joy.getY());
    assertEquals(Gravity.RIGHT | Gravity.BOTTOM, fire.gravity);
    assertEquals("-68,-128 at 252,342", fire.posX + "," + fire.posY + " at " + fire.getX() + "," + fire.getY());
    assertEquals("168,-224", start.posX + "," + start.posY);

    // Turned: each keeps its distance from the edges it counts from
    overlay.setBounds(0, 0, 470, 320);
    // After the turn to 470x320, joy's y is 320 - 128 = 192 and fire's x is 470 - 68 = 402.
    assertEquals("16,192 402,192", joy.getX() + "," + joy.getY() + " " + fire.getX() + "," + fire.getY());

    // Moved, a button counts from the edges of the half that holds its centre, stays on the overlay, and its layer goes with it
    joy.moveTo(30, 40);
    assertEquals(Gravity.LEFT | Gravity.TOP, joy.gravity);
    assertEquals("30,40", joy.posX + "," + joy.posY);
    // The target 400,500 lies past the overlay, so joy is clamped to 358,208 with its 112-pixel
    // sides on the right and bottom edges, and it is stored as 358 - 470 = -112.
    joy.moveTo(400, 500);
    assertEquals(Gravity.RIGHT | Gravity.BOTTOM, joy.gravity);
    assertEquals("-112,-112 at 358,208", joy.posX + "," + joy.posY + " at " + joy.getX() + "," + joy.getY());
    assertTrue(joy.contains(358, 208) && joy.contains(469, 319) && !joy.contains(357, 250));
    assertEquals(new Rect(358, 208, 470, 320), overlay.getDrawable(0).getBounds());

    // Scaled, a right/bottom button keeps its right and bottom edges
    fire.setScale(200);
    // Fire's 104 is twice its unscaled 52. Its corner moves up and left by 52 from 402,192, so its
    // right and bottom edges stay at 454 and 244.
    assertEquals("104x104 at 350,140", fire.width + "x" + fire.height + " at " + fire.getX() + "," + fire.getY());

    // Laid out, each layer is drawn at its button; a hidden button's layer loses its gravity
    start.gravity = 0;
    OvrButton.layoutButtons(buttons);
    // Layer 1 belongs to fire and layer 7 to start, the button given gravity 0 above.
    BitmapDrawable layer = (BitmapDrawable)overlay.getDrawable(1);
    assertEquals(new Rect(350, 140, 454, 244), layer.getBounds());
    assertEquals(Gravity.FILL, layer.getGravity());
    assertEquals(0, ((BitmapDrawable)overlay.getDrawable(7)).getGravity());
  }

  @Test
  public void loadsAUserOverlayAsOnePictureAButton() throws Exception
  {
    assertNull(OvrButton.loadOverlay(context, "/nonexistent/Controls.png"));

    File png = File.createTempFile("Controls", ".png");
    // The strip is eight 10-pixel cells across, one per button, which is why layer 1 comes out 10
    // wide.
    Bitmap strip = Bitmap.createBitmap(8 * 10, 20, Bitmap.Config.ARGB_8888);
    strip.eraseColor(0xFF00FF00);
    try (FileOutputStream out = new FileOutputStream(png)) { strip.compress(Bitmap.CompressFormat.PNG, 100, out); }
    LayerDrawable overlay = OvrButton.loadOverlay(context, png.getPath());
    overlay.setBounds(0, 0, 320, 470);
    OvrButton[] buttons = OvrButton.createButtons(context, overlay);
    assertEquals("firea", buttons[1].name);
    assertEquals(Gravity.RIGHT | Gravity.BOTTOM, buttons[1].gravity);
    assertEquals(10, ((BitmapDrawable)overlay.getDrawable(1)).getBitmap().getWidth());
  }
}
