package com.dalbenor.emulib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** The steps the screens' tests share: running the main looper, waiting for background work, answering a text dialog */
final class Steps
{
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void waitFor(BooleanSupplier done) throws Exception
  {
    for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
    assertTrue(done.getAsBoolean());
  }

  /** Types the text into the latest dialog's field, presses OK and runs the main looper */
  static void answer(String text)
  {
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText)shadowOf(ask).getView()).setText(text);
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }
}
