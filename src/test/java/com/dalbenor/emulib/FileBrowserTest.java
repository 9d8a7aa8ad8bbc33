package com.dalbenor.emulib;

import static com.dalbenor.emulib.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import example.StandInServer;

/** The file browser's jobs, each as a user does it */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private File dir, zelda;

  /** A folder of games of several systems, a .zip, a sub-folder, and a .sav and a .png beside one game */
  @Before
  public void setUp() throws Exception
  {
    dir = tmp.newFolder("games");
    zelda = write("Zelda.nes", 16400);
    write("Mario.nes", 16400).setLastModified(System.currentTimeMillis() + 60000);
    write("Tetris.gb", 32768);
    write("notes.txt", 10);
    write("Zelda.sav", 8192);
    write("Zelda.nes.png", 0);
    new File(dir, "Sub").mkdir();
    write("Sub/Kirby.nes", 16400);
    // Pack.zip holds one game, Metroid.nes, made from Zelda.nes's bytes.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "Pack.zip"))))
    { zip.putNextEntry(new ZipEntry("Metroid.nes")); zip.write(Files.readAllBytes(zelda.toPath())); }
    // A returning user: no welcome text and no upgrade notes
    EMULib.getPreferences(app).edit().putInt("RunCount", 2).putString("Version", new EMULib(app).getVersion()).commit();
  }

  @Test
  public void listsFoldersThenGamesWithSizeDateAndLabelsOpensFoldersAndComesBackWhereItWas() throws Exception
  {
    ActivityController<FileChooser> c = start(Intent.ACTION_VIEW, dir);
    FileChooser a = c.get();
    // A viewed folder lists the NO FILE row and .. first, then folders, then games by name.
    // notes.txt, Zelda.sav and Zelda.nes.png are left out.
    assertEquals(Arrays.asList("NO FILE", "..", "Sub", "Mario.nes", "Pack.zip", "Tetris.gb", "Zelda.nes"), names(a));
    // Row 6 is Zelda.nes.
    View row = a.getListAdapter().getView(6, null, a.getListView());
    // 16400 bytes / 1024 = 16.015625, printed as 16.02kB, followed by the date in brackets.
    assertTrue(text(row, R.id.TextView03), text(row, R.id.TextView03).matches("16\\.02kB \\(.+\\)"));
    // The save icon shows because Zelda.sav exists. There is no Zelda.cht, so no cheats icon
    // shows.
    assertTrue(((ImageView)row.findViewById(R.id.ImageSAV)).getDrawable() != null);
    assertNull(((ImageView)row.findViewById(R.id.ImageCHT)).getDrawable());

    click(a, "Sub");
    // The list fills in after the click returns, so its contents are polled.
    waitFor(() -> names(a).equals(Arrays.asList("NO FILE", "..", "Kirby.nes")));
    click(a, "..");
    waitFor(() -> a.getTitle().equals(dir.getPath()) && names(a).size() == 7);
    // The row at the top when a game starts is what LastPos keeps.
    a.getListView().setSelection(3);
    idle();
    click(a, "Zelda.nes");
    c.pause().stop().destroy();

    // ACTION_MAIN with no folder reopens the last folder at its last scroll position.
    FileChooser again = start(Intent.ACTION_MAIN, null).get();
    assertEquals(dir.getPath(), again.getTitle());
    assertEquals(3, EMULib.getPreferences(app).getInt("LastPos", 0));
    waitFor(() -> again.getListView().getFirstVisiblePosition() == 3);
  }

  @Test
  public void startsAGameUnzipsAnArchiveAndSendsAnotherSystemsGameToTheStore() throws Exception
  {
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();
    click(a, "Zelda.nes");
    Intent run = played(a);
    // A .nes game goes to the ines package's MainActivity.
    assertEquals("com.dalbenor.ines/com.dalbenor.emulib.MainActivity", run.getComponent().flattenToString());
    // The game travels as an encoded content URI, not as a file: URI.
    assertEquals("content://.filecontent/file" + Uri.encode(zelda.getPath()), run.getDataString());

    click(a, "Pack.zip");
    // Unpacking finishes later. The game starts only once Metroid.nes.gz is written beside the
    // archive.
    waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    assertEquals("content://.filecontent/file" + Uri.encode(dir + "/Metroid.nes.gz"), played(a).getDataString());

    // Robolectric now refuses intents that nothing handles, so the .gb game finds no emulator and
    // the store dialog appears.
    shadowOf(app).checkActivities(true);
    click(a, "Tetris.gb");
    AlertDialog store = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.NoHandler_Msg), shadowOf(store).getMessage().toString());
    // Checking is switched off and the queue cleared, so the next started activity is the store's.
    shadowOf(app).checkActivities(false);
    shadowOf(a).clearNextStartedActivities();
    store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("market://details?id=com.dalbenor.vgb", shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test
  public void scanFindsGamesByNameInStorageAndChangeFolderGoesOnlyToAFolder() throws Exception
  {
    // The storage root is the external files dir cut before /Android/.
    File storage = new File(app.getExternalFilesDir(null).getPath().replaceFirst("/Android/.*", ""), "roms");
    storage.mkdirs();
    Files.copy(zelda.toPath(), new File(storage, "Zelda II.nes").toPath());
    Files.copy(zelda.toPath(), new File(storage, "Metroid.nes").toPath());
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();

    menu(a, R.id.Scan, false);
    // Lower case, a partial word and a doubled space still find Zelda II.nes. Metroid.nes stays
    // out.
    answer("zel  ii");
    waitFor(() -> a.getTitle().equals("Search Results"));
    assertEquals(Arrays.asList("..", "Zelda II.nes"), names(a));

    menu(a, R.id.ChangeDir, false);
    answer(dir + "/Sub");
    waitFor(() -> a.getTitle().equals(dir + "/Sub"));
    menu(a, R.id.ChangeDir, false);
    // A file name is not a folder, so the title, and with it the folder, stays the same.
    answer("Kirby.nes");
    idle();
    assertEquals(dir + "/Sub", a.getTitle());
  }

  @Test
  public void togglesChangeTheListAndPersistSettingsAreTheSystemsAndTheButtonStartsTheLastGame() throws Exception
  {
    // The box picture is 32 pixels wide, so the tile's picture can be told apart by its width.
    Files.write(new File(dir, "Zelda.nes.box").toPath(), png(32));
    // Zelda.nes is set two minutes ahead, newer than Mario.nes. Date order then puts it first
    // among the files, at index 3 after NO FILE, .. and Sub.
    zelda.setLastModified(System.currentTimeMillis() + 120000);
    ActivityController<FileChooser> c = start(Intent.ACTION_VIEW, dir);
    FileChooser a = c.get();
    click(a, "Zelda.nes");
    Intent run = played(a);
    menu(a, R.id.Settings, false);
    assertEquals("the system's settings", "ines", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("Mode"));

    menu(a, R.id.SortD, false);
    waitFor(() -> names(a).indexOf("Zelda.nes") == 3);
    // Each item arrives with the check state it has when chosen, and the stored setting is the
    // opposite: Names passed true ends as ShowRealNames false.
    menu(a, R.id.FirstBA, false);
    menu(a, R.id.Names, true);
    menu(a, R.id.BoxArt, false);
    menu(a, R.id.NoMedia, true);
    assertTrue(new File(dir, ".nomedia").exists());
    menu(a, R.id.WhiteUI, true);
    menu(a, R.id.Tiles, false);
    menu(a, R.id.Grid, false);
    AdapterView<?> grid = a.findViewById(R.id.Grid);
    assertEquals(View.VISIBLE, grid.getVisibility());
    assertEquals(View.GONE, a.getListView().getVisibility());
    View tile = grid.getAdapter().getView(names(a).indexOf("Zelda.nes"), null, grid);
    // With WhiteUI stored false, tile labels are drawn white.
    assertEquals(0xFFFFFFFF, ((TextView)tile.findViewById(R.id.TextView01)).getCurrentTextColor());
    assertEquals("the box art first", 32, ((BitmapDrawable)((ImageView)tile.findViewById(R.id.ImageView01)).getDrawable()).getBitmap().getWidth());
    c.pause().stop().destroy();

    FileChooser again = start(Intent.ACTION_MAIN, null).get();
    // The grid choice survives a restart.
    assertEquals(View.VISIBLE, again.findViewById(R.id.Grid).getVisibility());
    for (String key : new String[] { "SortByDate", "ShowBAFirst", "GetBoxArt", "Grid", "Tiles" })
      assertTrue(key, EMULib.getPreferences(app).getBoolean(key, false));
    for (String key : new String[] { "ShowRealNames", "WhiteUI" })
      assertFalse(key, EMULib.getPreferences(app).getBoolean(key, true));
    // The big button starts the game last played, with the same URI.
    again.findViewById(R.id.BigButton).performClick();
    assertEquals(run.getDataString(), played(again).getDataString());
  }

  @Test
  public void contextMenuSharesPinsReportsEditsThePaletteResetsTheStateAndDeletesAll() throws Exception
  {
    // This frozen state is removed by Reset State below.
    File sta = write("Zelda.sta", 10);
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();
    int game = names(a).indexOf("Zelda.nes");

    context(a, R.id.Tell, game);
    // Tell wraps its share in a chooser, and the picture is the inner intent.
    Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", share.getType());
    context(a, R.id.Shortcut, game);
    assertEquals(1, app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    context(a, R.id.Report, game);
    assertEquals(a.getString(R.string.ReportSubmitted_Msg), ShadowToast.getTextOfLatestToast());
    context(a, R.id.EditPalette, game);
    Intent palette = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("com.dalbenor.ines.PaletteEditor", palette.getComponent().getClassName());
    assertEquals(Uri.fromFile(zelda), palette.getData());

    // Reset State removes the .sta and the game's picture but keeps the save.
    context(a, R.id.ResetState, game);
    assertFalse(sta.exists() || new File(zelda + ".png").exists());
    assertTrue(new File(dir, "Zelda.sav").exists());
    context(a, R.id.DeleteAll, game);
    // Delete All asks first. Nothing is removed until the positive button is pressed.
    assertTrue(zelda.exists());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(zelda.exists() || new File(dir, "Zelda.sav").exists());
    assertFalse(names(a).contains("Zelda.nes"));
  }

  @Test
  public void contextMenuFetchesBoxArtAndUploadsAndDownloadsThroughDropBox() throws Exception
  {
    File art = tmp.newFolder("art"), remote = tmp.newFolder("remote");
    Files.write(new File(art, "Zelda.png").toPath(), png(100));
    // The box-art source and the DropBox folder are local folders named by system properties.
    System.setProperty("boxart.dir", art.getPath());
    System.setProperty("dropbox.dir", remote.getPath());
    EMULib.getPreferences(app).edit().putString("ACCESS_TOKEN", "token").commit();
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();
    int game = names(a).indexOf("Zelda.nes");

    // StandInServer answers the box-art fetch. It is stopped even if the wait fails.
    HttpsServer server = StandInServer.start();
    try
    {
      context(a, R.id.BoxArt, game);
      waitFor(() -> new File(zelda + ".box").exists());
      // The pause and idle give the fetch's remaining work time to end before the server stops.
      Thread.sleep(500);
      idle();
    }
    finally { server.stop(0); }
    assertTrue("the game's own picture stays", new File(zelda + ".png").exists());

    context(a, R.id.DBUpload, game);
    // Upload sends both the save and the game.
    waitFor(() -> new File(remote, "Zelda.sav").exists() && new File(remote, "Zelda.nes").exists());
    new File(dir, "Zelda.sav").delete();
    context(a, R.id.DBDownload, game);
    // Download brings the 8192-byte save back beside the game.
    waitFor(() -> new File(dir, "Zelda.sav").length() == 8192);
  }

  @Test
  public void dropBoxListsItsGamesDownloadsOneWithItsSavesStartsItAndUploadsTheSavesAfter() throws Exception
  {
    File remote = tmp.newFolder("remote");
    System.setProperty("dropbox.dir", remote.getPath());
    Files.copy(zelda.toPath(), new File(remote, "Kirby.nes").toPath());
    Files.write(new File(remote, "Kirby.sav").toPath(), "saved".getBytes());
    EMULib.getPreferences(app).edit().putString("ACCESS_TOKEN", "token").commit();
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();

    menu(a, R.id.DropBox, false);
    waitFor(() -> a.getTitle().equals("DropBox Contents"));
    // Only the game is listed. Its .sav comes along when it is played.
    assertEquals(Arrays.asList("..", "Kirby.nes"), names(a));
    click(a, "Kirby.nes");
    waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
    Intent run = shadowOf(a).getNextStartedActivityForResult().intent;
    // The game is fetched into the cache dir, with its save beside it.
    assertEquals("content://.filecontent/file" + Uri.encode(a.getCacheDir() + "/Kirby.nes"), run.getDataString());
    assertEquals("saved", new String(Files.readAllBytes(new File(a.getCacheDir(), "Kirby.sav").toPath())));

    Files.write(new File(a.getCacheDir(), "Kirby.sav").toPath(), "played".getBytes());
    // When the emulator returns, the changed save goes back up.
    shadowOf(a).receiveResult(run, Activity.RESULT_CANCELED, null);
    waitFor(() -> { try { return "played".equals(new String(Files.readAllBytes(new File(remote, "Kirby.sav").toPath()))); }
                    catch (Exception e) { return false; } });
  }

  @Test
  public void coversShowTheGamesWithPicturesAndStartTheChosenOne() throws Exception
  {
    Files.write(new File(zelda + ".png").toPath(), png(64));
    Files.write(new File(dir, "Tetris.gb.box").toPath(), png(48));
    FileChooser a = start(Intent.ACTION_VIEW, dir).get();
    menu(a, R.id.Covers, false);
    Intent covers = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Uri.fromFile(dir), covers.getData());

    FileGallery g = Robolectric.buildActivity(FileGallery.class, covers).setup().get();
    Gallery gallery = (Gallery)((ViewGroup)((ViewGroup)g.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    // Only games with a picture become covers: Zelda.nes by its .png and Tetris.gb by its .box.
    assertEquals(2, gallery.getCount());
    // Gallery order is not fixed, so the Zelda cover is found by name.
    int pick = gallery.getAdapter().getItem(0).toString().endsWith("Zelda.nes") ? 0 : 1;
    gallery.performItemClick(null, pick, pick);
    assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
    shadowOf(a).receiveResult(covers, Activity.RESULT_OK, shadowOf(g).getResultIntent());
    // The content URI the game was started with leads back to the same file.
    assertEquals(zelda.getCanonicalPath(), new File(new EMULib(app).copyUriToFile(played(a).getData())).getCanonicalPath());
  }

  @Test
  public void pickReturnsTheChosenFileInsteadOfStartingIt() throws Exception
  {
    EMULib.getPreferences(app).edit().putString("Path", dir.getPath()).commit();
    FileChooser a = start(Intent.ACTION_PICK, null).get();
    click(a, "Zelda.nes");
    assertTrue(a.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    // The result is a content: URI with an empty authority and the encoded path.
    assertEquals("content:///" + Uri.encode(zelda.getPath()), shadowOf(a).getResultIntent().getDataString());
    assertNull(shadowOf(a).getNextStartedActivityForResult());
  }

  // Helpers

  private File write(String name, int size) throws Exception
  {
    byte[] data = new byte[size];
    // A .nes file starts with N, E, S, 0x1A, 1. Apart from that header and byte 20, every byte of
    // every file is zero.
    if (name.endsWith(".nes")) { System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A, 1 }, 0, data, 0, 5); data[20] = (byte)name.length(); }
    File file = new File(dir, name);
    Files.write(file.toPath(), data);
    return file;
  }

  private static byte[] png(int width) throws Exception
  {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    // The height is always 40. The width is what the assertions compare to see which picture was
    // used.
    Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** Starts the browser and waits for its list; drops the permission request it makes first */
  private ActivityController<FileChooser> start(String action, File data) throws Exception
  {
    // A null folder gives an intent with no data.
    Intent intent = new Intent(action, data == null ? null : Uri.fromFile(data)).setClass(app, FileChooser.class);
    ActivityController<FileChooser> c = Robolectric.buildActivity(FileChooser.class, intent).setup();
    shadowOf(c.get()).getNextStartedActivityForResult();
    // An empty list means loading has not ended.
    waitFor(() -> !names(c.get()).isEmpty());
    return c;
  }

  /** The intent of the game started, and the emulator's return */
  private static Intent played(FileChooser a)
  {
    Intent run = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(run, Activity.RESULT_CANCELED, null);
    return run;
  }

  /**
   * The list position equals the row's index in the adapter.
   */
  private static void click(FileChooser a, String name) { int i = names(a).indexOf(name); a.getListView().performItemClick(null, i, i); }

  private static void menu(FileChooser a, int id, boolean checked)
  {
    // checked is the item's state before the choice, as a checkable menu item reports it.
    a.onOptionsItemSelected(new RoboMenuItem(id).setCheckable(true).setChecked(checked));
  }

  private static void context(FileChooser a, int id, final int position)
  {
    a.onContextItemSelected(new RoboMenuItem(id) {
      // The position reaches the screen as the long-pressed row's menu info.
      @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, position, position); } });
  }

  private static List<String> names(FileChooser a)
  {
    // Rows come from whichever of the grid and the list is shown.
    ListAdapter list = ((AdapterView<ListAdapter>)(a.findViewById(R.id.Grid).getVisibility() == View.VISIBLE ? a.findViewById(R.id.Grid) : a.getListView())).getAdapter();
    List<String> names = new ArrayList<String>();
    // Having no adapter yet reads as an empty list.
    for (int i = 0; list != null && i < list.getCount(); i++) names.add(((FCFactory.FCItem)list.getItem(i)).getName());
    return names;
  }

  private static String text(View row, int id) { return ((TextView)row.findViewById(id)).getText().toString(); }
}
