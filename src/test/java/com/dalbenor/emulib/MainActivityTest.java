package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;

import com.google.android.vending.licensing.LicenseChecker;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The emulator screen over the stand-in core. A test that plays begins behind the licence check by
 * its own call; the core's state file shows the game, the joypad and the last commands and input.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final SharedPreferences prefs = EMULib.getPreferences(RuntimeEnvironment.getApplication());
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private File game;
  private String base;

  @Before
  public void makeGame() throws Exception
  {
    // 0x4010 = 16400 bytes. The fixed seed makes the game, and the picture drawn from it, the same
    // every run.
    byte[] rom = new byte[0x4010];
    new Random(7).nextBytes(rom);
    // Only the 4-byte magic is set. The rest stays random.
    System.arraycopy("NES\u001A".getBytes("ISO-8859-1"), 0, rom, 0, 4);
    game = tmp.newFile("demo.nes");
    Files.write(game.toPath(), rom);
    // The path without .nes is the stem of the .sta, .cht and .pal files the core is told about.
    base = game.getPath().replace(".nes", "");
  }

  @After
  public void leave() { if(controller != null) controller.pause().stop().destroy(); controller = null; }

  private void start(File file, boolean licensed)
  {
    // No file means ACTION_MAIN with no data, which the core sees as no game.
    Intent intent = file != null? new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)) : new Intent(Intent.ACTION_MAIN);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The licence server's stand-in refused in onCreate; no frame has run yet
    if(licensed) activity.pendingLicenseOk = new LicenseChecker(activity, null, null);
  }

  /** Lets the host's clock run, the frame timer ticking meanwhile */
  private void play(int ms) throws Exception
  {
    // The loop runs in 20 ms steps: real time for the core thread, and the same span of looper
    // time for the frame timer.
    for(int t = 0; t < ms; t += 20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }
  }

  private String core() throws Exception
  {
    File state = new File(tmp.getRoot(), "core.txt");
    // !freeze to a file dumps the core's state as text.
    activity.handleNatively("!freeze " + state);
    return new String(Files.readAllBytes(state.toPath()));
  }

  /** Asserts that the core got these commands or input, in this order */
  private void assertSent(String... lines) throws Exception
  {
    String core = core();
    int at = 0;
    // Each search begins at the start of the previous match, whose leading newline lies before it.
    // So a line is used once and order is kept. The first line has no newline before it and cannot
    // be matched this way.
    for(String line : lines) { at = core.indexOf("\n" + line + "\n", at) + 1; assertTrue(line + " in\n" + core, at > 0); }
  }

  private void key(int keyCode)
  {
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
  }

  private Menu menu()
  {
    // A popup's menu serves as the options menu.
    Menu menu = new PopupMenu(activity, activity.rootLayout).getMenu();
    activity.onCreateOptionsMenu(menu);
    return menu;
  }

  /** The screen as the compositor shows SurfView's surface */
  private Bitmap screen()
  {
    SurfView view = activity.surfView;
    // The surface change is sent at the view's size before drawing.
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
    Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    // Width sits in the low 16 bits and height above them. << binds before |, so 256 | 240 << 16 =
    // 0x00F00100.
    assertEquals(256 | 240 << 16, view.drawFrame(new Canvas(screen)));
    return screen;
  }

  @Test
  public void theGameStartsAndItsFramesReachTheScreenWithoutAGameTheCoreIsReset() throws Exception
  {
    start(game, true);
    play(200);
    assertTrue(core().startsWith("game=" + game.getPath() + "\n"));
    // In portrait the 256x240 picture is centred in the top part: the game's bytes as cells, the player's square
    Bitmap screen = screen();
    // On a 320-pixel-wide view, left = (320 − 256) / 2 = 32 and top = (320 * 240 / 256 − 240) / 2
    // = (300 − 240) / 2 = 30.
    int left = (screen.getWidth() - 256) / 2, top = (screen.getWidth() * 240 / 256 - 240) / 2;
    // Just left of the picture is black border.
    assertEquals(Color.BLACK, screen.getPixel(left - 1, top + 4));
    // The centre holds the player's square, strongly red.
    assertTrue(Color.red(screen.getPixel(left + 128, top + 120)) > 200);
    // Rows 4 and 100 come from different bytes of the game, so they differ.
    assertTrue(screen.getPixel(left + 4, top + 4) != screen.getPixel(left + 4, top + 100));

    leave();
    start(null, true);
    String core = core();
    assertTrue(core, core.startsWith("game=\n") && core.contains("\n!reset\n"));
  }

  @Test
  public void keysOverlayTouchesAStickAndTiltReachTheCore() throws Exception
  {
    // Tilt control is switched on and an accelerometer added before the screen starts.
    prefs.edit().putBoolean("CfgTILTJOY", true).commit();
    SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    start(game, true);

    key(KeyEvent.KEYCODE_BUTTON_B);
    // This is the fire A overlay button's rectangle, as x,y,w,h, in the form the core was told it.
    Matcher fireA = Pattern.compile("\\+ovr_firea=(\\d+),(\\d+),(\\d+),(\\d+)").matcher(core());
    assertTrue(fireA.find());
    // The touch lands in the button's middle: x + w/2, y + h/2.
    activity.rootLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
      Integer.parseInt(fireA.group(1)) + Integer.parseInt(fireA.group(3)) / 2, Integer.parseInt(fireA.group(2)) + Integer.parseInt(fireA.group(4)) / 2, 0));
    MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
    stick.setAxisValue(MotionEvent.AXIS_X, -1f);
    // AXIS_X at −1 on a joystick source is full left.
    activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
      new MotionEvent.PointerCoords[] { stick }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    // The right side tilted down by 30 degrees
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { -4.9f, 0f, 8.5f }).build());

    // B (key), A (overlay), left (stick), right (tilt)
    String core = core();
    // 0x02 | 0x01 | 0x40 | 0x80 = 195. The tilt above is gravity at 30°: 9.8 × sin 30° = 4.9 on X,
    // and 9.8 × cos 30° ≈ 8.5 on Z.
    assertTrue(core, core.contains("\npad=" + (0x02 | 0x01 | 0x40 | 0x80) + "\n"));
  }

  @Test
  public void keysMappedToActionsDoThem() throws Exception
  {
    prefs.edit().putString("CfgHardKey_VOLUME_UP", "freeze").putString("CfgHardKey_VOLUME_DOWN", "cheats").commit();
    start(game, true);
    key(KeyEvent.KEYCODE_VOLUME_UP);
    key(KeyEvent.KEYCODE_VOLUME_DOWN);
    // Mapped keys send their action in place of the key.
    assertSent("!freeze", "!cheats on");
  }

  @Test
  public void backTwiceWithinTwoSecondsLeaves() throws Exception
  {
    start(game, true);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    key(KeyEvent.KEYCODE_BACK);
    // The first BACK only warns.
    assertFalse(activity.isFinishing());
    assertEquals(activity.getString(R.string.DoubleBACK_Msg), ShadowToast.getTextOfLatestToast());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // This press comes one second after the first, inside the two-second window.
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theMenuSendsItsCommandsAndOpensItsScreens() throws Exception
  {
    start(game, true);
    Menu menu = menu();
    // CheatsOnOff is chosen twice: first on, then off.
    for(int id : new int[] { R.id.Reset, R.id.Replay, R.id.Tape, R.id.Rewind, R.id.Debugger, R.id.Advanced, R.id.CheatsOnOff, R.id.CheatsOnOff })
      activity.onOptionsItemSelected(menu.findItem(id));
    // The cheat hunter: a watch of a 16-bit value that grows by one, a scan, then cheats made of it
    activity.onOptionsItemSelected(menu.findItem(R.id.AddWatch));
    AlertDialog watch = (AlertDialog)ShadowDialog.getLatestDialog();
    ((EditText)watch.findViewById(R.id.SearchValue)).setText("5");
    ((RadioGroup)watch.findViewById(R.id.ValueChange)).check(R.id.VCPlusOne);
    ((RadioGroup)watch.findViewById(R.id.ValueSize)).check(R.id.VS16);
    // The watch is sent as a !hunt line starting with the value 5 twice. The scan follows, then
    // the cheats, saved to the game's .cht and switched on.
    press(watch, AlertDialog.BUTTON_POSITIVE);
    activity.onOptionsItemSelected(menu.findItem(R.id.ScanChanges));
    activity.onOptionsItemSelected(menu.findItem(R.id.CreateCheats));
    assertSent("!reset", "!replay", "!tape", "!rewind", "!debug", "!menu", "!cheats on", "!cheats off",
      "!hunt reset", "!hunt 5,5,2304", "!hunt scan", "!hunt cheats", "!savecheats " + base + ".cht", "!cheats on");

    // Each screen opens for a result under its own request code, which onActivityResult reads back
    // below.
    Object[][] screens = { { R.id.Settings, 0, "com.dalbenor.emulib.Preferences" }, { R.id.Cheatopedia, 1, "com.dalbenor.ines.Cheatopedia" },
      { R.id.NetPlay, 2, "com.dalbenor.emulib.NetPlay" }, { R.id.Exchange, 3, "com.dalbenor.emulib.StateExchange" },
      { R.id.EditPalette, 5, "com.dalbenor.ines.PaletteEditor" }, { R.id.LoadCartA, 16, "com.dalbenor.emulib.FileChooser" },
      { R.id.LoadCartB, 17, "com.dalbenor.emulib.FileChooser" }, { R.id.LoadDiskA, 18, "com.dalbenor.emulib.FileChooser" },
      { R.id.LoadDiskB, 19, "com.dalbenor.emulib.FileChooser" } };
    for(Object[] screen : screens)
    {
      activity.onOptionsItemSelected(menu.findItem((Integer)screen[0]));
      ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
      assertEquals(screen[1], next.requestCode);
      assertEquals(screen[2], next.intent.getComponent().getClassName());
    }
    activity.onOptionsItemSelected(menu.findItem(R.id.Settings));
    // The settings screen is told the system's mode.
    assertEquals("ines", shadowOf(activity).getNextStartedActivity().getStringExtra("Mode"));
    activity.onOptionsItemSelected(menu.findItem(R.id.Help));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    activity.onOptionsItemSelected(menu.findItem(R.id.Tell));
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    activity.onOptionsItemSelected(menu.findItem(R.id.Quit));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void resultsOfTheScreensReachTheCore() throws Exception
  {
    start(game, true);
    // This is set before the Settings result, so it is read on return. Horizontal scanlines send
    // +tvlines.
    prefs.edit().putString("CfgScanlines", "horizontal").commit();
    activity.onActivityResult(0, Activity.RESULT_OK, null);
    activity.onActivityResult(1, Activity.RESULT_OK, null);
    // The NetPlay address rides as the intent's action. The core gets it without the trailing
    // space, and the port is not part of that line.
    activity.onActivityResult(2, Activity.RESULT_OK, new Intent("10.0.0.7 ").putExtra("Port", 6666));
    activity.onActivityResult(3, Activity.RESULT_OK, null);
    // The cancelled palette result comes before the OK one.
    activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
    activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(base + ".pal"))));
    // Codes 16 to 19 load into cart A, cart B, disk A and disk B.
    for(int code = 16; code < 20; code++) activity.onActivityResult(code, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///games/x" + code)));
    assertSent("+tvlines", "!loadcheats " + base + ".cht", "!cheats on", "+connect=10.0.0.7", "!restore " + base + ".sta",
      "!loadpalette " + base + ".pal", "!carta /games/x16", "!cartb /games/x17", "!diska /games/x18", "!diskb /games/x19");
    // Connected, NetPlay is checked, and choosing it again disconnects
    Menu menu = menu();
    assertTrue(menu.findItem(R.id.NetPlay).isChecked());
    activity.onOptionsItemSelected(menu.findItem(R.id.NetPlay));
    assertSent("+connect=10.0.0.7", "-connect");
    // Without a licence checker left, a result closes the screen
    activity.pendingLicenseOk = null;
    activity.onActivityResult(0, Activity.RESULT_OK, null);
    assertTrue(activity.isFinishing());
  }

  /** Presses a dialog's button; the dialog hands the press on through the main looper */
  private static void press(AlertDialog dialog, int button)
  {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the States dialog from the menu and picks a slot */
  private AlertDialog states(int slot)
  {
    activity.onOptionsItemSelected(menu().findItem(R.id.States));
    AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
    dialog.getListView().performItemClick(null, slot, slot);
    return dialog;
  }

  @Test
  public void statesFreezeIntoASlotAskingBeforeOverwritingRestoreDeleteAndAutosave() throws Exception
  {
    start(game, true);
    // List position 2 pairs with the .frz.1 and .png.1 files.
    File frz = new File(game + ".frz.1"), png = new File(game + ".png.1");
    // The negative button freezes. The slot is still empty, so no confirmation is asked.
    press(states(2), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(frz.isFile());
    // The slot picture is the 256-wide game picture.
    assertEquals(256, BitmapFactory.decodeByteArray(Files.readAllBytes(png.toPath()), 0, (int)png.length()).getWidth());
    AlertDialog dialog = states(2);
    // On a full slot the first freeze press only warns and the dialog stays open. The second press
    // overwrites.
    press(dialog, AlertDialog.BUTTON_NEGATIVE);
    assertEquals(activity.getString(R.string.ConfirmFRZ_Msg), ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());
    press(dialog, AlertDialog.BUTTON_NEGATIVE);
    press(states(2), AlertDialog.BUTTON_POSITIVE);
    // Two freezes into the slot, then a restore from it.
    assertSent("!freeze " + frz, "!freeze " + frz, "!restore " + frz);

    dialog = states(0);
    // A long press on a slot asks whether to delete it. Yes removes both files.
    dialog.getListView().getOnItemLongClickListener().onItemLongClick(dialog.getListView(), null, 2, 2);
    press((AlertDialog)ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(frz.exists() || png.exists());

    // Leaving the game saves it and its picture
    controller.pause();
    assertTrue(new File(base + ".sta").isFile() && new File(game + ".png").isFile());
    controller.resume();
  }

  @Test
  public void theLicenceRefusalShowsTheStoresMessageAndClosesTheScreen() throws Exception
  {
    start(game, false);
    play(1000);
    assertTrue(activity.isFinishing());
    // XXX in the message is replaced by iNES.
    assertEquals(activity.getString(R.string.NoLicense_Msg).replace("XXX", "iNES"),
      shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).getMessage());
  }

  @Test
  public void withoutOpenSlAudioThreadPlaysTheCoresSamplesAndPausesWithTheGame() throws Exception
  {
    prefs.edit().putBoolean("CfgSLES", false).commit();
    AtomicInteger played = new AtomicInteger();
    // Only buffers holding a non-zero byte count, so silence adds nothing.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> { for(byte b : data) if(b != 0) { played.addAndGet(data.length); break; } });
    start(game, true);
    play(300);
    assertTrue(played.get() > 0);
    controller.pause();
    // This gives writes already under way time to land before the count is taken.
    Thread.sleep(50);
    int paused = played.get();
    play(300);
    assertEquals(paused, played.get());
    controller.resume();
    play(300);
    assertTrue(played.get() > paused);
  }

  @Test
  public void withGlesTheScreenIsBuiltAroundGlesView() throws Exception
  {
    prefs.edit().putBoolean("CfgGLES", true).commit();
    start(game, true);
    assertSame(activity.rootLayout, activity.glesView.getParent());
    assertNull(activity.surfView.getParent());
    assertSent("+gles");
  }

  @Test
  public void preferencesSetTheAutosavePeriodOverlayShapeScreenRectangleAndKeyActions() throws Exception
  {
    // These are fractions of 4096. Y 2048 and H 2048 give the lower half, W 4096 the full width.
    // CfgLEFT adds BUTTON_X as a LEFT key.
    prefs.edit().putString("CfgSaveState", "1").putString("CfgOVRSHAPE", "3")
      .putInt("CfgPY", 2048).putInt("CfgPW", 4096).putInt("CfgPH", 2048)
      .putString("CfgHardKey_CAMERA", "ffwd").putString("CfgHardKey_MEDIA_PLAY", "jump").putString("CfgLEFT", "KEYCODE_BUTTON_X").commit();
    start(game, true);
    File sta = new File(base + ".sta");
    // 30 s of looper time is short of the one-minute period. The sleep gives a save already
    // started time to show.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    Thread.sleep(100);
    assertFalse(sta.exists());
    // 61 s in all passes the minute. The save is then polled for up to 100 × 20 ms = 2 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    for(int i = 0; (i < 100) && !sta.exists(); i++) Thread.sleep(20);
    assertTrue("autosaved after a minute", sta.exists());

    // The portrait screen rectangle, its lower half, rounded to 16 pixels: the picture is centred in it
    Bitmap screen = screen();
    // Outside the picture's top-left corner at (32,224) is black.
    assertEquals(Color.BLACK, screen.getPixel(36, 34));
    // The picture is at left 32, top 224. Its centre is the red player square.
    assertTrue(Color.red(screen.getPixel(32 + 128, 224 + 120)) > 200);

    // CAMERA fast-forwards (through SEARCH); an unknown action leaves MEDIA_PLAY the core's restore key;
    // the extra key for LEFT acts as LEFT
    key(KeyEvent.KEYCODE_CAMERA);
    key(KeyEvent.KEYCODE_MEDIA_PLAY);
    key(KeyEvent.KEYCODE_BUTTON_X);
    // KEYCODE_SEARCH is 84, MEDIA_PLAY is 126 and DPAD_LEFT is 21.
    assertSent("key 0 84 down", "key 0 126 down", "key 0 21 down");
    // The contour overlay shows no touch cues; "cues" shows only them; the round one both
    assertTrue(core().contains("\n-pencues\n+ovr_"));
    for(String shape : new String[] { "cues", "2" })
    {
      prefs.edit().putString("CfgOVRSHAPE", shape).commit();
      activity.onActivityResult(0, Activity.RESULT_OK, null);
      // Regaining focus after the Settings result sends the overlay lines again.
      activity.onWindowFocusChanged(true);
    }
    String core = core();
    // Both orders show: cues alone, and cues with the round overlay.
    assertTrue(core, core.contains("\n+pencues\n-ovr_") && core.contains("\n+pencues\n+ovr_"));

    // never turns autosave off, so pausing no longer writes the .sta.
    prefs.edit().putString("CfgSaveState", "never").commit();
    activity.onActivityResult(0, Activity.RESULT_OK, null);
    sta.delete();
    controller.pause();
    assertFalse(sta.exists());
    controller.resume();
  }
}
