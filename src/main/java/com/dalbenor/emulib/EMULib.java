package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helper functions shared by the front-end screens: settings, storage paths, store and sharing
 * dialogs, integrity and edition checks. Analytics are not rebuilt here: each event is one log line.
 */
public class EMULib
{
  private final Context context;
  private String version;
  private boolean preferAppDir;

  public EMULib(Context context)
  {
    this.context = context;
    this.preferAppDir = false;
    try { this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
    catch (Exception e) { this.version = null; }
  }

  /** Returns the application's default preferences */
  public static SharedPreferences getPreferences(Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public SharedPreferences getPreferences() { return getPreferences(context); }

  /** Returns true when running on a television */
  public boolean isTelevision()
  {
    UiModeManager ui = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
    return (ui != null) && (ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
  }

  /** Returns true when running on a desktop (an Android-on-ChromeOS device) */
  public static boolean isDesktop()
  {
    return (Build.DEVICE != null) && Build.DEVICE.matches(".+_cheets|cheets_.+");
  }

  /** CRC-32 of classes.dex in the package file, 0 when it holds none or cannot be read */
  public long getDexCrc()
  {
    try
    {
      ZipFile zip = new ZipFile(context.getPackageCodePath());
      ZipEntry dex = zip.getEntry("classes.dex");
      long crc = (dex != null) ? dex.getCrc() : 0;
      zip.close();
      return crc >= 0 ? crc : 0;
    }
    catch (Exception e) { return 0; }
  }

  public void initialize() { Log.i("emulib", "Analytics: initialized"); }
  public void onAppStart() { Log.i("emulib", "Analytics: application started"); }
  public void logEvent(String event) { Log.i("emulib", "Analytics: " + event); }
  public void logEventWithValue(String event, long value) { Log.i("emulib", "Analytics: " + event + " = " + value); }
  public void logItemEvent(String event, String item) { Log.i("emulib", "Analytics: " + event + " [" + item + "]"); }

  /** Asks for an application update; there is no update service here */
  public void checkForUpdate() { Log.i("emulib", "Update check: no update service"); }

  /** True for the free edition, which locks the paid features */
  public boolean isFeatureLocked() { return context.getPackageName().endsWith(".free"); }

  /** Returns the package of the full edition */
  public String getTargetPackage() { return context.getPackageName().replaceFirst("\\.free$", ""); }

  /** Returns "com.dalbenor." followed by the system name */
  public String getBasePackage() { return context.getPackageName().replaceFirst("^(com\\.dalbenor\\.[^.]*).*$", "$1"); }

  /** Returns the installed edition of a package, or the package itself */
  public String resolvePackage(String pkg)
  {
    for (String p : new String[] { pkg, pkg + ".deluxe", pkg + ".free" })
      try { context.getPackageManager().getPackageInfo(p, 0); return p; }
      catch (Exception e) { }
    return pkg;
  }

  /** Shows a message with a button that opens the store page of the given package */
  public void visitStore(final String pkg, String msg)
  {
    new AlertDialog.Builder(context)
      .setTitle(getAppName())
      .setMessage(msg)
      .setNegativeButton(context.getString(R.string.Cancel), null)
      .setPositiveButton("Store", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          openUri(Uri.parse("market://details?id=" + pkg));
        } })
      .show();
  }

  /** Opens the help page */
  public void openFaq() { openUri(Uri.parse("http://emulators.example/EmuAndroid/FAQ.html")); }

  private void openUri(Uri uri)
  {
    try { context.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (Exception e) { Log.i("emulib", "Cannot open " + uri + ": " + e); }
  }

  /** Shares a message, with the game's ".png" screenshot attached when there is a game */
  public void shareGameScreenshot(String subject, String text, String romPath)
  {
    Intent intent = new Intent(Intent.ACTION_SEND)
      .putExtra(Intent.EXTRA_SUBJECT, subject != null ? subject : getAppName())
      .putExtra(Intent.EXTRA_TEXT, text != null ? text :
        (romPath != null ? "Playing " + new File(romPath).getName() + " with " : "Playing games with ") + getAppName())
      .setType("text/plain");
    File png = (romPath != null) ? resolveStorageFile(romPath + ".png") : null;
    if ((png != null) && png.isFile())
      try
      {
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", png))
              .setType("image/png").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      catch (Exception e) { Log.i("emulib", "Cannot attach " + png + ": " + e); }
    try { context.startActivity(Intent.createChooser(intent, getAppName())); }
    catch (Exception e) { Log.i("emulib", "Cannot share: " + e); }
  }

  /** Returns the application's own external files folder */
  public String getDataDir()
  {
    File dir = context.getExternalFilesDir(null);
    return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
  }

  /** Returns the file of the same name in the data folder */
  public String getStoragePath(String path) { return getDataDir() + "/" + new File(path).getName(); }

  /**
   * Returns the file at path, else its namesake in the data folder; a file that exists in
   * neither place goes to the data folder when it is preferred, else to path.
   */
  public File resolveStorageFile(String path)
  {
    File file = new File(path);
    if (file.exists()) return file;
    File data = new File(getStoragePath(path));
    return data.exists() || preferAppDir ? data : file;
  }

  public void setPreferAppDir(boolean prefer) { preferAppDir = prefer; }

  public String getAppName() { return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(); }
  public String getVersion() { return version; }
  public void setVersion(String version) { this.version = version; }
  public int getAppIconRes() { return context.getApplicationInfo().icon; }
  public Drawable getLogo() { return context.getResources().getDrawable(getAppIconRes()); }

  public String getAndroidId() { return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); }

  /** Returns true if the device has a hardware MENU key */
  public boolean hasMenuKeyInstance() { return ViewConfiguration.get(context).hasPermanentMenuKey(); }

  /** Returns true if the device has an su binary */
  public boolean isRooted()
  {
    for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/" })
      if (new File(dir + "su").exists()) return true;
    return false;
  }

  /** Returns true if a known licence patcher is installed */
  public boolean hasPatcher()
  {
    for (String p : new String[] { "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.android.vending.billing.InAppBillingService.LACK" })
      try { context.getPackageManager().getPackageInfo(p, 0); return true; }
      catch (Exception e) { }
    return false;
  }

  /**
   * Returns a file path for a Uri: the path of a file: Uri or of the content Uri forms this
   * program builds ("content://.filecontent/file<path>" and "content:///<encoded path>"), else a
   * copy of the content in the data folder; null on failure
   */
  public String copyUriToFile(Uri uri)
  {
    if (uri == null) return null;
    if ("file".equals(uri.getScheme())) return uri.getPath();
    if (!"content".equals(uri.getScheme())) return null;
    String encoded = uri.getEncodedPath();
    if (".filecontent".equals(uri.getAuthority()) && (encoded != null) && encoded.startsWith("/file"))
      return Uri.decode(encoded.substring(5));
    if (((uri.getAuthority() == null) || uri.getAuthority().isEmpty()) && (encoded != null) && (encoded.length() > 1))
      return Uri.decode(encoded.substring(1));

    String name = uri.getLastPathSegment();
    File out = new File(getDataDir(), (name != null ? new File(name).getName() : "download"));
    try
    {
      InputStream in = context.getContentResolver().openInputStream(uri);
      OutputStream os = new FileOutputStream(out);
      byte[] buf = new byte[16384];
      for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
      os.close(); in.close();
      return out.getAbsolutePath();
    }
    catch (Exception e) { out.delete(); return null; }
  }

  /** Creates a row of buttons for the activity's options menu items, each doing what its item does */
  public LinearLayout createToolBar()
  {
    final Activity activity = (Activity)context;
    Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
    activity.onCreateOptionsMenu(menu);
    LinearLayout bar = new LinearLayout(activity);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    for (int i = 0; i < menu.size(); i++)
    {
      final MenuItem item = menu.getItem(i);
      if (!item.isVisible()) continue;
      Button b = new Button(activity);
      b.setText(item.getTitle());
      b.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { activity.onOptionsItemSelected(item); } });
      bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    return bar;
  }

  /** Pins a home-screen shortcut that opens the game through the file chooser */
  public void createShortcut(String path, Drawable icon)
  {
    if ((path == null) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) return;
    ShortcutManager sm = context.getSystemService(ShortcutManager.class);
    if ((sm == null) || !sm.isRequestPinShortcutSupported()) return;
    if (icon == null) icon = getLogo();
    Bitmap bmp = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
    icon.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
    icon.draw(new Canvas(bmp));
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path))).setClassName(context.getPackageName(), "com.dalbenor.emulib.FileChooser");
    sm.requestPinShortcut(new ShortcutInfo.Builder(context, path)
      .setShortLabel(new File(path).getName().replaceFirst("\\.[^.]*$", ""))
      .setIcon(Icon.createWithBitmap(bmp))
      .setIntent(intent)
      .build(), null);
  }

  /** Asks for a search text; OK sends it to the handler as msg.obj */
  public void askSearchText(String title, Handler handler) { askText(title, handler); }

  /** Asks for a folder path; OK sends it to the handler as msg.obj */
  public void askPath(String title, Handler handler) { askText(title, handler); }

  private void askText(String title, final Handler handler)
  {
    final EditText text = new EditText(context);
    text.setSingleLine();
    new AlertDialog.Builder(context)
      .setTitle(title)
      .setView(text)
      .setNegativeButton(context.getString(R.string.Cancel), null)
      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          handler.sendMessage(handler.obtainMessage(0, text.getText().toString()));
        } })
      .show();
  }

  /** Tells about the new version; the Runnable runs when the dialog closes */
  public void showUpgradeNotes(Runnable onClose)
  {
    showMessageDialog((Activity)context, getAppName(), getAppName() + " has been updated to version " + getVersion() + ".", "Ok", onClose);
  }

  public static void showMessageDialog(Activity activity, String title, String msg, String button)
  {
    showMessageDialog(activity, title, msg, button, null);
  }

  /** Shows a message with one button; onClose runs when the dialog closes */
  public static void showMessageDialog(Activity activity, String title, String msg, String button, final Runnable onClose)
  {
    AlertDialog dialog = new AlertDialog.Builder(activity)
      .setTitle(title)
      .setMessage(msg)
      .setPositiveButton(button, null)
      .create();
    if (onClose != null)
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface d) { onClose.run(); } });
    dialog.show();
  }

  /** Keeps the content inside the television's safe area when overscan is on */
  public static void setWindowPadding(Activity activity, boolean overscan)
  {
    View root = activity.getWindow().getDecorView();
    int x = overscan ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics()) : 0;
    int y = overscan ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, activity.getResources().getDisplayMetrics()) : 0;
    root.setPadding(x, y, x, y);
  }

  /** Requests the manifest's permissions that are not granted yet */
  public static void requestMissingPermissions(Activity activity, int code)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    ArrayList<String> missing = new ArrayList<String>();
    try
    {
      PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
      if (pi.requestedPermissions != null)
        for (String p : pi.requestedPermissions)
          if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
    }
    catch (Exception e) { }
    if (!missing.isEmpty()) activity.requestPermissions(missing.toArray(new String[0]), code);
  }

  public static boolean isNetworkAvailable(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
    return (ni != null) && ni.isConnected();
  }

  /** Opens a stream from a URL */
  public static InputStream openUrl(String url) throws IOException
  {
    URLConnection c = new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    return c.getInputStream();
  }

  /** Extracts a ZIP archive into a folder; false on failure */
  public static boolean unzip(String dir, String zipPath)
  {
    try
    {
      ZipFile zip = new ZipFile(zipPath);
      byte[] buf = new byte[16384];
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); )
      {
        ZipEntry entry = e.nextElement();
        File out = new File(dir, entry.getName());
        if (entry.isDirectory()) { out.mkdirs(); continue; }
        out.getParentFile().mkdirs();
        InputStream in = zip.getInputStream(entry);
        OutputStream os = new FileOutputStream(out);
        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
        os.close(); in.close();
      }
      zip.close();
      return true;
    }
    catch (Exception e) { Log.i("emulib", "Unzip " + zipPath + ": " + e); return false; }
  }
}
