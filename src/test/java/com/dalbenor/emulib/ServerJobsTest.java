/*
 * Runs the state exchange activity and the box-art fetcher against an HTTPS server that is started
 * before each test and stopped after it. States lie beside the game as a .sta file of the same
 * base name, and a screenshot is the game path plus .png. Fetched art is written as the game path
 * plus .box. Answers come back asynchronously, so the tests wait on a condition with waitFor
 * rather than asserting at once. The last test swaps the exchange handler and then stops the
 * server to see the offline behaviour.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import example.StandInServer;

/** The jobs that go through the state-exchange and box-art servers, whose stand-in runs in this JVM */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private HttpsServer server;

  @Before public void startServer() throws Exception { server = StandInServer.start(); }
  /**
   * The null check covers the test that stops the server itself and clears the field, and stop(0)
   * waits for no open exchange.
   */
  @After public void stopServer() { if (server != null) server.stop(0); }

  @Test
  public void uploadsListsAndDownloadsAState() throws Exception
  {
    File game = game("demo.nes", 1);
    Files.write(new File(game.getParent(), "demo.sta").toPath(), "uploaded state".getBytes());
    png(new File(game + ".png"), 64, 48);
    StateExchange activity = open(game);
    assertEquals("the upload row alone", 1, activity.getListAdapter().getCount());

    // The spaces around the description are dropped, as the listed name shows.
    upload(activity, " Boss fight ");
    waitFor(() -> activity.getListAdapter().getCount() == 2);

    View row = activity.getListAdapter().getView(1, null, activity.getListView());
    assertEquals("Boss fight", ((TextView)row.findViewById(R.id.TextView02)).getText().toString());
    Date date = DateFormat.getDateTimeInstance().parse(((TextView)row.findViewById(R.id.TextView01)).getText().toString());
    assertTrue("dated now", Math.abs(date.getTime() - System.currentTimeMillis()) < 120000);
    ImageView thumbnail = row.findViewById(R.id.ImageView01);
    // The thumbnail arrives after the row is built, so the test waits for it before reading the
    // picture.
    waitFor(() -> thumbnail.getBackground() != null);
    assertEquals("the screenshot", 64, ((BitmapDrawable)thumbnail.getDrawable()).getBitmap().getWidth());

    // The local state is changed first so that the downloaded one can be told apart from it.
    Files.write(new File(game.getParent(), "demo.sta").toPath(), "local state".getBytes());
    // Row 1 is the uploaded state and row 0 the upload row.
    activity.getListView().performItemClick(null, 1, 1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("uploaded state", new String(Files.readAllBytes(new File(game.getParent(), "demo.sta").toPath())));
  }

  @Test
  public void refusesAnEmptyDescription() throws Exception
  {
    StateExchange activity = open(game("demo.nes", 2));
    upload(activity, "  ");
    idle();

    assertEquals(activity.getString(R.string.DescribeState_Msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test
  public void fetchesBoxArtMatchingTheGamesIdOrNameAndNoneWithoutAMatch() throws Exception
  {
    // The fetcher finds art placed in the folder named by boxart.dir: here one picture under a
    // game's id and one under a spaced name.
    File art = tmp.newFolder();
    System.setProperty("boxart.dir", art.getPath());
    tmp.newFolder("my.games");
    File byId = game("Blaster.nes", 3), byName = game("my.games/SuperMario2.nes", 4), none = game("Zelda.nes", 5);
    png(new File(art, FileInfo.getId(byId.getPath()) + ".png"), 100, 140);
    png(new File(art, "Super Mario 2.png"), 50, 40);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File downloads = tmp.newFolder("downloads");
    BoxArtFetcher fetcher = new BoxArtFetcher(activity, downloads.getPath());

    List<Object> done = new ArrayList<Object>();
    fetcher.queueBoxArt(byId.getPath(), null, null, new Handler(Looper.getMainLooper(), m -> done.add(m.obj)));
    waitFor(() -> done.size() == 1);
    assertEquals(byId + ".box", done.get(0));
    Bitmap box = BitmapFactory.decodeFile(byId + ".box");
    // The 100x140 picture is scaled to 256 wide, and 140 * 256 / 100 = 358.4 gives 358 high.
    assertEquals(256, box.getWidth());
    assertEquals(358, box.getHeight());

    // getBoxArt has written its box by the time it returns true. queueBoxArt answers through the
    // handler with the box path as the message object.
    assertTrue(fetcher.getBoxArt(activity, byName.getPath(), null, null));
    assertEquals(256, BitmapFactory.decodeFile(byName + ".box").getWidth());
    // A game with no picture under its id or its name gets no box.
    assertFalse(fetcher.getBoxArt(activity, none.getPath(), null, null));
    assertFalse(new File(none + ".box").exists());

    File broken = game("Broken.nes", 7);
    Files.write(new File(art, FileInfo.getId(broken.getPath()) + ".png").toPath(), "no picture".getBytes());
    assertFalse(fetcher.getBoxArt(activity, broken.getPath(), null, null));
    assertFalse("what is no picture is not kept", new File(broken + ".box").exists());

    // A game in a folder that takes no files: its art goes to the download folder and is found there
    String away = tmp.getRoot() + "/gone/Blaster.nes", id = FileInfo.getId(byId.getPath());
    // The folder gone does not exist, so the art goes to the download folder under the game's file
    // name, with the id passed in.
    assertTrue(fetcher.getBoxArt(activity, away, id, null));
    fetcher.queueBoxArt(away, id, null, new Handler(Looper.getMainLooper(), m -> done.add(m.obj)));
    idle();
    assertEquals(downloads + "/Blaster.nes.box", done.get(1));
    fetcher.stop();
  }

  @Test
  public void parsesTheListAndDropsShortDownloadsAndAnswersWithoutServer() throws Exception
  {
    List<String> asked = new ArrayList<String>();
    server.removeContext("/exchange/");
    // A request without a query gets a two-entry list with dates in Unix seconds. Any other
    // request gets five bytes while 100 are declared, so a state download comes up short.
    server.createContext("/exchange/", x ->
    {
      String query = x.getRequestURI().getRawQuery();
      asked.add(String.valueOf(query));
      byte[] body = (query == null ? "<list>\n<key>7</key><name>Boss</name><date>1700000000</date>\n"
        + "<key>12</key><name>Stage 2</name><date>1700000100</date>\n" : "short").getBytes();
      try { x.sendResponseHeaders(200, query == null ? body.length : 100); x.getResponseBody().write(body); x.close(); }
      catch (Exception e) { }
    });
    File game = game("demo.nes", 6);
    Files.write(new File(game.getParent(), "demo.sta").toPath(), "local state".getBytes());
    StateExchange activity = open(game);

    // Two states follow the upload row: key 7 in row 1 and key 12 in row 2.
    assertEquals(3, activity.getListAdapter().getCount());
    View row = activity.getListAdapter().getView(2, null, activity.getListView());
    assertEquals("Stage 2", ((TextView)row.findViewById(R.id.TextView02)).getText().toString());
    // 1700000100 seconds is 1700000100000 milliseconds, shown in the default format.
    assertEquals(DateFormat.getDateTimeInstance().format(new Date(1700000100000L)),
      ((TextView)row.findViewById(R.id.TextView01)).getText().toString());

    activity.getListView().performItemClick(null, 1, 1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Dialog progress = ShadowDialog.getLatestDialog();
    waitFor(() -> !progress.isShowing());
    // Row 1 was asked for by its key 7.
    assertTrue(asked.contains("action=state&key=7"));
    assertFalse("a short download writes nothing", activity.isFinishing());
    assertEquals("local state", new String(Files.readAllBytes(new File(game.getParent(), "demo.sta").toPath())));

    server.stop(0);
    server = null;
    // With the server stopped, the upload's dialog still closes, and a click on row 2 still opens
    // the download dialog.
    upload(activity, "Boss");
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    activity.getListView().performItemClick(null, 2, 2);
    assertEquals(activity.getString(R.string.DownloadState_Msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    StateExchange offline = Robolectric.buildActivity(StateExchange.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).setup().get();
    Dialog listing = ShadowDialog.getLatestDialog();
    waitFor(() -> !listing.isShowing());
    assertNull("no list without a server", offline.getListAdapter());
    // A fetcher with a null download folder finds no art when no server answers.
    assertFalse(new BoxArtFetcher(offline, null).getBoxArt(offline, game.getPath(), null, null));
  }

  /** Opens StateExchange on the game and waits for its list */
  private static StateExchange open(File game) throws Exception
  {
    StateExchange activity = Robolectric.buildActivity(StateExchange.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).setup().get();
    // The adapter is set only once the list arrives, which can be after setup returns.
    waitFor(() -> activity.getListAdapter() != null);
    return activity;
  }

  /** Clicks the upload row and answers its dialog with the description */
  private static void upload(StateExchange activity, String description)
  {
    activity.getListView().performItemClick(null, 0, 0);
    answer(description);
  }

  /** An NES game file whose data (and so its id) depends on seed */
  private File game(String name, int seed) throws Exception
  {
    byte[] data = new byte[16 + 16384];
    new Random(seed).nextBytes(data);
    // The first 16 bytes are an iNES header: the NES marker and 0x1A, one 16 KB program bank and
    // zeros, matching the 16384 bytes after it.
    System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 0, data, 0, 16);
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  private static void png(File file, int width, int height) throws Exception
  {
    try (FileOutputStream out = new FileOutputStream(file))
    {
      // Writes a blank ARGB picture as PNG, of which only the size matters to the tests.
      Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
