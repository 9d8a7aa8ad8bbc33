package com.dalbenor.emulib;

import static com.dalbenor.emulib.Steps.answer;
import static com.dalbenor.emulib.Steps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.leanback.widget.ListRow;

import com.dalbenor.emulib.FCFactory.FCItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TVFragmentTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Context app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = EMULib.getPreferences(app);
  private ActivityController<TVActivity> controller;
  private TVFragment tv;
  private File games;

  @Before
  public void setUp() throws Exception
  {
    games = tmp.newFolder("games");
    new File(games, "sub").mkdir();
    for (String name : new String[] { "beta.nes", "Alpha.nes", "apple.nes", "notes.txt", "sub/zelda.nes" })
      Files.write(new File(games, name).toPath(), "NES\u001A".getBytes("ISO-8859-1"));
    // Past the upgrade notes, as on every start after the first
    prefs.edit().putString("Version", new EMULib(app).getVersion()).commit();
  }

  private void start(File data)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(data)).setClass(app, TVActivity.class);
    controller = Robolectric.buildActivity(TVActivity.class, intent).setup();
    tv = (TVFragment)controller.get().getFragmentManager().findFragmentById(R.id.TVFragment);
  }

  /** A row as "header: name name..." */
  private String row(int r)
  {
    ListRow row = (ListRow)tv.getAdapter().get(r);
    StringBuilder text = new StringBuilder(row.getHeaderItem().getName() + ":");
    for (int i = 0; i < row.getAdapter().size(); i++) text.append(' ').append(((FCItem)row.getAdapter().get(i)).getName());
    return text.toString();
  }

  /** Clicks the card showing name, as the user's OK button on it does */
  private void click(String name)
  {
    for (int r = 0; r < tv.getAdapter().size(); r++)
    {
      ListRow row = (ListRow)tv.getAdapter().get(r);
      for (int i = 0; i < row.getAdapter().size(); i++)
        if (name.equals(((FCItem)row.getAdapter().get(i)).getName()))
        {
          tv.getOnItemViewClickedListener().onItemClicked(null, row.getAdapter().get(i), null, row);
          shadowOf(Looper.getMainLooper()).idle();
          return;
        }
    }
    throw new AssertionError("no card " + name);
  }

  private Intent started() { return shadowOf(controller.get()).getNextStartedActivity(); }

  @Test
  public void firstRowHoldsMenuAndStoragePlacesThenFoldersAndGamesBySection()
  {
    start(games);
    String menu = row(0);
    assertTrue(menu, menu.startsWith("iNES: NO FILE "));
    assertTrue(menu, menu.contains(" " + new EMULib(app).getDataDir() + " "));
    assertTrue(menu, menu.endsWith(" Scan Change folder Sort by date Real names Box art first White background Get box art Settings Help Share Quit"));
    assertEquals("Folders: .. sub", row(1));
    assertEquals("A: Alpha.nes apple.nes", row(2));
    assertEquals("B: beta.nes", row(3));
    assertEquals(4, tv.getAdapter().size());
  }

  @Test
  public void clickingAFolderBrowsesItAndAGameStartsTheEmulator()
  {
    start(games);
    click("sub");
    assertEquals("iNES | " + games + "/sub", tv.getTitle());
    assertEquals("Z: zelda.nes", row(2));

    click("zelda.nes");
    Intent run = started();
    assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
    String zelda = new File(games, "sub/zelda.nes").getPath();
    assertEquals(zelda, new EMULib(app).copyUriToFile(run.getData()));
    assertEquals(zelda, prefs.getString("LastFile", null));

    prefs.edit().putBoolean("WhiteUI", false).commit(); // changed in the emulator's settings
    shadowOf(controller.get()).receiveResult(run, Activity.RESULT_OK, null);
    assertEquals(R.drawable.carbonfibre, shadowOf(tv.getView().getBackground()).getCreatedFromResId());
  }

  @Test
  public void aGamePassedInTheIntentStartsAtOnce()
  {
    start(new File(games, "beta.nes"));
    Intent run = started();
    assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
    assertEquals(new File(games, "beta.nes").getPath(), new EMULib(app).copyUriToFile(run.getData()));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void menuTogglesRebuildTheRowsAndPersist()
  {
    new File(games, "beta.nes").setLastModified(1262347200000L); // 2010-01-01
    new File(games, "Alpha.nes").setLastModified(1583020800000L); // 2020-03-01
    new File(games, "apple.nes").setLastModified(1583020800000L);
    start(games);
    for (String name : new String[] { "Sort by date", "Real names", "Box art first", "White background", "Get box art" })
      click(name);
    assertEquals(R.drawable.carbonfibre, shadowOf(tv.getView().getBackground()).getCreatedFromResId());
    controller.pause().stop().destroy();

    assertTrue(prefs.getBoolean("SortByDate", false));
    assertFalse(prefs.getBoolean("ShowRealNames", true));
    assertTrue(prefs.getBoolean("ShowBAFirst", false));
    assertFalse(prefs.getBoolean("WhiteUI", true));
    assertTrue(prefs.getBoolean("GetBoxArt", false));
    start(games);
    assertEquals("2020-03: Alpha.nes apple.nes", row(2));
    assertEquals("2010-01: beta.nes", row(3));
  }

  @Test
  public void scanFindsGamesByNameAndChangeFolderGoesToATypedFolder() throws Exception
  {
    start(games);
    click("Change folder");
    answer("beta.nes");
    assertEquals("iNES | " + games, tv.getTitle());
    click("Change folder");
    answer("sub");
    assertEquals("iNES | " + games + "/sub", tv.getTitle());

    File stored = new File(app.getExternalFilesDirs(null)[0].getPath().replaceAll("/Android.*$", ""), "mario bros.nes");
    Files.write(stored.toPath(), "NES\u001A".getBytes("ISO-8859-1"));
    click("Scan");
    answer(" Mario  bros!");
    waitFor(() -> "Search Results".equals(tv.getTitle()));
    assertEquals("Search Results", tv.getTitle());
    assertEquals("M: mario bros.nes", row(2));
  }

  @Test
  public void settingsHelpShareAndQuitDoTheirWork()
  {
    start(games);
    click("Settings");
    Intent settings = started();
    assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
    assertEquals("ines", settings.getStringExtra("Mode"));
    click("Help");
    assertEquals(Intent.ACTION_VIEW, started().getAction());
    click("Share");
    assertEquals(Intent.ACTION_SEND, ((Intent)started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    click("Quit");
    assertTrue(controller.get().isFinishing());
  }
}
