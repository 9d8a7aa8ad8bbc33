/*
 * Checks that loadDefaults writes the default settings to the preferences from EMULib. Also checks
 * that the screen opened with a Mode extra shows that system's own entries and passes the mode on
 * to the layout editor.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
  private final Context context = RuntimeEnvironment.getApplication();

  private Preferences open(String mode)
  {
    return Robolectric.buildActivity(Preferences.class, new Intent(context, Preferences.class).putExtra("Mode", mode)).setup().get();
  }

  @Test
  public void writesTheCodesDefaultsAndShowsTheModesGroupAndTheLayoutEditor()
  {
    Preferences.loadDefaults(context);
    SharedPreferences prefs = EMULib.getPreferences(context);
    assertEquals("40 0 onexit auto none", prefs.getString("CfgOVERLAY", null) + " " + prefs.getString("CfgOVRSHAPE", null) + " "
        + prefs.getString("CfgSaveState", null) + " " + prefs.getString("CfgOrientation", null) + " " + prefs.getString("CfgHardKey_" + KeyEditor.getKeyName(102), null));
    assertFalse("the browser picks its own default by device", prefs.contains("ShowFAB"));

    Preferences screen = open("ines");
    assertNotNull(screen.findPreference("CfgNES_LightGun"));
    // Both editing entries start LayoutEditor, each carrying the Mode the screen was opened with.
    for (String key : new String[] { "EditLayout", "EditScreen" })
    {
      Intent editor = screen.findPreference(key).getIntent();
      assertEquals(LayoutEditor.class.getName(), editor.getComponent().getClassName());
      assertEquals("ines", editor.getStringExtra("Mode"));
    }
    // The Systems entry is absent under the vgb mode.
    assertNull(open("vgb").findPreference("Systems"));
  }
}
