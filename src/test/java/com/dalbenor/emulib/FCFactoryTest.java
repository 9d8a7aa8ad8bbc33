package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FCFactory's rules for listing a folder and for deleting a game's related files */
@RunWith(RobolectricTestRunner.class)
public class FCFactoryTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File dir, zelda;
  private FCFactory f;

  @Before
  public void setUp() throws Exception
  {
    dir = tmp.newFolder("games");
    new File(dir, "Sub").mkdir();
    zelda = write("Zelda.nes");
    // Only Zelda.nes has related files. notes.txt, Zelda.sav and Zelda.nes.png must never appear
    // in a listing.
    for (String name : new String[] { "Mario.nes", "Pack.zip", "Tetris.gb", "notes.txt", "Zelda.sav", "Zelda.nes.png" }) write(name);
    // Mario.nes is made a minute newer than the rest, so date order and name order differ.
    new File(dir, "Mario.nes").setLastModified(System.currentTimeMillis() + 60000);
    f = new FCFactory(Robolectric.buildActivity(Activity.class).setup().get());
  }

  @Test
  public void listingFiltersHidesDotFilesPutsFoldersFirstAndSortsByNameOrDate() throws Exception
  {
    new File(dir, ".hidden").mkdir();
    write(".secret.nes");
    write("apple.GB.gz").setLastModified(System.currentTimeMillis() + 120000);
    new File(dir, "Tetris.gb").setLastModified(System.currentTimeMillis() + 180000);
    new File(dir, "Sub").setLastModified(System.currentTimeMillis() + 60000);
    // Folders come first, then files by name regardless of case, so apple.GB.gz falls between
    // .secret.nes and Mario.nes. An upper-case extension and a .gz suffix still pass the filter.
    assertEquals(Arrays.asList(".hidden", "Sub", ".secret.nes", "apple.GB.gz", "Mario.nes", "Pack.zip", "Tetris.gb", "Zelda.nes"),
                 names(f.listFolder(dir)));
    f.setHideHidden(true);
    f.setSortByDate(true);
    // In date order folders still lead, and each group goes newest first: Tetris.gb at +180 s,
    // apple.GB.gz at +120 s, Mario.nes at +60 s.
    assertEquals(Arrays.asList("Sub", ".hidden", "Tetris.gb", "apple.GB.gz", "Mario.nes"), names(f.listFolder(dir)).subList(0, 5));
    f.stopLoader();
  }

  @Test
  public void deleteFlagsPickTheRelatedFilesBesideTheGameAndInTheDataFolder() throws Exception
  {
    String data = new EMULib(RuntimeEnvironment.getApplication()).getDataDir();
    new File(data).mkdirs();
    for (String name : new String[] { "Zelda.sta", "Zelda.cht", "Zelda.nes.frz", "Zelda.nes.png.1", "Zelda.nes.box" }) write(name);
    // A second Zelda.sav sits in the data folder. The 3 + 6 deletions below count all nine related
    // files: eight beside the game and this one.
    Files.write(new File(data, "Zelda.sav").toPath(), new byte[1]);

    assertEquals("frozen states and the pictures", 3, f.deleteRelatedFiles(zelda.getPath(), 0x40000));
    assertTrue(new File(dir, "Zelda.sta").exists());
    // The six include Zelda.nes itself, which is why it is absent from the folder listing that
    // follows.
    assertEquals("all the rest, both saves", 6, f.deleteAll(zelda.getPath()));
    assertEquals(Arrays.asList("Mario.nes", "Pack.zip", "Sub", "Tetris.gb", "notes.txt"), sorted(dir.list()));
    f.stopLoader();
  }

  private File write(String name) throws Exception
  {
    File file = new File(dir, name);
    Files.write(file.toPath(), new byte[1]);
    return file;
  }

  private static List<String> names(List<FCFactory.FCItem> items)
  {
    List<String> names = new ArrayList<String>();
    for (FCFactory.FCItem i : items) names.add(i.getName());
    return names;
  }

  private static List<String> sorted(String[] names) { Arrays.sort(names); return Arrays.asList(names); }
}
