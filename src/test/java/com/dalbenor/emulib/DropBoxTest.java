/*
 * Tests DropBox's queued transfers and listings. The dropbox.dir system property points it at a
 * temporary remote folder, and the tests then inspect the files there. Each queue call reports
 * back through a Handler on the main looper whose messages are copied into got. await idles that
 * looper until a message has arrived and the worker thread is waiting again. In these asserts what
 * is 4 for uploads, 2 for downloads and 1 for listings, while arg1 is 1 on success and 0 on
 * failure.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DropBoxTest
{
  /**
   * Fixed modification time in milliseconds, so dates can be compared exactly after a transfer.
   */
  private static final long T = 1500000000000L;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Activity activity;
  private File remote, local;
  private DropBox box;
  private final List<Message> got = new ArrayList<Message>();
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    // The copy is needed because the framework recycles m once handleMessage returns.
    public void handleMessage(Message m) { got.add(Message.obtain(m)); }
  };

  @Before
  public void setUp() throws Exception
  {
    remote = tmp.newFolder("remote");
    local = tmp.newFolder("local");
    // This must be set before a DropBox is constructed in start.
    System.setProperty("dropbox.dir", remote.getPath());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() { box.stopWorker(); }

  /** Starts DropBox as FileChooser does, well before the first queue call: its worker sleeps. */
  private void start(boolean signedIn) throws Exception
  {
    // commit is synchronous, so the stored token is visible when the DropBox below is constructed.
    if (signedIn) EMULib.getPreferences(activity).edit().putString("ACCESS_TOKEN", "token").commit();
    box = new DropBox(activity);
    for (int t = 0; t < 500 && !workerAsleep(); t++) Thread.sleep(10);
  }

  private static boolean workerAsleep()
  {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getClass().getEnclosingClass() == DropBox.class && t.getState() == Thread.State.WAITING) return true;
    return false;
  }

  /** The next message a queue's Handler got, once the worker sleeps again. */
  private Message await() throws Exception
  {
    // This waits at most 1000 rounds. If no message came, remove(0) throws
    // IndexOutOfBoundsException.
    for (int t = 0; t < 1000 && (got.isEmpty() || !workerAsleep()); t++)
    { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
    return got.remove(0);
  }

  private static File write(File dir, String name, String text, long time) throws Exception
  {
    File f = new File(dir, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    f.setLastModified(time);
    return f;
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void uploadSignsInThenStoresTheFileWithItsDate() throws Exception
  {
    File game = write(local, "game.nes", "NES-A", T);
    start(false);
    // The upload is queued before finishLogin, and its message only comes after the sign-in
    // completes, which stores a token.
    box.queueUpload(game, false, handler);
    box.finishLogin();

    Message m = await();
    assertEquals(4, m.what);
    assertEquals(1, m.arg1);
    assertEquals(game.getAbsolutePath(), m.obj);
    File sent = new File(remote, "game.nes");
    assertEquals("NES-A", read(sent));
    assertEquals(T, sent.lastModified());
    assertNotNull(EMULib.getPreferences(activity).getString("ACCESS_TOKEN", null));
  }

  @Test
  public void listingTheRootReturnsEveryPage() throws Exception
  {
    for (int n = 0; n < 40; n++) write(remote, "g" + n + ".nes", "NES", T);
    start(true);
    box.queueList("/", handler);

    Message m = await();
    assertEquals(1, m.what);
    assertEquals(1, m.arg1);
    Set<String> names = new HashSet<String>();
    // The message's obj is a list of Metadata, each a FileMetadata here.
    for (Metadata e : (List<Metadata>)m.obj) names.add(((FileMetadata)e).getName());
    assertEquals(40, names.size());
    assertTrue(names.contains("g39.nes"));
  }

  @Test
  public void checkExistingSkipsAnUnchangedFileBothWaysButSendsANewerOne() throws Exception
  {
    // Same size and date on both sides, other bytes: a transfer would show.
    File game = write(local, "game.nes", "AAAA", T);
    File copy = write(remote, "game.nes", "BBBB", T);
    start(true);
    box.queueUpload(game, true, handler);
    // arg1 is 1 even though the transfer is skipped; the unchanged contents below show that
    // neither direction copied anything.
    assertEquals(1, await().arg1);
    box.queueDownload(game.getPath(), true, handler);
    assertEquals(1, await().arg1);
    assertEquals("BBBB", read(copy));
    assertEquals("AAAA", read(game));

    // With the local copy one minute newer, the check lets the upload through and the remote copy
    // becomes AAAA.
    game.setLastModified(T + 60000);
    box.queueUpload(game, true, handler);
    assertEquals(1, await().arg1);
    assertEquals("AAAA", read(copy));
  }

  @Test
  public void failedTransfersReportArg1Zero() throws Exception
  {
    // This file is never created, so the upload fails and a download has nothing to fetch.
    File none = new File(local, "none.nes");
    start(true);
    box.queueUpload(none, false, handler);
    Message m = await();
    assertEquals(4, m.what);
    assertEquals(0, m.arg1);

    box.queueDownload(none.getPath(), false, handler);
    m = await();
    assertEquals(2, m.what);
    assertEquals(0, m.arg1);
    assertFalse("no partial file is left", none.exists());
    File saved = write(local, "game.sav", "saved", T);
    box.queueDownload(saved.getPath(), false, handler);
    assertEquals(0, await().arg1);
    assertEquals("the local copy stays", "saved", read(saved));

    box.queueList("/none", handler);
    m = await();
    assertEquals(1, m.what);
    assertEquals(0, m.arg1);
  }

  @Test
  public void cancelAllLeavesTheWorkerForLaterTasks() throws Exception
  {
    start(true);
    // cancelAll with nothing queued, and a later task still completes.
    box.cancelAll();
    box.queueList("/", handler);
    assertEquals(1, await().arg1);
  }
}
