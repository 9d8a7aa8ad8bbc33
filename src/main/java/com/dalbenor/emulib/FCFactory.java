/*
 * Builds the file-browser model for an emulator launcher. It decides which emulator claims a file
 * name, lists folders, storage roots and search hits as FCItem rows, and starts the matching
 * emulator activity for a chosen file. typeList, built once in the constructor, drives typeFor,
 * the item icons and runFile; ZIP archives go through unzipEntry, which gzips the first playable
 * entry next to the archive and then re-enters runFile with that file. FCItem objects are inner
 * instances that read the factory's activity, EMULib, loader and settings, so setters should be
 * called before items are created or listed. Searching and unzipping run on worker threads and
 * report back through Handlers.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FCFactory
{
  /**
   * Host activity used for resources, dialogs, package manager lookups and launching emulators;
   * every FCItem reaches it through the outer instance.
   */
  private Activity activity = null;
  /**
   * Supplies the data directory, storage file resolution, package resolution and the store
   * fallback used by listing, deletion and launching.
   */
  private EMULib emuLib = null;
  /**
   * Box art fetcher that FCItem.loadThumbnailAsync queues requests on; stopLoader, startLoader and
   * cancelBoxArt forward to it.
   */
  private BoxArtFetcher loader = null;

  /**
   * Searched first-match by typeFor and by the FCItem icon lookup, so the position of an entry
   * decides which type claims a file name.
   */
  public final ArrayList<TypeInfo> typeList;
  private int folderIcon = R.drawable.ic_menu_archive;
  private int parentIcon = R.drawable.ic_menu_revert;
  /**
   * Group key returned by getGroupKey for folders, pathless rows and unnamed rows.
   */
  private String folderLabel = "(Folders)";
  /**
   * Only read when itemFromFile builds an item, so changing it affects items created afterwards,
   * not existing ones.
   */
  private boolean useTitles = true;
  /**
   * Checked only in listFolder and only for files; folders whose names start with a dot still
   * appear.
   */
  private boolean hideHidden = false;
  /**
   * Read live by the sort calls and by getGroupKey, so a change alters grouping of existing items
   * at once but their order only on the next listing or search.
   */
  private boolean sortByDate = false;

  /**
   * Creates its own EMULib and BoxArtFetcher, then fills typeList with an entry for this app's own
   * package (skipped for the shared package) followed by every knownTypes entry.
   */
  public FCFactory(final Activity activity)
  {
    this.activity = activity;
    this.emuLib = new EMULib(activity);
    this.loader = new BoxArtFetcher(activity, this.emuLib.getDataDir());

    // Compose list of known file types
    this.typeList = new ArrayList<TypeInfo>();

    // The app's own type is added first, so its pattern wins in typeFor over the shared
    // knownTypes. The "com.dalbenor.emu" package gets no entry of its own.
    final String pkgName = activity.getPackageName();
    if (!pkgName.equals("com.dalbenor.emu"))
    {
      // typ stays null when the package matches no known type; TypeInfo then points activityClass
      // at the emulib MainActivity and getIconRes falls back to the package name.
      String typ = null;
      // Matches the base package or its .deluxe or .free variant; a package ending in .vgba.free
      // picks typeName vgba.
      for (TypeInfo t : FCFactory.knownTypes)
        if (pkgName.equals(t.packageName) ||
            pkgName.equals(t.packageName+".deluxe") ||
            pkgName.equals(t.packageName+".free"))
        { typ = t.typeName; break; }

      // The pattern comes from the manifest meta-data key filePattern; when there is no meta-data
      // bundle the call throws, the exception is swallowed and pat stays null.
      String pat = null;
      try { pat = activity.getPackageManager().
                  getApplicationInfo(pkgName,PackageManager.GET_META_DATA).
                  metaData.getString("filePattern"); }
      catch (Exception e) {}

      // A null pat compiles to .*, so this first entry then claims every file name ahead of the
      // knownTypes entries.
      this.typeList.add(new TypeInfo(typ,pkgName,pat));
    }

    // The static knownTypes instances are added as they are, so the icon id each one caches is
    // shared by every factory.
    for (TypeInfo t : FCFactory.knownTypes) this.typeList.add(t);
  }

  /**
   * Ties a short type name and a package to a file-name regex and a lazily resolved drawable id;
   * activityClass puts the type name, or emulib when none is given, between the fixed package
   * prefix and .MainActivity, and a null pattern becomes .*, which matches any name.
   */
  public static class TypeInfo
  {
    public String typeName = null;
    public String packageName = null;
    public String activityClass = null;
    public Pattern filePattern = null;
    /**
     * -1 means not resolved yet; getIdentifier returns 0 when no such drawable exists, and that 0
     * is cached so the lookup is not repeated.
     */
    private int iconRes = -1;

    public TypeInfo(final String typ, final String pkg, final String ptrn)
    {
      this.typeName = typ;
      this.packageName = pkg;
      this.activityClass = "com.dalbenor."+
        (typ == null ? "emulib" : typ)+".MainActivity";
      // Compiled once here; an invalid pattern string makes the constructor throw
      // PatternSyntaxException.
      this.filePattern = Pattern.compile(ptrn == null ? ".*" : ptrn);
      this.iconRes = -1;
    }

    /**
     * Uses matches, not find, so the whole name must fit; that is why every known pattern starts
     * with .* to accept any prefix.
     */
    public boolean matchesFile(final String fName)
    {
      return this.filePattern.matcher(fName).matches();
    }

    /**
     * Resolves once the drawable named after the last dotted part of the type name, or of the
     * package name when there is no type; if tName is null or the lookup throws, -1 is returned
     * and the lookup is tried again on the next call.
     */
    public int getIconRes(final Context context)
    {
      String tName = this.typeName;
      if (tName == null) tName = this.packageName;
      if (this.iconRes < 0 && tName != null)
        try
        {
          // Example: "com.dalbenor.vgba.deluxe" becomes "vgba", which names the drawable
          // "drawable/vgba".
          tName = tName.replaceFirst("\\.deluxe$","");
          tName = tName.replaceFirst("\\.free$","");
          tName = tName.replaceFirst("^.*\\.","");
          // The drawable is looked up in the calling context's own package, so it must ship with
          // the app that shows the list.
          this.iconRes = context.getResources().
                         getIdentifier("drawable/"+tName,null,
                                       context.getPackageName());
        }
        catch (Exception e) {}

      return this.iconRes;
    }
  }

  // Earlier entries take precedence where file patterns overlap
  private static final TypeInfo[] knownTypes = new TypeInfo[]
  {
    new TypeInfo("zip", "com.dalbenor.zip",  ".*\\.(?i)(zip)"),
    new TypeInfo("vgba","com.dalbenor.vgba", ".*\\.(?i)(gba|agb)(\\.gz)?"),
    new TypeInfo("vgb", "com.dalbenor.vgb",  ".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?"),
    new TypeInfo("ines","com.dalbenor.ines", ".*\\.(?i)(nes|fds)(\\.gz)?"),
    new TypeInfo("mg",  "com.dalbenor.mg",   ".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?"),
    new TypeInfo("fmsx","com.dalbenor.fmsx", ".*\\.(?i)(rom|mx1|mx2|dsk|fdi|cas)(\\.gz)?"),
    new TypeInfo("speccy","com.dalbenor.speccy",".*\\.(?i)(z80|sna|scs|tap|tzx|trd|img|dsk|scl|mgt|sad|fdi|\\$)(\\.gz)?"),
    new TypeInfo("colem","com.dalbenor.colem",".*\\.(?i)(rom|cv|col|bin|dsk|fdi|ddp)(\\.gz)?"),
  };

  /**
   * Returns the first typeList entry whose pattern matches the whole name, or null. Among
   * knownTypes, "game.GBA.gz" skips zip and lands on vgba because (?i) makes the extension
   * case-insensitive and (\.gz)? admits the gzip suffix.
   */
  public TypeInfo typeFor(final String fName)
  {
    for (TypeInfo t : this.typeList)
      if (t.matchesFile(fName)) return t;
    return null;
  }

  /**
   * Sets the state on the first item carrying itemId and reports whether one was found; later
   * items with the same id are left as they are.
   */
  public boolean setItemChecked(final List<FCItem> items,
                                final int         itemId,
                                final boolean     checked)
  {
    for (FCItem i : items)
      if (i.getItemId() == itemId) { i.setChecked(checked); return true; }
    return false;
  }

  /**
   * Case-insensitive whole-name test for a .zip ending; archives get no thumbnail and no status
   * flags.
   */
  private static boolean isZip(final String fName)
  {
    return fName.matches("(?i).*\\.zip");
  }

  /**
   * Walks dir depth-first, appending an FCItem for each accepted file and recursing into each
   * subdirectory; the interrupt check at entry lets a cancelled search unwind without listing
   * further folders.
   */
  private List<FCItem> collectFiles(final FileFilter filter,
                                    final File       dir,
                                    final List<FCItem> files)
  {
    if (Thread.currentThread().isInterrupted()) return files;

    try
    {
      // listFiles gives null for an unreadable folder, and iterating it throws into the catch.
      // Each hit is built by itemFromFile, so with useTitles on a title lookup runs for every
      // match during the search.
      for (File f : dir.listFiles(filter))
        if (f.isDirectory()) collectFiles(filter,f,files);
        else files.add(itemFromFile(f));
    }
    catch (Exception e) {} // Ignore dirs that can not be listed

    return files;
  }

  /**
   * Scans every storage root for files that pass both optional regexes and returns them sorted; it
   * returns null when the thread is interrupted after a root has been walked.
   */
  public List<FCItem> searchFiles(final String pathExpr, final String nameExpr)
  {
    // The path expression is OR-ed with a .zip alternative, so archives always pass it; pathExpr
    // ".*\.nes" becomes (.*\.nes)|(.*\.(?i)zip). A null or empty expression turns the check off,
    // and invalid regex text throws here.
    Pattern pathRegex = (pathExpr == null || pathExpr.length() == 0 ? null :
                         Pattern.compile("("+pathExpr+")|(.*\\.(?i)zip)"));
    // nameExpr is used as regex text, not as a literal, wrapped into a case-insensitive contains
    // test, so "mario" matches "Super Mario.nes".
    Pattern nameRegex = (nameExpr == null || nameExpr.length() == 0 ? null :
                         Pattern.compile("(?i).*"+nameExpr+".*"));

    FileFilter filter = new FileFilter()
    {
      @Override public boolean accept(final File f)
      {
        // Directories always pass so collectFiles can descend into them.
        if (f.isDirectory()) return true;
        final String fName = f.getName();
        if (pathRegex != null)
          if (!pathRegex.matcher(fName).matches()) return false;
        if (nameRegex != null)
          if (!nameRegex.matcher(fName).matches()) return false;
        return true;
      }
    };

    // One slot for the pre-KitKat root; on newer systems the array from getExternalFilesDirs
    // replaces it.
    File[] storageDirs = new File[1];

    // Get list of storage directories
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      // Before KitKat the whole mount folder is chosen by probing common sdcard paths, so every
      // volume under it is walked in one pass.
      if (new File("/storage/sdcard").exists() ||
          new File("/storage/sdcard0").exists())
        storageDirs[0] = new File("/storage");
      else if (new File("/mnt/sdcard").exists() ||
               new File("/mnt/sdcard0").exists())
        storageDirs[0] = new File("/mnt");
      else
        storageDirs[0] = new File("/sdcard");
    }
    else
    {
      // Returns one app-specific folder per volume, with null slots for unavailable volumes; the
      // loop below cuts each back to the volume root, so
      // /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0.
      storageDirs = activity.getExternalFilesDirs(null);

      // Crop ".../Android/..." in returned paths

      for (int i = 0; storageDirs != null && i < storageDirs.length; ++i)
        if (storageDirs[i] != null)
          storageDirs[i] = new File(
            storageDirs[i].getAbsolutePath().replaceAll("\\/Android.*$", ""));
    }

    // Collect files that match the FileFilter

    ArrayList<FCItem> fList = new ArrayList<FCItem>();
    if (storageDirs != null)
      for (File dir : storageDirs)
        if (dir != null)
        {
          Log.i("emulib", "SearchFiles(): Searching '" + dir.getAbsolutePath() + "'...");
          // fList is shared across roots, so hits from all volumes are merged before the single
          // sort below.
          this.collectFiles(filter,dir,fList);
          // Abort if interrupted
          if (Thread.currentThread().isInterrupted()) return null;
        }

    // The date comparator puts the newest file first; the name comparator ignores case.
    Collections.sort(fList,this.sortByDate ? dateComparator : nameComparator);

    return fList;
  }

  /**
   * These three forward to the BoxArtFetcher that FCItem.loadThumbnailAsync queues work on.
   */
  public void stopLoader() { if (this.loader != null) this.loader.stop(); }
  public void startLoader() { if (this.loader != null) this.loader.start(); }
  public void cancelBoxArt() { if (this.loader != null) this.loader.clearQueue(); }

  /**
   * Runs searchFiles on a new thread behind a cancellable spinner and posts the list to
   * resultHandler as message what 1. Cancelling interrupts the thread, so searchFiles returns null
   * and nothing is posted.
   */
  public void searchInBackground(final String pathExpr, final String nameExpr,
                                 final Handler resultHandler)
  {
    final ProgressDialog dialog = new ProgressDialog(this.activity);
    dialog.setCancelable(true);
    dialog.setTitle(this.activity.getString(R.string.SearchingFiles));
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setMessage(this.activity.getString(R.string.PleaseWait));

    final Thread thread = new Thread()
    {
      public void run()
      {
        final List<FCItem> fList = FCFactory.this.
          searchFiles(pathExpr,nameExpr);
        // Once the activity is finishing, the dialog is left alone and no result is sent to the
        // handler.
        if (!activity.isFinishing())
        {
          dialog.dismiss();
          // null means the search was interrupted by a cancel, so no message goes out.
          if (fList != null)
            resultHandler.sendMessage(
              resultHandler.obtainMessage(1,fList));
        }
      }
    };

    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      public void onCancel(final DialogInterface dialog)
      {
        dialog.dismiss();
        // interrupt only sets a flag; collectFiles and searchFiles poll it, so the walk stops at
        // the next folder or after the current root.
        thread.interrupt();
      }
    });

    // The dialog is shown before the thread starts, so a fast search cannot dismiss it before it
    // has appeared.
    dialog.show();
    thread.start();
  }

  public void setUseTitles(boolean enable) { this.useTitles = enable; }
  public void setFolderIcon(int iRes) { this.folderIcon = iRes; }
  public void setFolderLabel(final String label) { this.folderLabel = label; }
  public void setParentIcon(int iRes) { this.parentIcon = iRes; }
  public void setHideHidden(boolean b) { this.hideHidden = b; }
  public void setSortByDate(boolean b) { this.sortByDate = b; }

  /**
   * Inflates a menu resource into a throwaway PopupMenu only to read its items, turning each
   * visible one into an FCItem with the menu's title, icon, id and check state; hidden items are
   * skipped.
   */
  public List<FCItem> itemsFromMenu(int menuRes)
  {
    List<FCItem> items = new ArrayList<FCItem>();

    Menu menu = new PopupMenu(this.activity,null).getMenu();
    this.activity.getMenuInflater().inflate(menuRes,menu);
    for (int i = 0; i < menu.size(); ++i)
    {
      MenuItem mi = menu.getItem(i);
      if (mi.isVisible())
      {
        final String title = mi.getTitle().toString();
        // Tooltip text exists only from Android O; before that, or with no tooltip set, the
        // summary stays null and getDetail later shows an empty string.
        final String summ = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null :
                             mi.getTooltipText() == null ? null :
                             mi.getTooltipText().toString());

        // With a null path the item gets thumbState 1 and only the marker flag, so it never shows
        // a thumbnail or status labels.
        final FCItem item = this.new FCItem(title,summ,null,mi.getIcon());
        item.setCheckable(mi.isCheckable());
        item.setChecked(mi.isChecked());
        item.setItemId(mi.getItemId());
        items.add(item);
      }
    }
    return items;  
  }

  /**
   * Row for starting the emulator without a file, with id 0, the app icon and no path.
   */
  public FCItem noFileItem()
  {
    return this.createItem(0,"NO FILE",
                           this.activity.getString(R.string.RunNoFile),
                           this.emuLib.getAppIconRes());
  }
  /**
   * Builds the ".." row that carries parentPath as its path; its name makes it count as a folder.
   * Returns null for a null or empty path.
   */
  public FCItem parentItem(String parentPath)
  {
    if (parentPath == null || parentPath.equals("")) return null;

    return this.new FCItem("..",
                           this.activity.getString(R.string.ParentFolder),
                           parentPath,this.parentIcon);
  }

  /**
   * Labelled row with an explicit id and no path, shown with a resource icon.
   */
  public FCItem createItem(int iid, String nam, String dtl, int iRes)
  { FCItem f = this.new FCItem(nam,dtl,null,iRes); f.setItemId(iid); return f; }

  /**
   * The item gets a path in the cache folder, but nothing is downloaded here.
   */
  public FCItem itemFromEntry(FileMetadata entry) { return this.new FCItem(entry); }
  public FCItem itemFromFile(File f) { return this.new FCItem(f,this.useTitles); }

  public FCItem itemForPath(String path)
  { return this.itemFromFile(new File(path)); }

  /**
   * Falls back to the storage roots whenever path is empty, unreadable or not a directory;
   * otherwise it returns one ".." item whose path is path itself.
   */
  public List<FCItem> parentItems(String path)
  {
    if (path == null || path.equals("")) return storageItems();

    File file = new File(path);
    if (!file.canRead() || !file.isDirectory()) return storageItems();

    final FCItem parent = this.parentItem(path);
    if (parent == null) return storageItems();
    List<FCItem> items = new ArrayList<FCItem>();
    items.add(parent);
    return items;
  }

  /**
   * Lists dir through FCFilter, so only directories and files that a known type claims appear,
   * then returns folders followed by files, each group sorted by the current comparator.
   */
  public List<FCItem> listFolder(File dir)
  {
    // A missing or non-directory dir yields an empty list rather than an error.
    if (dir == null || !dir.isDirectory()) return new ArrayList<FCItem>();

    // Separate folders and files

    List<FCItem> folders = new ArrayList<FCItem>();
    List<FCItem> files = new ArrayList<FCItem>();

    final FCFilter fcfilter = new FCFilter();
    try
    {
      // A denied listing makes listFiles return null; the loop then throws into the catch, which
      // logs and shows a toast, and the method still returns the (empty) sorted lists.
      File[] listing = dir.listFiles(fcfilter);
      for (File item : listing)
      {
        if (item.isDirectory()) folders.add(this.itemFromFile(item));
        else if (!this.hideHidden || !item.getName().startsWith("."))
          files.add(this.itemFromFile(item));
      }
    }
    catch (Exception e)
    {
      Log.e("emulib","Failed listing "+dir.getAbsolutePath()+
                     ": "+e.toString());

      // runOnUiThread lets listFolder run on a worker thread and still show the toast.
      this.activity.runOnUiThread(new Runnable()
      {
        @Override public void run()
        { Toast.makeText(FCFactory.this.activity.getBaseContext(),
            "Android denied listing "+dir.getAbsolutePath(),
            Toast.LENGTH_SHORT).show(); }
      });
    }

    Collections.sort(folders,this.sortByDate ? dateComparator : nameComparator);
    Collections.sort(files,this.sortByDate ? dateComparator : nameComparator);

    // Files are appended after the folders, so folders always come first in the result.
    folders.addAll(files);

    return folders;
  }

  // Report all available storages

  public List<FCItem> storageItems()
  {
    // Each root becomes an item whose name is its full path rather than its last path element, and
    // no title lookup is done for it.
    List<FCItem> items = new ArrayList<FCItem>();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      File[] dirs = this.activity.getExternalFilesDirs(null);
      if (dirs != null)
        for (File dir : dirs)
          if (dir != null)
          {
            // Cut off "Android/..." part
            final String path = dir.getAbsolutePath().replaceAll("\\/Android\\/.*", "");
            FCItem i = this.new FCItem(new File(path),false);
            i.name = path; items.add(i);
          }
    }

    // Add data directory
    final String path = this.emuLib.getDataDir();
    // The data directory is appended last, after the volume roots, whenever EMULib reports one.
    if (path != null)
    {
      final File dir = new File(path);
      FCItem i = this.new FCItem(dir,false);
      i.name = path; items.add(i);
    }

    return items;
  }

  // Run a given file in the matching emulator

  public boolean runFile(final String fName)
  {
    /*
     * Whenever fName is null/empty, the emulator is started without
     * a file.
     */

    Uri uri = Uri.EMPTY;
    // Defaults launch this app's own MainActivity with an empty Uri; a null or empty fName keeps
    // them, except that the shared package launches the vgba activity instead.
    String pkgName = this.activity.getPackageName();
    String actClass = "com.dalbenor.emulib.MainActivity";
 
    if (fName != null && !fName.equals(""))
    {
      final TypeInfo tInf = this.typeFor(fName);
      // Names that no type claims are refused without launching anything.
      if (tInf == null) return false;

      // Support browsing ZIP files

      if (tInf.packageName.equals("com.dalbenor.zip"))
        return this.unzipEntry(fName);

      // The absolute path is percent-encoded and appended to a fixed content Uri prefix, so the
      // emulator receives a content Uri rather than a file path.
      uri = Uri.parse("content://.filecontent/file" + Uri.encode(fName));
      // A type owned by another package is mapped through EMULib.resolvePackage before it becomes
      // the launch target.
      if (!tInf.packageName.equals(pkgName))
        pkgName = this.emuLib.resolvePackage(tInf.packageName);
      // The "com.dalbenor.emu" package hosts all emulators, so each type's own activity class is used.
      if (pkgName.equals("com.dalbenor.emu"))
        actClass = tInf.activityClass;
    }
    else if (pkgName.equals("com.dalbenor.emu"))
      actClass = "com.dalbenor.vgba.MainActivity";

    // setClassName pins the exact activity, and the empty Uri is sent as data when no file is
    // given.
    final Intent intent = new Intent().setAction(Intent.ACTION_VIEW).
                                       setClassName(pkgName,actClass).
                                       setData(uri);

    // Make sure not hacked

    if (this.emuLib.getDexCrc() !=
      (((long)this.activity.getResources().getInteger(R.integer.check_code))&0xFFFFFFFFL))
        this.activity.finish();

    try
    {
      this.activity.startActivityForResult(intent,0);
      Log.i("emulib","RUN-FILE: Intent = "+intent.toString());
    }
    catch (Exception e)
    {
      // If starting fails, the user is pointed to the store entry of pkgName with the NoHandler
      // message and false is returned.
      this.emuLib.visitStore(pkgName,
        this.activity.getString(R.string.NoHandler_Msg));
      Log.e("emulib","RUN-FILE: Failed starting: "+e.toString());
      return false;
    }

    return true;
  }

  /**
   * Takes the first non-directory entry that a non-zip type claims, gzips it next to the archive
   * and launches that file through runFile; an output file that already exists is launched
   * directly without unpacking again.
   */
  private boolean unzipEntry(final String fName)
  {
    File oFile = null;

    try
    {
      ZipFile zipFD = new ZipFile(fName);
      ZipEntry zipE = null;
      TypeInfo tInf = null;

      // Find appropriate ROM/disk file in the archive

      for (Enumeration<? extends ZipEntry> zEnu = zipFD.entries(); zEnu.hasMoreElements();)
      {
        zipE = zEnu.nextElement();
        if (!zipE.isDirectory())
        {
          tInf = this.typeFor(zipE.getName());
          // Nested archives are skipped; tInf is reset on each miss so a loop that ends without a
          // hit leaves it null.
          if (tInf != null && !tInf.packageName.equals("com.dalbenor.zip")) break;
          tInf = null;
        }
      }

      // No playable entry: the archive is closed and false returned, which runFile passes on to
      // its caller.
      if (tInf == null) { zipFD.close(); return false; }

      // Uncompress it next to the archive as <filename>.gz

      oFile = this.emuLib.resolveStorageFile(
        fName.replaceFirst("[^/]*$","")+
        zipE.getName().replaceFirst("^.*/","")+".gz");

      // Extraction happens only when the output is missing; archive /sd/roms/pack.zip with entry
      // dir/Game.gba targets /sd/roms/Game.gba.gz as resolved by EMULib, and an existing file of
      // that name is reused as it is.
      if (!oFile.exists())
      {
        FileOutputStream zipFOS;
        
        // If the archive's folder is not writable, the file is tried under EMULib's storage path
        // instead; a second failure throws into the outer catch.
        try { zipFOS = new FileOutputStream(oFile); }
        catch (FileNotFoundException e)
        {
          // Fallback: try storing locally
          oFile = new File(this.emuLib.getStoragePath(oFile.getAbsolutePath()));
          zipFOS = new FileOutputStream(oFile);
        }

        // From here the worker owns both streams and the ZipFile, and its finally closes all
        // three.
        final InputStream zipIS = zipFD.getInputStream(zipE);
        final GZIPOutputStream zipGOS = new GZIPOutputStream(zipFOS);

        // We need final vars so they can be captured by runnable!
        final ProgressDialog progressDlg = new ProgressDialog(this.activity);
        final String zipName = oFile.getAbsolutePath();
        // 16 KB copy buffer; each chunk reports its size in whole kilobytes as progress.
        final byte[] zipBuf = new byte[16384];

        final Runnable zipThr = new Runnable()
        {
          @Override public void run()
          {
            try
            {
              // Copies until read returns -1 at the end of the entry.
              for (int i; (i = zipIS.read(zipBuf)) > 0; )
              {
                zipGOS.write(zipBuf,0,i);
                // A full 16384-byte chunk adds 16 to a bar whose maximum is the entry size in
                // kilobytes.
                handler.sendMessage(handler.obtainMessage(MSG_PROGRESS,
                                                          i/1024,
                                                          0));
              }
              zipIS.close();
              zipGOS.close();
              // Success is sent only after the gzip stream is closed, so the file on disk is
              // complete when runFile opens it.
              handler.sendMessage(handler.obtainMessage(MSG_SUCCESS,
                                                        zipName));
            }
            catch (Exception e)
            {
              handler.sendMessage(handler.obtainMessage(MSG_FAILURE,
                                                        zipName));
            }
            finally
            {
              // Repeated closes after a normal run do no harm; they matter when a read or write
              // threw.
              try { zipIS.close(); } catch (Exception e) {}
              try { zipGOS.close(); } catch (Exception e) {}
              try { zipFD.close(); } catch (Exception e) {}
            }
          }

          private static final int MSG_SUCCESS  = 1;
          private static final int MSG_FAILURE  = 2;
          private static final int MSG_PROGRESS = 0;

          // Created while the Runnable is constructed inside unzipEntry, so it is bound to the
          // looper of the calling thread and its messages run there, where they may touch the
          // dialog and start activities.
          private final Handler handler = new Handler()
          {
            @Override public void handleMessage(Message msg)
            {
              // Messages that arrive after the activity began finishing are dropped, so no launch
              // starts from a closing screen and a failed output is not deleted.
              if (activity.isFinishing()) return;
              switch (msg.what)
              {
                case MSG_SUCCESS:
                  progressDlg.dismiss();
                  // Re-enters runFile with the .gz path, which the type patterns accept through
                  // their optional (\.gz)? group.
                  runFile((String)msg.obj);
                  break;
                case MSG_FAILURE:
                  progressDlg.dismiss();
                  // A failed copy deletes the partial output, so the next attempt extracts again
                  // instead of reusing it.
                  new File((String)msg.obj).delete();
                  break;
                case MSG_PROGRESS:
                  progressDlg.incrementProgressBy(msg.arg1);
              }
            }
          };
        };

        // Not cancellable, as the copy thread offers no way to stop.
        progressDlg.setCancelable(false);
        progressDlg.setMessage(this.activity.getString(R.string.Unzipping).
          replaceAll("XXX",oFile.getName()));
        progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDlg.setProgress(0);
        // The maximum is in kilobytes; getSize returns -1 for an unknown size, which gives a
        // maximum of 0.
        progressDlg.setMax((int)zipE.getSize()/1024);
        progressDlg.show();
        new Thread(zipThr).start();
        // true means extraction has started, not that the emulator launched; the launch follows
        // later from MSG_SUCCESS.
        return true;
      }

      zipFD.close();
      // The existing output is launched at once, and the ZipFile is closed first because no worker
      // will take it over.
      return this.runFile(oFile.getAbsolutePath());
    }
    catch (Exception e)
    {
      // On any failure the file oFile points to at that moment is deleted, which may be one left
      // from an earlier run.
      Log.e("emulib","UNZIP: Failed unzipping: "+e.toString());
      if (oFile != null) oFile.delete();
      return false;
    }
  }

  // Delete all related files

  public int deleteAll(final String path)
  { return this.deleteRelatedFiles(path,0xFFFFFF); }

  /*
   * Delete files related to the given file. Flags select what
   * gets deleted:
   *
   *   0x000001 - SAV file
   *   0x000002 - CHT file
   *   0x000004 - IPS patch
   *   0x000010 - MIDI track
   *   0x000040 - PNG image
   *   0x000080 - PAL file
   *   0x020000 - STA file
   *   0x040000 - FRZ savestates and PNG images
   *   0x080000 - Box image
   *   0x100000 - The file itself
   *
   * Files are looked up next to the file and in the data directory.
   * Returns grand total of files deleted.
   *
   */

  public int deleteRelatedFiles(final String fName, final int flags)
  {
    int count = 0;
    List<String> dFiles = new ArrayList<String>();

    // Remove files from the same dir as the ROM

    File romDir = new File(fName).getParentFile();
    // Each candidate name is tried beside the file and in the data directory, and every successful
    // delete counts, so one name can add 2 to the total.
    File appDir = new File(this.emuLib.getDataDir());
    String mName = new File(fName).getName();

    if ((flags & 0x100000) != 0) dFiles.add(mName);
    if ((flags & 0x10) != 0) dFiles.add(mName+".mid");
    if ((flags & 0x40) != 0) dFiles.add(mName+".png");
    if ((flags & 0x80000) != 0) dFiles.add(mName+".box");

    // Remove files with the same name as the ROM but extension changed

    if (mName.matches("^.*\\.[^/\\.]*$"))
    {
      // Only the last extension is swapped: Game.gba gives Game.sta, while Game.gba.gz gives
      // Game.gba.sta.
      if ((flags & 0x20000) != 0)
      dFiles.add(mName.replaceAll("\\.[^/\\.]*$",".sta"));

      if ((flags & 2) != 0)
      dFiles.add(mName.replaceAll("\\.[^/\\.]*$",".cht"));

      if ((flags & 1) != 0)
      dFiles.add(mName.replaceAll("\\.[^/\\.]*$",".sav"));

      if ((flags & 0x80) != 0)
      dFiles.add(mName.replaceAll("\\.[^/\\.]*$",".pal"));

      if ((flags & 4) != 0)
      dFiles.add(mName.replaceAll("\\.[^/\\.]*$",".ips"));
    }
    else
    {
      // Names without an extension get the suffix appended instead, so Game becomes Game.sta.
      if ((flags & 0x20000) != 0) dFiles.add(mName+".sta");
      if ((flags & 2) != 0) dFiles.add(mName+".cht");
      if ((flags & 1) != 0) dFiles.add(mName+".sav");
      if ((flags & 0x80) != 0) dFiles.add(mName+".pal");
      if ((flags & 4) != 0) dFiles.add(mName+".ips");
    }

    for (String f : dFiles)
    {
      if (new File(romDir.getPath()+"/"+f).delete())
      { ++count; Log.i("emulib", "Deleted "+romDir.getPath()+"/"+f); }
      if (new File(appDir.getPath()+"/"+f).delete())
      { ++count; Log.i("emulib", "Deleted "+appDir.getPath()+"/"+f); }
    }

    // The list is reused below for the full paths of pattern matches.
    dFiles.clear();

    // Match other files starting with the ROM name by pattern

    if ((flags & 0x40000) != 0)
    {
      // Regex metacharacters in the name are escaped with a backslash, so Game(1).gba matches
      // literally and the pattern catches Game(1).gba.frz, Game(1).gba-2.png or Game(1).gba.frz.3.
      mName = mName.replaceAll("[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]","\\\\$0");

      final String pattern = mName+".*\\.(frz|png)(\\.\\d+)?";
      FilenameFilter filter = new FilenameFilter()
      { public boolean accept(File dir, String fName) {
        // This fName is the listed file's own name, which shadows the outer argument; matches
        // tests the whole name.
        return fName.matches(pattern); }
      };

      // listFiles returns null for an unreadable folder, and the catch then skips that folder.
      try { for (File f : romDir.listFiles(filter))
        dFiles.add(f.getPath()); } catch (Exception e) {}
      try { for (File f : appDir.listFiles(filter))
        dFiles.add(f.getPath()); } catch (Exception e) {}
    }

    // Unlike the bare names above, these are full paths, and each is counted once per successful
    // delete.
    for (String f : dFiles)
      if (new File(f).delete())
      { ++count; Log.i("emulib", "Deleted "+f); }

    return count;
  }

  /**
   * Row model for a file, folder, storage root, Dropbox entry or menu entry. It caches derived
   * texts, the game id, status flags and thumbnail state, and bindView writes them into a list
   * row; as an inner class it reads the factory's activity, typeList, emuLib, loader and settings.
   */
  public class FCItem implements Comparable<FCItem>
  {
    // File properties

    private String path = null;
    /**
     * Milliseconds since the epoch from File.lastModified or the Dropbox client time; 0 for rows
     * built from a name alone.
     */
    private long modified = 0;
    private long size = 0;

    // Flags and checkbox state

    private int flags = 0;
    /**
     * bindView shows the check images only when checkable is set.
     */
    private boolean checkable = false;
    private boolean checked = false;

    // Icon

    private int iconRes = 0;
    /**
     * An explicit drawable wins over iconRes in getIcon.
     */
    private Drawable icon = null;
    private boolean dropBox = false;

    // Item ID and detail text

    private int itemId = 0;
    /**
     * Filled lazily on the first getDetail call when it is null.
     */
    private String detail = null;

    // Cached size text and game ID

    private String sizeText = null;
    private String gameId = null;

    // Displayed name, thumbnail state (0: unknown, 1: none, 2: loaded), folder flag

    private String name = null;
    private int thumbState = 0;
    private boolean folder = false;

    // Archive entry item

    private FCItem(FileMetadata entry)
    {
      // The path points into the cache folder under the entry's name; this constructor writes
      // nothing there.
      this.path = activity.getCacheDir().getAbsolutePath()+"/"+entry.getName();
      this.modified = entry.getClientModified().getTime();
      this.name = entry.getName();
      this.size = entry.getSize();
      this.icon = null;
      this.iconRes = 0;
      this.detail = null;
      this.sizeText = null;
      this.gameId = null;
      this.folder = false;
      this.dropBox = true;
      // thumbState 1 skips the .box lookups in loadThumbnail; the .png next to the cache path is
      // still tried.
      this.thumbState = 1;
      this.flags = 0;
      this.itemId = 0;
      this.checked = false;
      this.checkable = false;

      if (!this.folder)
      {
        for (TypeInfo t : typeList) if (t.matchesFile(this.name))
          { this.iconRes = t.getIconRes(activity); break; }
      }
      else this.iconRes = R.drawable.ic_menu_archive;
    }

    // Main file item

    private FCItem(File file, boolean loadTitle)
    {
      this.path = file.getAbsolutePath();
      this.name = file.getName();
      this.size = file.length();
      this.modified = file.lastModified();
      this.icon = null;
      this.iconRes = 0;
      this.detail = null;
      this.sizeText = null;
      this.gameId = null;
      this.folder = file.isDirectory();
      this.dropBox = false;
      // Folders, ZIPs and pathless items start at thumbState 1 (none); others start at 0 (unknown)
      // until a box art load completes.
      this.thumbState = (this.path == null || this.folder || isZip(this.name) ? 1 : 0);
      this.flags = 0;
      this.itemId = 0;
      this.checked = false;
      this.checkable = false;

      if (!this.folder)
      {
        // The first matching type sets the icon; unmatched files keep iconRes 0 and so show no
        // icon.
        for (TypeInfo t : typeList) if (t.matchesFile(this.name))
          { this.iconRes = t.getIconRes(activity); break; }
      }
      else this.iconRes = folderIcon;

      // With loadTitle the game id is computed at once, and a title found for it replaces the file
      // name, which the name sort and getGroupKey then use.
      if (loadTitle && this.path != null && !this.folder)
      {
        this.gameId = this.getGameId();
        final String realName = FileInfo.lookupName(activity.getApplicationContext(), this.gameId);
        if (realName != null) this.name = realName;
      }
    }

    private FCItem(String nam, String dtl, String pth, int iRes)
    {
      this.name = nam;
      this.detail = dtl;
      this.path = pth;
      this.iconRes = iRes;
      this.icon = null;
      this.gameId = null;
      this.sizeText = null;
      // ".." and "." entries count as folders, so no thumbnail or game ID is loaded for them.
      this.folder = this.name.equals("..") || this.name.equals(".");
      this.dropBox = false;
      this.thumbState = (this.path == null || this.folder || isZip(this.path) ? 1 : 0);
      this.flags = 0;
      this.size = 0;
      this.modified = 0;
      this.itemId = 0;
      this.checkable = false;
      this.checked = false;
    }

    /**
     * Same as the resource variant but holds a ready Drawable, as itemsFromMenu passes for menu
     * icons.
     */
    private FCItem(String nam, String dtl, String pth, Drawable dRes)
    {
      this.name = nam;
      this.detail = dtl;
      this.path = pth;
      this.iconRes = 0;
      this.icon = dRes;
      this.gameId = null;
      this.sizeText = null;
      this.folder = this.name.equals("..") || this.name.equals(".");
      this.dropBox = false;
      this.thumbState = (this.path == null || this.folder || isZip(this.path) ? 1 : 0);
      this.flags = 0;
      this.size = 0;
      this.modified = 0;
      this.itemId = 0;
      this.checkable = false;
      this.checked = false;
    }

    public void setItemId(final int uid) { this.itemId = uid; }
    public int getItemId() { return this.itemId; }

    public void setChecked(boolean state) { this.checked = state; }
    public void setCheckable(boolean state) { this.checkable = state; }

    public int getIconRes() { return this.iconRes; }

    /**
     * Prefers the explicit drawable, otherwise loads iconRes from resources on each call without
     * caching; returns null when neither is set.
     */
    public Drawable getIcon()
    {
      Drawable r = this.icon;
      if (this.icon == null)
      {
        r = null;
        if (this.iconRes != 0) r = activity.getResources().getDrawable(this.iconRes);
      }
      return r;
    }

    /**
     * Computed once: FileInfo's text for items with a path, otherwise an empty string, which
     * bindView treats as no detail.
     */
    public String getDetail()
    {
      if (this.detail == null)
        this.detail = (this.path != null ? new FileInfo(path).toString() : "");
      return this.detail;
    }

    /**
     * Cached after the first call. 1536 bytes gives 1.50kB plus the date; exactly 1024 bytes falls
     * to the bytes branch, as the kB test is strictly greater; 1048576 gives 1.00MB.
     */
    public String getSizeText()
    {
      if (this.sizeText == null)
      {
        if (this.folder)
          this.sizeText = activity.getString(R.string.Folder);
        else if (this.size <= 0) this.sizeText = "";
        else
        {
          if (this.size >= 1024L*1024)
            this.sizeText = String.format("%.2f",this.size/1024.0/1024)+"MB";
          else if (this.size > 1024L)
            this.sizeText = String.format("%.2f",this.size/1024.0)+"kB";
          else this.sizeText = String.format("%d",this.size)+" bytes";
          this.sizeText += " ("+
            DateFormat.getDateInstance().format(new Date(this.modified))+")";
        }
      }
      return this.sizeText;
    }

    /**
     * Computed lazily through FileInfo.getId; folders and pathless items always get null, and a
     * null result is retried on the next call.
     */
    public String getGameId()
    {
      if (this.gameId == null && !this.folder && this.path != null)
        this.gameId = FileInfo.getId(this.path);
      return this.gameId;
    }

    public String getName() { return this.name; }
    public String getPath() { return this.path; }
    /**
     * Folders, pathless and unnamed items group under folderLabel; others group under the yyyy-MM
     * of their modification time when sorting by date, otherwise under the upper-cased first
     * letter of the name, so a looked-up title decides the letter.
     */
    public String getGroupKey()
    {
      return (this.path == null || this.folder || this.name == null || this.name.length() <= 0) ?
        folderLabel : (sortByDate ? dateFormat.format(new Date(this.modified)) :
                 this.name.substring(0, 1).toUpperCase());
    }

    public boolean isDropBox() { return this.dropBox; }
    public boolean isFolder() { return this.folder; }

    // Check if a given image exists (thumbnail or box)

    private BitmapDrawable loadThumbnail(boolean boxImg)
    {
      try
      {
        Resources r = activity.getApplicationContext().getResources();
        File f;
 
        // (flags & 0x10040) == 0x10000 means flags were computed and neither a .png nor a .box
        // image was found, so the disk is not probed again.
        if (this.folder || this.path == null || (this.flags & 0x10040) == 65536)
          return null;

        // With boxImg the .box image is tried before the .png, otherwise only after it; thumbState
        // 1 disables both .box checks.
        if (boxImg && this.thumbState != 1)
        {
          f = emuLib.resolveStorageFile(this.path+".box");
          if (f.exists()) return new BitmapDrawable(r,f.getAbsolutePath());
        }

        f = emuLib.resolveStorageFile(this.path+".png");
        if (f.exists()) return new BitmapDrawable(r,f.getAbsolutePath());

        if (!boxImg && this.thumbState != 1)
        {
          f = emuLib.resolveStorageFile(this.path+".box");
          if (f.exists()) return new BitmapDrawable(r,f.getAbsolutePath());
        }
      } catch (Exception e) {}

      return null;
    }

    /**
     * Probes the disk once and caches the result, with bit 0x10000 as the computed marker that
     * resetFlags clears to force a new probe. Both a .png and a .box image set bit 64, and bit 8
     * marks files modified after newSince.
     */
    public int computeFlags(long newSince)
    {
      if ((this.flags & 0x10000) == 0)
      {
        // Pathless, folder and ZIP items get only the marker bit, so no labels are ever shown for
        // them.
        if (this.path == null || this.folder || isZip(this.path))
          this.flags = 65536;
        else
        {
          // Save-type files are looked up by the path without its last extension, so
          // /roms/Game.gba looks for /roms/Game.sav, while .mid, .png and .box use the full path.
          String base = this.path.replaceFirst("\\.[^\\.]*$","");

          this.flags =
            (emuLib.resolveStorageFile(this.path+".mid").exists() ? 16 : 0) |
            (emuLib.resolveStorageFile(this.path+".png").exists() ? 64 : 0) |
            (!emuLib.resolveStorageFile(this.path+".box").exists() ? 0 : 64) |
  
            (emuLib.resolveStorageFile(base+".sav").exists() ? 1 : 0) |
            (emuLib.resolveStorageFile(base+".vba").exists() ? 32 : 0) |
            (emuLib.resolveStorageFile(base+".cht").exists() ? 2 : 0) |
            (emuLib.resolveStorageFile(base+".ips").exists() ? 4 : 0) |
            (emuLib.resolveStorageFile(base+".pal").exists() ? 128 : 0) |

            (this.modified > newSince ? 8 : 0) |
            0x10000;
        }
      }

      // 0x10000 only marks flags as computed
      return this.flags & (~0x10000);
    }

    public void resetFlags() { this.flags = 0; }

    /**
     * Queues a box art fetch keyed by path and game id; the handler marks the item loaded (2)
     * whatever the outcome and, if an image came back, sets the 0x40 bit and runs runIt. Already
     * loaded items return true without queuing unless bypassChk is set, and folders, ZIPs and
     * pathless items are marked none and return false.
     */
    public boolean loadThumbnailAsync(boolean bypassChk, final Runnable runIt)
    {
      if (this.folder || this.path == null || FCFactory.isZip(this.path))
        { this.thumbState = 1; return false; }
      if (this.thumbState == 2 && !bypassChk) return true;

      return loader.queueBoxArt(this.path,this.getGameId(),null,
                      new Handler()
                      {
                        @Override
                        public void handleMessage(Message msg)
                        {
                          FCItem.this.thumbState = 2;
                          if (msg.obj != null)
                          {
                            FCItem.this.flags |= 0x40;
                            if (runIt != null) runIt.run();
                          }
                        }
                      });

    }

    /**
     * Sizes the row image: FIT_START at 160dp wide when scalePars, otherwise FIT_XY at a third of
     * the shorter screen side and at least 160px, with height following the image ratio; without
     * an image the item icon is centred, at least 160px wide.
     */
    private void applyImage(ImageView iv, Drawable img,
                            boolean scalePars, boolean scaleFull)
    {
      int baseWidth = 160, baseHeight = 0;

      if (img != null)
      {
        iv.setScaleType(
          scalePars ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_XY);
        iv.setBackgroundResource(scaleFull ? 0 : R.drawable.shadow);

        if (scalePars)
        {
          // Width of 160dp, height at image ratio
          baseWidth = (int)(160 * activity.getResources().getDisplayMetrics().density + 0.5f);
          if (img.getIntrinsicWidth() > 0)
            baseHeight = baseWidth * img.getIntrinsicHeight() /
                         img.getIntrinsicWidth();
        }
        else
        {
          Display screen = activity.getWindowManager().getDefaultDisplay();
          // On a 1080 by 1920 screen the width is 1080/3 = 360, and a 256 by 224 image gets height
          // 360*224/256 = 315.
          int screenWidth = screen.getWidth();
          int screenHeight = screen.getHeight();

          // Width is 1/3 of smallest screen dimension
          baseWidth = (screenWidth < screenHeight ? screenWidth : screenHeight)/3;
          // But never below 160px
          if (baseWidth <= 160) baseWidth = 160;
          // Height at image ratio
          if (img.getIntrinsicWidth() > 0)
            baseHeight = baseWidth * img.getIntrinsicHeight() /
                                     img.getIntrinsicWidth();
        }
      }
      else
      {
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setBackgroundResource(0);

        img = this.getIcon();
        int width = (img != null ? img.getIntrinsicWidth() : 0);
        int height = (img != null ? img.getIntrinsicHeight() : 0);

        // Minimum 160 or larger icon width
        if (width > 160) baseWidth = width;
        // Height at icon ratio
        if (width > 0) baseHeight = baseWidth * height / width;
      }

      // Set minimum size
      iv.setMinimumWidth(baseWidth); iv.setMinimumHeight(baseHeight);
      iv.setImageDrawable(img);
    }

    /**
     * Case-insensitive by display name; a null name on this side throws IllegalArgumentException,
     * one on the other side makes compareToIgnoreCase throw NullPointerException.
     */
    @Override public int compareTo(FCItem o)
    {
      if (this.name == null) throw new IllegalArgumentException();

      return this.name.compareToIgnoreCase(o.name);
    }

    /**
     * Fills a list row with the name, detail and size texts, the image, the check state and one
     * label per flag bit. When the detail is empty the size text moves up to the second line, and
     * folders never show the third line. The row layout must hold all seven label views, as they
     * are used without null checks, and newSince only matters on the first computeFlags call since
     * the result is cached.
     */
    public View bindView(View v, long newSince,
                         final boolean scalePars,
                         final boolean scaleFull,
                         final boolean boxArtFirst)
    {
      TextView t1 = (TextView)v.findViewById(R.id.TextView01);
      TextView t2 = (TextView)v.findViewById(R.id.TextView02);
      TextView t3 = (TextView)v.findViewById(R.id.TextView03);
      ImageView iv = (ImageView)v.findViewById(R.id.ImageView01);
      ImageView ic = (ImageView)v.findViewById(R.id.ImageChecked);

      String tt = this.getDetail();
      String ss = this.getSizeText();
      if (tt.length() == 0) { tt = ss; ss = ""; }
      else if (this.isFolder()) ss = "";

      if (t1 != null) t1.setText(this.getName());
      if (t2 != null) t2.setText(tt);
      if (t3 != null) t3.setText(ss);
      if (iv != null) applyImage(iv,loadThumbnail(boxArtFirst),scalePars,scaleFull);

      if (ic != null)
      {
        int checkImg = 0;
        if (this.checkable) checkImg = this.checked ?
          R.drawable.checked : R.drawable.unchecked;

        ic.setImageResource(checkImg);
      }

      int flags = this.computeFlags(newSince);

      ((ImageView)v.findViewById(R.id.ImageSAV)).
        setImageResource((flags & 1) != 0 ? R.drawable.label_sav : 0);
      ((ImageView)v.findViewById(R.id.ImageCHT)).
        setImageResource((flags & 2) != 0 ? R.drawable.label_cht : 0);
      ((ImageView)v.findViewById(R.id.ImageIPS)).
        setImageResource((flags & 4) != 0 ? R.drawable.label_ips : 0);
      ((ImageView)v.findViewById(R.id.ImageNEW)).
        setImageResource((flags & 8) != 0 ? R.drawable.label_new : 0);
      ((ImageView)v.findViewById(R.id.ImageMID)).
        setImageResource((flags & 16) != 0 ? R.drawable.label_mid : 0);
      ((ImageView)v.findViewById(R.id.ImageVBA)).
        setImageResource((flags & 32) != 0 ? R.drawable.label_vba : 0);
      ((ImageView)v.findViewById(R.id.ImagePAL)).
        setImageResource((flags & 128) != 0 ? R.drawable.label_pal : 0);

      return v;
    }

  }

  /**
   * One instance shared by all items; SimpleDateFormat keeps internal state, so grouping calls
   * should come from a single thread.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");

  /**
   * Same order as compareTo but without its null check on the left name.
   */
  private static final Comparator<FCItem> nameComparator = new Comparator<FCItem>()
  {
    @Override public int compare(FCItem a, FCItem b)
    {
      return a.name.compareToIgnoreCase(b.name); 
    }
  };

  /**
   * Newest first: a larger modified time sorts earlier, and equal times keep their list order
   * because Collections.sort is stable.
   */
  private static final Comparator<FCItem> dateComparator = new Comparator<FCItem>()
  {
    @Override public int compare(FCItem a, FCItem b)
    {
      return a.modified < b.modified ? 1 : a.modified > b.modified ? -1 : 0;
    }
  };

  // File selector filter class

  public static class FCFilter implements FileFilter
  {
    private Pattern pattern = null;

    /**
     * Joins every knownTypes pattern into one alternation such as (p1)|(p2), so listings show only
     * files that a known emulator or the ZIP type claims; the app's own typeList entry is not part
     * of it.
     */
    public FCFilter()
    {
      String pattern = "";
      for (TypeInfo t : FCFactory.knownTypes)
        pattern += (pattern.equals("") ? "" : "|")+"("+t.filePattern.pattern()+")";
      this.pattern = Pattern.compile(pattern);
    }

    @Override public boolean accept(final File file)
    {
      // Directories always pass so the browser can navigate into them.
      if (file.isDirectory()) return true;
      return this.pattern.matcher(file.getName()).matches();
    }
  }
}
