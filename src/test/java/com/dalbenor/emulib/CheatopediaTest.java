/*
 * Exercises the NES Cheatopedia activity with Robolectric: cheat files are written into the Cheats
 * folder under the data folder, parsed into named sets, browsed by clicking list rows, and checked
 * sets are written to a .cht file next to the game. start launches the activity on a game file and
 * polls the main looper until the list adapter appears, because loading finishes asynchronously.
 * In the first test the two starts depend on each other, since the second expects the menu that
 * the first one left open.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheatopediaTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesCheckedCheatsOnApplyNothingOnCancelAndRestoresNavigation() throws Exception
  {
    // Only game is created here; cht is the path where Apply is expected to write, beside the game
    // with the extension swapped.
    File game = tmp.newFile("demo.nes"), cht = new File(tmp.getRoot(), "demo.cht");
    // The Demo set's ID on the next line is computed from these bytes, so this game matches that
    // set.
    write(game, "NES\032\001\001\0\0\0\0\0\0\0\0\0\0demo");
    // ROOT lists Demo and Other. Demo holds the game's ID, a Lives entry and a Code line whose
    // label Invincible becomes an entry of its own. Lives holds two codes and Power holds one.
    write(cheatFile("ROOT.chts"), "[ROOT]\nMenu=Demo\nMenu=Other\n[Demo]\nID=" + FileInfo.getId(game.getPath())
      + "\nMenu=Lives\nCode=SXIOPO:Invincible\n[Lives]\nSXIOPO\n00A5:09\n[Other]\nMenu=Power\n[Power]\n00B0:FF\n");

    // A new game opens at its own set; Back goes to the root; Cancel writes nothing
    Cheatopedia c = start(game);
    // The title is the name of the set whose ID matched the game.
    assertEquals("Demo", c.getTitle());
    // Back from the game's own set shows ROOT, where Other is listed.
    c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    click(c, "Other");
    click(c, "Power");
    shadowOf(c).clickMenuItem(R.id.Cancel);
    assertFalse(cht.exists());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());

    // The next start comes back where the user left; Apply writes the checked codes
    c = start(game);
    // The title is restored to Other, the menu open when Cancel was chosen, not to the game's own
    // set.
    assertEquals("Other", c.getTitle());
    c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    click(c, "Demo");
    click(c, "Lives");
    click(c, "Invincible");
    shadowOf(c).clickMenuItem(R.id.Apply);
    // Each checked set's codes are written one per line, Lives then Invincible. SXIOPO appears
    // twice because it is kept once for each set. Power, clicked before Cancel, is absent.
    assertEquals("SXIOPO\n00A5:09\nSXIOPO\n", new String(Files.readAllBytes(cht.toPath())));
    assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
  }

  @Test
  public void parsesHeadersMenusNotesIdsIncludesAndCodes() throws Exception
  {
    // The code before any header belongs to no set, and spaces around = are trimmed from the note.
    // sxiopo is uppercased into a set named Invincible / Game, and QQQQQQ yields no Broken set. In
    // Lives only SXIOPO, AEUZZZPA after trimming and 00A5:09 pass; QQQQQQ, 12345:0, 0A5:09 and
    // SXIOP are dropped.
    write(cheatFile("ROOT.chts"), "00A5:01\n[ROOT]\nMenu=Game\nNote = A note\n[Game]\nID=NES-12345678\n"
      + "Code=sxiopo:Invincible\nCode=QQQQQQ:Broken\nMenu=Lives\nInclude=more.chts\n"
      + "[Lives]\nSXIOPO\n aeuzzzpa \n00A5:09\nQQQQQQ\n12345:0\n0A5:09\nSXIOP\n");
    write(cheatFile("more.chts"), "[Other]\nNote=from more\n00B0:FF\n");
    // A MAIN intent carries no game, so this instance only serves direct calls to loadCheats and
    // findSet.
    Cheatopedia c = Robolectric.buildActivity(com.dalbenor.ines.Cheatopedia.class, new Intent(Intent.ACTION_MAIN)).setup().get();

    Map<String, ?> sets = c.loadCheats("ROOT.chts", "ROOT.chts");
    // A TreeSet sorts the keys so the string is stable whatever order the map keeps.
    assertEquals("[Game, Invincible / Game, Lives, Other, ROOT]", new TreeSet<String>(sets.keySet()).toString());
    assertEquals("[Game]|A note", field(sets.get("ROOT"), "menu") + "|" + field(sets.get("ROOT"), "note"));
    assertEquals(sets.get("Game"), c.findSet("NES-12345678"));
    // Code entries join the menu in file order, so Invincible comes before Lives.
    assertEquals("[Invincible, Lives]", field(sets.get("Game"), "menu").toString());
    assertEquals("[SXIOPO]", sets.get("Invincible / Game").toString());
    assertEquals("[SXIOPO, AEUZZZPA, 00A5:09]", sets.get("Lives").toString());
    // Sets of an included file count as sets of the including file
    assertEquals("ROOT.chts|from more|[00B0:FF]", field(sets.get("Other"), "file") + "|" + field(sets.get("Other"), "note") + "|" + sets.get("Other"));
    // A root file that does not exist gives null rather than an empty map.
    assertNull(c.loadCheats("missing.chts", "missing.chts"));
    // An included file that is missing adds no sets, and the sets after it still count
    write(cheatFile("gone.chts"), "[ROOT]\nMenu=Game\nInclude=nowhere.chts\n[Game]\n00A5:01\n");
    assertEquals("[Game, ROOT]", new TreeSet<String>(c.loadCheats("gone.chts", "gone.chts").keySet()).toString());
  }

  @Test
  public void applyReportsNothingSavedWhenTheCheatFileCannotBeWritten() throws Exception
  {
    File game = tmp.newFile("demo.nes");
    write(game, "NES\032\001\001\0\0\0\0\0\0\0\0\0\0demo");
    write(cheatFile("ROOT.chts"), "[ROOT]\nMenu=Power\n[Power]\n00B0:FF\n");
    // Folders hold the cheat file's name, next to the game and in the data folder
    new File(tmp.getRoot(), "demo.cht").mkdir();
    new File(new EMULib(RuntimeEnvironment.getApplication()).getDataDir(), "demo.cht").mkdir();

    Cheatopedia c = start(game);
    click(c, "Power");
    shadowOf(c).clickMenuItem(R.id.Apply);
    // RESULT_CANCELED is how Apply reports that nothing was saved.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
  }

  /**
   * The map's values are typed as ?, so their public fields are read by reflection.
   */
  private static Object field(Object set, String name) throws Exception { return set.getClass().getField(name).get(set); }

  private static File cheatFile(String name)
  {
    File dir = new File(new EMULib(RuntimeEnvironment.getApplication()).getDataDir(), "Cheats");
    dir.mkdirs();
    return new File(dir, name);
  }

  private static void write(File file, String text) throws Exception
  {
    try (FileWriter w = new FileWriter(file)) { w.write(text); }
  }

  /** Starts the NES Cheatopedia for a game and waits until its cheats have been loaded */
  private static Cheatopedia start(File game) throws Exception
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game));
    Cheatopedia c = Robolectric.buildActivity(com.dalbenor.ines.Cheatopedia.class, intent).setup().get();
    // This waits at most 200 rounds of idle and goes on even if the adapter never appears, so a
    // later assert fails instead of hanging.
    for (int i = 0; (i < 200) && (c.getListAdapter() == null); i++) idle();
    return c;
  }

  private static void click(Cheatopedia c, String name) throws Exception
  {
    idle();
    ListView list = c.getListView();
    // Only rows already laid out as children are searched. Each row whose TextView01 text matches
    // is clicked, with its index used as both position and id.
    for (int i = 0; i < list.getChildCount(); i++)
      if (name.equals(((TextView)list.getChildAt(i).findViewById(R.id.TextView01)).getText().toString()))
        list.performItemClick(list.getChildAt(i), i, i);
    idle();
  }

  private static void idle() throws Exception
  {
    // The real sleep lets the background loader run, and idleFor then advances the main looper
    // clock by 20 ms and runs the tasks that have come due.
    Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }
}
