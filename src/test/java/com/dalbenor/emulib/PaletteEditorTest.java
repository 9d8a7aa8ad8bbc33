/*
 * Opens the NES palette editor on a game in a temporary folder and checks the .pal file beside it,
 * which holds 64 colours of three bytes each. An edit is saved on leaving, with RESULT_OK and the
 * file's Uri. A short file is read only as far as its whole triples, and nothing is written when
 * nothing changed.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PaletteEditorTest
{
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  /** Starts the NES editor as MainActivity and FileChooser do, with the game's file Uri */
  private ActivityController<com.dalbenor.ines.PaletteEditor> open(File game)
  {
    // The game's Uri is the intent data, and from demo.nes the editor works on demo.pal in the
    // same folder.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game));
    return Robolectric.buildActivity(com.dalbenor.ines.PaletteEditor.class, intent).setup();
  }

  private static PalEntry entry(Activity editor, int index)
  {
    return (PalEntry)((ListView)editor.findViewById(R.id.PaletteList)).getAdapter().getItem(index);
  }

  @Test
  public void editedColourIsSavedToTheGamesPalFile() throws Exception
  {
    File game = dir.newFile("demo.nes");
    ActivityController<?> controller = open(game);
    Activity editor = controller.get();
    ListView list = (ListView)editor.findViewById(R.id.PaletteList);
    assertEquals(64, list.getCount());

    // Position 5 is the sixth colour, stored at bytes 15 to 17.
    list.performItemClick(null, 5, 5);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText)shadowOf(dialog).getView()).setText("123456");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the dialog click posted to the main looper before the editor is left.
    ShadowLooper.idleMainLooper();
    editor.onBackPressed();
    controller.pause();

    File pal = new File(dir.getRoot(), "demo.pal");
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    assertEquals(pal.getPath(), shadowOf(editor).getResultIntent().getData().getPath());
    byte[] data = Files.readAllBytes(pal.toPath());
    assertEquals(64 * 3, data.length);
    assertArrayEquals("the edit", new byte[] { 0x12, 0x34, 0x56 }, new byte[] { data[15], data[16], data[17] });
    // Colour 6 was not edited and keeps its default bytes.
    assertArrayEquals("a default", new byte[] { (byte)0xBA, 0x06, 0x00 }, new byte[] { data[18], data[19], data[20] });
  }

  @Test
  public void shortPalFileKeepsDefaultsForTheRestAndLeavingUnchangedCancels() throws Exception
  {
    File game = dir.newFile("demo.nes");
    File pal = new File(dir.getRoot(), "demo.pal");
    byte[] data = { 1, 2, 3, 4, 5, 6, 7 };
    Files.write(pal.toPath(), data);

    ActivityController<?> controller = open(game);
    Activity editor = controller.get();
    assertEquals(64, ((ListView)editor.findViewById(R.id.PaletteList)).getCount());
    // Seven bytes hold two whole triples: 1,2,3 become 0x010203 and 4,5,6 become 0x040506, and the
    // lone seventh byte is not used.
    assertEquals(0x010203, entry(editor, 0).color);
    assertEquals("Color 1", entry(editor, 1).name);
    assertEquals(0x040506, entry(editor, 1).color);
    assertEquals("the incomplete triple is a default", 0x0012B0, entry(editor, 2).color);

    editor.onBackPressed();
    controller.pause();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    // The file keeps its 7 bytes rather than being rewritten as 192.
    assertArrayEquals(data, Files.readAllBytes(pal.toPath()));
  }
}
