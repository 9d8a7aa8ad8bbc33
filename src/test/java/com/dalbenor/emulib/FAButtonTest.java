package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAButtonTest
{
  @Test
  public void drawsItsIconOverACircleInItsColour()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    FAButton button = new FAButton(activity);
    button.measure(View.MeasureSpec.makeMeasureSpec(130, View.MeasureSpec.EXACTLY),
                   View.MeasureSpec.makeMeasureSpec(130, View.MeasureSpec.EXACTLY));
    button.layout(0, 0, 130, 130);
    Bitmap bitmap = Bitmap.createBitmap(130, 130, Bitmap.Config.ARGB_8888);
    button.draw(new Canvas(bitmap));

    int colour = activity.getResources().getColor(R.color.apptheme_primary);
    // The button is 130x130, so (65,65) is its centre, where the icon is drawn opaque white.
    assertEquals("icon in the centre", 0xFFFFFFFF, bitmap.getPixel(65, 65));
    // (65,100) is 35 pixels below the centre. That is inside the circle but clear of the icon.
    assertEquals("circle around the icon", colour, bitmap.getPixel(65, 100));
    // A corner pixel lies outside the circle and stays fully transparent.
    assertEquals("nothing outside the circle", 0, Color.alpha(bitmap.getPixel(2, 2)));
  }
}
