package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: plays the host's part for one run of the program under Robolectric. It starts
 * an activity (FileChooser unless -Dstart.activity names another) with -Dstart.data as the
 * Intent's data, lets it run, delivers the user's input from -Dstart.input as the device would,
 * starts the activities the program asks for and hands results back, prints what the screen shows
 * after each step and writes a PNG of the last screen to -Dstart.png. It asserts nothing.
 *
 * -Dstart.extra=KEY=VALUE;... adds string extras to the Intent; -Dstart.settings=REGEX prints the
 * stored settings whose keys match at the end.
 *
 * Input steps, separated by ';': click:TEXT, long:TEXT, menu:TITLE, key:NAME (a KEYCODE_ name
 * without the prefix), type:TEXT, touch:X,Y, drag:X1,Y1,X2,Y2, axis:X,Y (a gamepad's stick),
 * tilt:X,Y (the accelerometer's reading), wait:MS, resume (the user leaves and comes back), start
 * (starts the first activity again, as a user would), start:ACTION (again, for
 * android.intent.action.ACTION instead). -Dstart.files=DIR copies DIR's files into the app's own files
 * folder first, as adb push would. With -Dstart.licensed=true the run begins behind the licence check:
 * its own call gives each started activity that has the public pendingLicenseOk a licence checker
 * right after onCreate, in place of the refused one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  /**
   * One activity on the emulated back stack, kept with the Intent and request code that started
   * it, so its result can go back to the screen below.
   */
  private static class Screen
  {
    ActivityController<? extends Activity> controller;
    Activity activity;
    Intent intent;
    int requestCode;
  }

  /**
   * Index 0 is the bottom screen. The last one is the resumed screen.
   */
  private final List<Screen> stack = new ArrayList<Screen>();
  /**
   * The last surface size told to each SurfaceView. Weak keys let the views of finished screens
   * go.
   */
  private final Map<View, String> surfaces = new WeakHashMap<View, String>();
  /**
   * Toasts counted so far, so show prints only when a new toast has appeared.
   */
  private int toasts = 0;

  @Test
  public void run() throws Exception
  {
    String qualifiers = System.getProperty("start.qualifiers", "");
    if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    // As on a device, only installed activities start: this app's and the system's (permission
    // dialog, chooser, browser and store)
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // Permission requests resolve to one component, and the chooser and web or store links to
    // another. Neither class exists here, so launch reports them and a pending result comes back
    // canceled.
    ComponentName perms = new ComponentName("org.robolectric.permissioncontroller", "Permissions"), system = new ComponentName("android", "System");
    IntentFilter request = new IntentFilter("android.content.pm.action.REQUEST_PERMISSIONS"), chooser = new IntentFilter(Intent.ACTION_CHOOSER), view = new IntentFilter(Intent.ACTION_VIEW);
    for (String scheme : new String[] { "http", "https", "market" }) view.addDataScheme(scheme);
    for (IntentFilter f : new IntentFilter[] { request, chooser, view })
    {
      // An implicit start adds CATEGORY_DEFAULT, so a filter without it would match nothing.
      f.addCategory(Intent.CATEGORY_DEFAULT);
      pm.addActivityIfNotPresent(f == request ? perms : system);
      pm.addIntentFilterForActivity(f == request ? perms : system, f);
    }

    // The device has an accelerometer
    shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE))
      .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // Boolean.getBoolean reads the system property; when it is absent, the check is off.
    if (Boolean.getBoolean("start.licensed")) RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Licensed());

    String name = System.getProperty("start.activity", "FileChooser");
    String data = System.getProperty("start.data", "");
    // Without data the first screen opens as a launcher would, with ACTION_MAIN.
    Intent intent = new Intent(data.isEmpty() ? Intent.ACTION_MAIN : Intent.ACTION_VIEW);
    if (!data.isEmpty()) intent.setData(Uri.fromFile(new File(data)));
    for (String extra : System.getProperty("start.extra", "").split(";"))
      if (extra.contains("=")) intent.putExtra(extra.replaceFirst("=.*", ""), extra.replaceFirst("^[^=]*=", ""));
    // A name without a dot is taken from com.dalbenor.emulib; a dotted name is used as given.
    intent.setClassName(RuntimeEnvironment.getApplication(), name.contains(".") ? name : "com.dalbenor.emulib." + name);
    String files = System.getProperty("start.files", "");
    // Files go in before the first activity starts, so it finds them on its first read.
    if (!files.isEmpty()) push(new File(files), RuntimeEnvironment.getApplication().getExternalFilesDir(null));
    launch(intent, -1);
    // start.run, 1500 ms by default, is how long the first screen runs before any input.
    settle(Long.getLong("start.run", 1500));

    for (String step : System.getProperty("start.input", "").split(";"))
    {
      // While no screen is open, only start steps run; the others are dropped without output.
      if (step.trim().isEmpty() || (stack.isEmpty() && !step.trim().startsWith("start"))) continue;
      System.out.println("\n>> " + step.trim());
      // start: the first activity again; start:ACTION: again, for that action instead
      if (step.trim().startsWith("start"))
      {
        // start:VIEW sends a copy of the first Intent with android.intent.action.VIEW, and plain
        // start sends the first Intent itself. Either goes on top of the stack with no request
        // code.
        launch(step.contains(":") ? new Intent(intent).setAction("android.intent.action." + step.replaceFirst(".*:", "").trim()) : intent, -1);
        settle(Long.getLong("start.run", 1500));
        continue;
      }
      perform(step.trim());
      // Every other step gets 300 ms for the program to react.
      settle(300);
    }

    // No picture is taken once every screen has finished.
    if (!stack.isEmpty()) picture(new File(System.getProperty("start.png", "target/start.png")));
    String settings = System.getProperty("start.settings", "");
    // The settings print sorted by key, through the TreeMap.
    if (!settings.isEmpty())
      for (Map.Entry<String, ?> e : new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll()).entrySet())
        if (e.getKey().matches(settings)) System.out.println("== setting " + e.getKey() + " = " + e.getValue());
  }

  /** Copies a folder's files into another, as adb push does */
  private static void push(File from, File to) throws Exception
  {
    // Subfolders are copied recursively under the same names; existing files are replaced.
    to.mkdirs();
    for (File f : from.listFiles())
      if (f.isDirectory()) push(f, new File(to, f.getName()));
      else java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  /** Starts an activity the way the system does for an explicit or resolvable Intent */
  private boolean launch(Intent intent, int requestCode) throws Exception
  {
    ComponentName cn = intent.getComponent();
    // An implicit Intent goes to whatever the package manager resolves, including the system
    // entries registered in run.
    if (cn == null)
    {
      ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
      if (ri == null) { System.out.println("-- no activity here handles " + describe(intent)); return false; }
      cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }
    Class<? extends Activity> cls;
    // Only classes on the classpath run. The registered system components have none and are
    // reported instead.
    try { cls = Class.forName(cn.getClassName()).asSubclass(Activity.class); }
    catch (ClassNotFoundException e) { System.out.println("-- a system screen, not run here: " + describe(intent)); return false; }

    // The screen below loses the window, pauses and stops, as on a device
    if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.windowFocusChanged(false).pause().stop();
    Screen s = new Screen();
    s.intent = intent;
    s.requestCode = requestCode;
    stack.add(s);
    System.out.println("== start " + cls.getName() + " " + describe(intent));
    // setup takes the activity through create, start, postCreate, resume and visible, so it is
    // fully shown when launch returns.
    s.controller = Robolectric.buildActivity(cls, intent).setup();
    s.activity = s.controller.get();
    // true tells settle the Intent ran; false makes settle cancel a pending result.
    return true;
  }

  /** The Intent with its whole data Uri */
  private static String describe(Intent intent)
  {
    // Puts the whole Uri from getDataString in place of the dat= field.
    return (intent == null || intent.getData() == null) ? String.valueOf(intent) : intent.toString().replaceFirst("dat=\\S*", "dat=" + intent.getDataString());
  }

  /** Runs the main looper and the background threads, then follows what the program asked for */
  private void settle(long millis) throws Exception
  {
    // The real sleep lets background threads run; idleFor then moves the main looper's clock by
    // the same 25 ms, so delayed tasks keep step with them.
    for (long t = 0; t < millis; t += 25)
    {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
      // Checked every tick, so a SurfaceView laid out mid-run gets its surface soon after.
      emitSurfaces();
    }

    // Repeats while the top screen starts or finishes something, since each handled start or
    // finish can lead to another.
    while (!stack.isEmpty())
    {
      Screen top = stack.get(stack.size() - 1);
      ShadowActivity sa = shadowOf(top.activity);
      ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
      if (next != null)
      {
        // A started Intent that ran leaves its screen on top, which is checked next. One that
        // cannot run answers a for-result start with RESULT_CANCELED and no data, and a plain
        // start is dropped.
        if (launch(next.intent, next.requestCode)) { idle(); continue; }
        else if (next.requestCode >= 0) sa.receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        continue;
      }
      // A top screen that neither starts nor finishes anything ends the loop.
      if (!top.activity.isFinishing()) break;

      stack.remove(stack.size() - 1);
      System.out.println("== finished " + top.activity.getClass().getName() + " result " + sa.getResultCode() + " " + describe(sa.getResultIntent()));
      // Back-stack order: the finished screen is destroyed, then the one below restarts, gets the
      // result, resumes and regains focus.
      top.controller.pause().stop().destroy();
      if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.restart();
      // Only a screen started for a result (code 0 or more) hands one back; the first screen and
      // plain starts do not.
      if (!stack.isEmpty() && top.requestCode >= 0)
        shadowOf(stack.get(stack.size() - 1).activity).receiveResult(top.intent, sa.getResultCode(), sa.getResultIntent());
      if (!stack.isEmpty()) stack.get(stack.size() - 1).controller.resume().windowFocusChanged(true);
      idle();
    }
    show();
  }

  private void idle() throws Exception
  {
    // Ten 20 ms ticks: time for a new or uncovered screen to lay out and run what it posted.
    for (int i = 0; i < 10; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); emitSurfaces(); }
  }

  /** The window manager's part: tells each laid-out SurfaceView the size of its surface */
  private void emitSurfaces()
  {
    if (stack.isEmpty()) return;
    // Only the top screen's views count, since the screens below are stopped. put returns the size
    // told last, so a view hears again only when its size changes, and width 0 means not yet laid
    // out.
    for (View v : views(stack.get(stack.size() - 1).activity.getWindow().getDecorView()))
      if ((v instanceof SurfaceView) && (v.getWidth() > 0)
          && !(v.getWidth() + "x" + v.getHeight()).equals(surfaces.put(v, v.getWidth() + "x" + v.getHeight())))
      {
        shadowOf((SurfaceView)v).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, v.getWidth(), v.getHeight());
      }
  }

  private void perform(String step) throws Exception
  {
    Activity activity = stack.get(stack.size() - 1).activity;
    Dialog dialog = dialogOf(activity);
    // A showing dialog takes the input, as its window is on top.
    View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    // verb is the text before the first ':', and arg the rest. "touch:1,2" gives "touch" and
    // "1,2"; "resume" gives an empty arg.
    String verb = step.replaceFirst(":.*", ""), arg = step.replaceFirst("^[^:]*:?", "");

    if (verb.equals("click") || verb.equals("long"))
    {
      View v = find(root, arg);
      // A text that is not in the dialog is looked for on the activity's screen below it.
      if (v == null && root != activity.getWindow().getDecorView()) v = find(activity.getWindow().getDecorView(), arg);
      if (v == null) { System.out.println("-- nothing on screen shows \"" + arg + "\""); return; }
      // Climbs to the list row, the child of the nearest AdapterView. Outside lists it climbs to
      // the root, and only the clickable view is used.
      View row = v;
      while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View)row.getParent();
      // A long press in a list goes to the row, so the list's long-click handling runs; elsewhere
      // it goes to the nearest clickable ancestor.
      if (verb.equals("long")) { (row.getParent() instanceof AdapterView ? row : clickable(v)).performLongClick(); return; }
      // A row is clicked through its list, which calls the item click listener as a tap on the row
      // does.
      if (row.getParent() instanceof AdapterView)
      {
        AdapterView<?> list = (AdapterView<?>)row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
      }
      else clickable(v).performClick();
    }
    else if (verb.equals("menu"))
    {
      // An open popup menu comes first: its item goes to the popup's listener, and then the popup
      // closes.
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      MenuItem picked = (popup != null && shadowOf(popup).isShowing()) ? findItem(popup.getMenu(), arg) : null;
      if (picked != null) { shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(picked); popup.dismiss(); return; }
      // Otherwise the options menu is built afresh and prepared by the activity, so items hidden
      // while preparing it are not found.
      Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
      activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
      activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
      MenuItem item = findItem(menu, arg);
      if (item == null) System.out.println("-- the menu has no visible \"" + arg + "\"");
      else activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }
    else if (verb.equals("key"))
    {
      // An unknown name gives KEYCODE_UNKNOWN.
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
      long now = SystemClock.uptimeMillis();
      // The window's part on a device driven by keys: a key gives the window its default focus,
      // and an arrow that no view handles moves the focus (leanback's rows and cards rely on it)
      int dir = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
              : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
      if (root.findFocus() == null) root.restoreDefaultFocus();
      for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
      {
        // DOWN and UP share one time: a press with no hold.
        KeyEvent e = new KeyEvent(now, now, action, code, 0);
        // The dialog gets the key when it has the screen, otherwise the activity does.
        boolean handled = (root != activity.getWindow().getDecorView()) ? dialog.dispatchKeyEvent(e) : activity.dispatchKeyEvent(e);
        // Focus moves only on DOWN, and only when nothing handled the arrow.
        View focus = root.findFocus(), next = (!handled && dir != 0 && action == KeyEvent.ACTION_DOWN && focus != null) ? focus.focusSearch(dir) : null;
        if (next != null) next.requestFocus(dir);
      }
    }
    else if (verb.equals("type"))
    {
      // Only the first shown text field in tree order gets the text, which replaces what it held.
      for (View v : views(root))
        if (v instanceof EditText && v.isShown()) { ((EditText)v).setText(arg); return; }
      System.out.println("-- no text field on screen");
    }
    else if (verb.equals("touch") || verb.equals("drag"))
    {
      String[] n = arg.split(",");
      float x1 = Float.parseFloat(n[0]), y1 = Float.parseFloat(n[1]);
      // With fewer than four numbers a drag is a touch that ends where it began.
      float x2 = n.length > 3 ? Float.parseFloat(n[2]) : x1, y2 = n.length > 3 ? Float.parseFloat(n[3]) : y1;
      long now = SystemClock.uptimeMillis();
      // Sent to the root, so the view tree routes the touch by position.
      root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
      // Ten MOVE steps 10 ms apart, then UP at 120 ms. drag:0,0,100,50 moves by 10,5 each step.
      for (int i = 1; i <= 10; i++)
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
      root.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x2, y2, 0));
    }
    else if (verb.equals("axis"))
    {
      String[] n = arg.split(",");
      MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
      MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
      pc.setAxisValue(MotionEvent.AXIS_X, Float.parseFloat(n[0]));
      pc.setAxisValue(MotionEvent.AXIS_Y, Float.parseFloat(n[1]));
      long now = SystemClock.uptimeMillis();
      // Only X and Y are set, so every other axis reads 0.
      activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pp },
        new MotionEvent.PointerCoords[] { pc }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }
    else if (verb.equals("tilt"))
    {
      String[] n = arg.split(",");
      SensorManager sm = (SensorManager)activity.getSystemService(Activity.SENSOR_SERVICE);
      // Z is held at standard gravity, so tilt:0,0 reads as a device lying flat.
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        new float[] { Float.parseFloat(n[0]), Float.parseFloat(n[1]), SensorManager.GRAVITY_EARTH }).build());
    }
    else if (verb.equals("wait")) settle(Long.parseLong(arg));
    // The user leaves for another app (to sign in, say) and comes back
    else if (verb.equals("resume")) stack.get(stack.size() - 1).controller.pause().stop().restart().resume();
    else System.out.println("-- unknown step " + step);
  }

  /** The top dialog of this activity (not of one below it): the last shown one that still shows */
  private static Dialog dialogOf(Activity activity)
  {
    // The list is in show order, so searching from its end finds the newest dialog.
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--)
    {
      Dialog dialog = shown.get(i);
      if (!dialog.isShowing()) continue;
      // Unwraps context wrappers down to an activity. A dialog with no activity behind it counts
      // for every screen.
      Context c = dialog.getContext();
      while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper)c).getBaseContext();
      if (c == activity || !(c instanceof Activity)) return dialog;
    }
    return null;
  }

  private static View clickable(View v)
  {
    // The nearest clickable ancestor takes the click. With none, the view itself is clicked.
    View c = v;
    while (!c.isClickable() && c.getParent() instanceof View) c = (View)c.getParent();
    return c.isClickable() ? c : v;
  }

  private static MenuItem findItem(Menu menu, String title)
  {
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) return item;
      // A hidden submenu counts when a visible item of its title beside it opens it, as the program may
      boolean opened = item.isVisible();
      for (int j = 0; j < menu.size(); j++) opened |= menu.getItem(j).isVisible() && String.valueOf(item.getTitle()).equals(String.valueOf(menu.getItem(j).getTitle()));
      SubMenu sub = opened ? item.getSubMenu() : null;
      MenuItem found = (sub != null) ? findItem(sub, title) : null;
      if (found != null) return found;
    }
    return null;
  }

  private static View find(View root, String text)
  {
    // Shown texts first, then content descriptions only when no text matches, so an icon is found
    // by its description.
    for (View v : views(root))
      if (v.isShown() && v instanceof TextView && text.equals(String.valueOf(((TextView)v).getText()))) return v;
    for (View v : views(root))
      if (v.isShown() && text.equals(String.valueOf(v.getContentDescription()))) return v;
    return null;
  }

  private static List<View> views(View root)
  {
    // Breadth-first: the list grows while it is walked, and parents come before their children.
    List<View> list = new ArrayList<View>();
    list.add(root);
    for (int i = 0; i < list.size(); i++)
      if (list.get(i) instanceof ViewGroup)
        for (int j = 0; j < ((ViewGroup)list.get(i)).getChildCount(); j++) list.add(((ViewGroup)list.get(i)).getChildAt(j));
    return list;
  }

  /** Prints the title, the texts of the visible views (a list row on one line), a dialog, the popup menu and toasts */
  private void show()
  {
    // Of the toasts since the last show, only the newest is printed.
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("== toast \"" + ShadowToast.getTextOfLatestToast() + "\""); }
    if (stack.isEmpty()) { System.out.println("== nothing on screen"); return; }
    Activity activity = stack.get(stack.size() - 1).activity;
    System.out.println("== screen " + activity.getClass().getName() + ", title \"" + activity.getTitle() + "\"");
    print(activity.getWindow().getDecorView(), "  ");
    Dialog dialog = dialogOf(activity);
    if (dialog != null && dialog.isShowing()) { System.out.println("== dialog"); print(dialog.getWindow().getDecorView(), "  "); }
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    if (popup != null && shadowOf(popup).isShowing())
    {
      System.out.println("== popup menu");
      for (int i = 0; i < popup.getMenu().size(); i++)
      {
        MenuItem item = popup.getMenu().getItem(i);
        if (item.isVisible()) System.out.println("  " + (item.isCheckable() ? (item.isChecked() ? "[x] " : "[ ] ") : "") + item.getTitle());
      }
    }
  }

  private static void print(View v, String indent)
  {
    // Hidden views and everything under them are left out.
    if (!v.isShown()) return;
    // A list row prints on one line with its texts joined by " | ". A checkbox prints even without
    // text, showing its [x] or [ ] state.
    if (v.getParent() instanceof AdapterView)
    {
      StringBuilder row = new StringBuilder();
      for (View c : views(v)) if (c.isShown() && c instanceof TextView && (((TextView)c).length() > 0 || c instanceof CompoundButton)) row.append(row.length() > 0 ? " | " : "").append(label(c));
      System.out.println(indent + "row: " + row);
    }
    else if (v instanceof TextView && ((TextView)v).length() > 0) System.out.println(indent + label(v));
    else if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) print(((ViewGroup)v).getChildAt(i), indent);
  }

  private static String label(View v)
  {
    String text = String.valueOf(((TextView)v).getText()).replace('\n', ' ');
    return v instanceof CompoundButton ? (((CompoundButton)v).isChecked() ? "[x] " : "[ ] ") + text : text;
  }

  /** Draws the screen as the compositor would: each SurfaceView's frame, the window over them, a dialog on top */
  private void picture(File out) throws Exception
  {
    Activity activity = stack.get(stack.size() - 1).activity;
    View decor = activity.getWindow().getDecorView();
    // A screen that never laid out has no size to make a bitmap of.
    if (decor.getWidth() <= 0 || decor.getHeight() <= 0) { System.out.println("-- the screen has no size, no picture"); return; }
    Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    // Ends running state animations, so drawables show their final state.
    decor.jumpDrawablesToCurrentState();
    // Surfaces lie below the window, which shows them through the holes their SurfaceViews punch
    // once a surface has been drawn
    for (View v : views(decor))
      if (v instanceof SurfaceView && v.isShown())
        try
        {
          // Only SurfaceViews with a public drawFrame(Canvas) draw a frame. Any other keeps
          // whatever the window draws there.
          Method draw = v.getClass().getMethod("drawFrame", Canvas.class);
          // Window coordinates, so the frame lands under its view.
          int[] at = new int[2]; v.getLocationInWindow(at);
          canvas.save(); canvas.translate(at[0], at[1]); draw.invoke(v, canvas); canvas.restore();
          // Marks the surface drawn, so the window pass below leaves a hole where the frame shows
          // through.
          Field finished = SurfaceView.class.getDeclaredField("mDrawFinished");
          finished.setAccessible(true); finished.setBoolean(v, true);
        }
        catch (NoSuchMethodException e) { }
    // The window is drawn into its own bitmap and then laid over the frames, so the holes stay
    // see-through instead of erasing frames already drawn.
    Bitmap window = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(window));
    canvas.drawBitmap(window, 0, 0, null);
    Dialog dialog = dialogOf(activity);
    if (dialog != null && dialog.isShowing())
    {
      View d = dialog.getWindow().getDecorView();
      // Centered, as a dialog window is by default.
      canvas.save(); canvas.translate((bmp.getWidth() - d.getWidth()) / 2f, (bmp.getHeight() - d.getHeight()) / 2f); d.draw(canvas); canvas.restore();
    }
    // getAbsoluteFile first, because a bare name like "shot.png" has no parent otherwise.
    out.getAbsoluteFile().getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
    System.out.println("== picture " + out.getAbsolutePath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
  }

  /** Begins each started activity behind the licence check, by the run's own call (README, Start) */
  private static class Licensed implements Application.ActivityLifecycleCallbacks
  {
    /**
     * Runs right after onCreate, so this checker replaces the one onCreate set.
     */
    @Override public void onActivityPostCreated(Activity a, Bundle b)
    {
      // The first public constructor gets the activity and two nulls. Any failure, such as an
      // activity without the field, leaves the activity as it was.
      try { Field f = a.getClass().getField("pendingLicenseOk"); f.set(a, f.getType().getConstructors()[0].newInstance(a, null, null)); }
      catch (Exception e) { }
    }
    @Override public void onActivityCreated(Activity a, Bundle b) { }
    @Override public void onActivityStarted(Activity a) { }
    @Override public void onActivityResumed(Activity a) { }
    @Override public void onActivityPaused(Activity a) { }
    @Override public void onActivityStopped(Activity a) { }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    @Override public void onActivityDestroyed(Activity a) { }
  }
}
