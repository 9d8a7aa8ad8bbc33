/*
 * Shows a game file browser that lists a storage folder, or DropBox contents or search results, as
 * a list or a grid, and starts the emulator on the chosen file. onCreate restores saved flags and
 * reads manifest metadata, then builds the layout. listDirectory scans a folder on a worker thread
 * and hands the entries to refreshList, which builds a new FCList adapter for whichever view is
 * visible. Every launch path ends in launchGame, which in pick mode hands the path back to the
 * caller instead. onActivityResult reapplies settings when the emulator or settings screen
 * returns, and onStop saves the flags that onCreate reads back.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SectionIndexer;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the MOGA ControllerListener, so controller keys are turned into Android key events
 * and reach onKeyDown and onKeyUp like any other key.
 */
public class FileChooser extends ListActivity implements ControllerListener {
   // Defines
   private static final int ACTIVITY_EMULATOR      = 0;
   /**
    * Request codes for startActivityForResult; onActivityResult switches on them, and
    * ACTIVITY_PICKPAL results are ignored there.
    */
   private static final int ACTIVITY_PICKGAME      = 1;
   private static final int ACTIVITY_SETTINGS      = 2;
   private static final int ACTIVITY_PICKPAL       = 3;
   /**
    * Prefix for the FileGallery and WorldOfSpectrum activity class names, which are resolved at
    * runtime and not from the app's own package.
    */
   private static final String EMULIB_PKG = "com.dalbenor.emulib";

   // Variables
   private LinearLayout toolBarView;
   /**
    * Inflated once in onCreate and set again as the content view after a configuration change.
    */
   private LinearLayout mainLayout;
   /**
    * currentPath is the folder shown and is saved as "Path"; filePattern is a regex on file names,
    * ".*" unless the manifest supplies one, and it also filters DropBox listings and searches.
    */
   private String currentPath, filePattern, aboutTitle, aboutAuthor, aboutText;
   /**
    * These flags mirror user preferences: most are written back in onStop, and each setter
    * compares against them to decide whether the list must be rebuilt.
    */
   private boolean showRealNames, gridMode, tilesMode, boxArtFirst, noFileOk;
   private boolean hasWoS, hasCovers, showFab, sortByDate, hideDotFiles;
   /**
    * pickMode is true when the activity was started with ACTION_PICK; it hides the FAB, the about
    * text, the gallery and WoS entries, and it skips usage logging.
    */
   private boolean fetchBoxArt, whiteUi, icadeEnabled, wmoteEnabled, pickMode, upgraded;
   private EMULib emuLib;
   private DropBox dropBox;
   private FCFactory fcFactory;
   /**
    * Null until the first listing finishes; refreshList replaces it with a new adapter each time,
    * so callbacks read this field and never keep an old adapter.
    */
   private FCList listAdapter;
   /**
    * The item most recently launched; when the emulator returns and this item came from DropBox,
    * its files are uploaded back.
    */
   private FCFactory.FCItem pendingItem;
   private Controller controller;
   /**
    * launchedGame blocks a second launch until the ACTIVITY_EMULATOR result clears it, for example
    * after a double tap.
    */
   private boolean mogaActive, launchedGame;
   /**
    * runCount grows on each openItem and is saved in onStop; it drives the about dialog and the
    * upgrade reminder.
    */
   private int lastPosition, runCount, marketCountdown;
   /**
    * Elapsed-time stamps give the AppStop, EmuStart and EmuStop values in milliseconds; lastTime
    * is the wall-clock time saved at the previous stop and is passed to bindView.
    */
   private long createTime, gameStartTime, gameStopTime, lastTime;

   // Subclasses
   public class FCList extends ArrayAdapter<FCFactory.FCItem> implements SectionIndexer {
      private Context context;
      private int layoutId;
      private List<FCFactory.FCItem> items;
      private HashMap<String, Integer> sectionIndex;
      private String[] sectionKeys;
      
      /**
       * The adapter keeps the caller's list itself, so the change methods below edit the same list
       * that getItems returns.
       */
      public FCList(Context context, int layoutId, List<FCFactory.FCItem> fileList) {
         super(context, layoutId, fileList);
         this.context = context;
         this.layoutId = layoutId;
         items = fileList;
         sectionIndex = new HashMap<String, Integer>();
         int i = 0;

         // Records the first position of each group key. For keys A, A, B, C, C this gives A to 0,
         // B to 2 and C to 3.
         for (FCFactory.FCItem fi : items) {
            String n = fi.getGroupKey();
            if (!sectionIndex.containsKey(n))
               sectionIndex.put(n, i);
            i++;
         }
         
         // HashMap key order is arbitrary, so the keys are sorted by their first position to put
         // sections in list order.
         sectionKeys = sectionIndex.keySet().toArray(new String[0]);
         Arrays.sort(sectionKeys, new Comparator<String>() {
            public int compare(String n, String m) {
               // Positions are small non-negative list indexes, so their difference cannot
               // overflow.
               int i = sectionIndex.get(n) - sectionIndex.get(m);
               return(i < 0 ? -1 : (i > 0 ? 1 : 0));
            }
         });
      }

      public List<FCFactory.FCItem> getItems() {
         return(items);
      }

      /**
       * Out-of-range positions return false and change nothing; a valid removal also redraws the
       * view.
       */
      public boolean removeItem(int pos) {
      	if ((pos < 0) || (pos >= items.size()))
      		return(false);
            
         items.remove(pos);
         notifyDataSetChanged();
         return(true);
      }
      
      public boolean setItem(int pos, FCFactory.FCItem f) {
      	if ((pos < 0) || (pos >= items.size()))
      		return(false);
            
         items.set(pos, f);
         notifyDataSetChanged();
         return(true);
      }
      
      public FCFactory.FCItem getItem(int pos) {
         return(items.get(pos));
      }
      
      /**
       * Clamps a requested section into range, so for example 5 with three sections maps to the
       * last one, then returns that section's first row.
       */
      public int getPositionForSection(int sectionIndex) {
         if (sectionIndex < 0)
            sectionIndex = 0;
         else if (sectionIndex >= sectionKeys.length)
            sectionIndex = sectionKeys.length - 1;
            
         Integer i = this.sectionIndex.get(sectionKeys[sectionIndex]);
         return(i != null ? i.intValue() : 0);
      }

      /**
       * Clamps the position into the list, then looks up the row's group key in sectionKeys; a
       * miss gives the insertion point, which is clamped to the last section.
       */
      public int getSectionForPosition(int position) {
         if (position < 0)
            position = 0;
         else if (position >= items.size())
            position = items.size() - 1;
            
         int i = Arrays.binarySearch(sectionKeys, items.get(position).getGroupKey());
         if (i < 0)
            i = -(i + 1);
         return(i >= 0 ? (i < sectionKeys.length ? i : sectionKeys.length - 1) : 0);
      }

      public Object[] getSections() {
         return(sectionKeys);
      }
      
      /**
       * Inflates a row when there is no view to reuse, then lets the item fill it in the current
       * display mode.
       */
      public View getView(int pos, View v, ViewGroup grp) {
         FCFactory.FCItem f = items.get(pos);

         // A recycled view that is the toolbar view must not be filled with item data, so a fresh
         // row is inflated in its place.
         if ((v == null) || (v == toolBarView))
            v = LayoutInflater.from(context).inflate(layoutId, null);
         // Only the plain list gets alternating rows: odd positions get a translucent dark
         // background, and even rows, grid and tiles stay transparent.
         v.setBackgroundColor(tilesMode || gridMode || ((pos & 1) == 0) ? 0 : 0x40000000);         
         // A null item keeps the empty row, so a gap in the list does not break drawing.
         if (f == null)
            return(v);
            
         // bindView may return a different view from the one passed in, so its result is the one
         // returned.
         v = f.bindView(v, lastTime, gridMode, tilesMode, boxArtFirst);
         
         // With box art fetching on, each row asks for its thumbnail; when it arrives the current
         // adapter redraws, provided a listing exists.
         if (fetchBoxArt) 
            f.loadThumbnailAsync(false, new Runnable() {
               public void run() {
                  if (listAdapter != null)
                     listAdapter.notifyDataSetChanged();
               }
            });
         
         return(v);
      }
   };

   // Events
   public void onConfigurationChanged(Configuration c) {
      // Reload layout, keeping scroll position
      int p = getListView().getFirstVisiblePosition();

      // The saved layout is set again so the new configuration's resources apply, and the first
      // visible row, taken before the change, is selected again.
      super.onConfigurationChanged(c);
      setContentView(mainLayout);
      setSelection(p);
   }

   /**
    * Sets up everything in a fixed order: defaults, then preferences, then manifest metadata, then
    * saved state, then the layout, and last the first listing.
    */
   protected void onCreate(Bundle icicle) {
      int useToolBar = 0;
      PackageManager pm = getPackageManager();
      Intent it = getIntent();

      super.onCreate(icicle);
      // Cancelled is the default result, so a caller that picked through this activity gets a
      // cancel if the user backs out.
      setResult(RESULT_CANCELED);
      // gameStopTime starts at creation, so the first EmuStart value measures the time from launch
      // to the first game.
      gameStopTime = createTime = SystemClock.elapsedRealtime();

      // Setup
      emuLib = new EMULib(this);
      fcFactory = new FCFactory(this);
      noFileOk = hasWoS = hasCovers = false;
      // The toolbar is wanted only on touch devices that are not desktops; the manifest "toolBar"
      // flag must also agree below.
      useToolBar = (!EMULib.isDesktop() && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) ? 1 : 0;
      controller = Controller.getInstance(this);
       
      // Using MOGA?
      mogaActive = false;
      
      // Get DropBox
      dropBox = (emuLib.isFeatureLocked() ? null : new DropBox(this));

      // GUI settings
      gridMode = (emuLib.isTelevision() || pm.hasSystemFeature("com.google.android.tv"));
      showFab = ((!emuLib.isTelevision() && !pm.hasSystemFeature("com.google.android.tv")));
      filePattern = ".*";
      launchedGame = false;
      pickMode = it.getAction().equals(Intent.ACTION_PICK);      
      upgraded = false;
      
      // Load preferences
      Preferences.loadDefaults(this);
      SharedPreferences sp = emuLib.getPreferences();

      showRealNames = sp.getBoolean("ShowRealNames", true);
      boxArtFirst = sp.getBoolean("ShowBAFirst", false);
      showFab = sp.getBoolean("ShowFAB", showFab);
      gridMode = sp.getBoolean("Grid", gridMode);
      tilesMode = sp.getBoolean("Tiles", false);
      sortByDate = sp.getBoolean("SortByDate", false);
      hideDotFiles = sp.getBoolean("HideDotFiles", false);
      whiteUi = sp.getBoolean("WhiteUI", true);
      fetchBoxArt = sp.getBoolean("GetBoxArt", false);
      icadeEnabled = sp.getBoolean("CfgICADE", false);
      wmoteEnabled = sp.getBoolean("CfgWMOTE", false);
      // The factory gets the name, sort and hidden-file options before any listing, since it
      // applies them while scanning.
      fcFactory.setUseTitles(showRealNames);
      fcFactory.setSortByDate(sortByDate);
      fcFactory.setHideHidden(hideDotFiles);

      // Add window border
      if (emuLib.isTelevision())
         EMULib.setWindowPadding(this, sp.getBoolean("AddOverscan", true));
      
      // Show home button in ActionBar
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);

      // Get settings from Manifest
      try {
         ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
         pm.getPackageInfo(getPackageName(), 0);
         Bundle bi = ai.metaData;
         
         noFileOk = bi.getBoolean("noFileOK");
         // Both conditions must hold: a touch, non-desktop device and the manifest "toolBar" flag.
         useToolBar = ((useToolBar != 0) && bi.getBoolean("toolBar")) ? 1 : 0;
         hasWoS = bi.getBoolean("hasWoS");
         hasCovers = bi.getBoolean("hasCovers");
         filePattern = bi.getString("filePattern");
         // A manifest without filePattern lets every file name through.
         filePattern = (filePattern != null ? filePattern : ".*");
         emuLib.initialize();
         aboutTitle = bi.getString("aboutTitle");
         aboutTitle = (aboutTitle != null ? aboutTitle : emuLib.getAppName());
         aboutAuthor = bi.getString("aboutAuthor");
         aboutText = bi.getString("aboutText");
         if (bi.getString("CBAppID") != null)
            bi.getString("CBAppSign");
      } catch (Exception e) {}

      // Restore settings
      currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
      // Saved browsing state; lastTime defaults to now, so with no history every file counts as
      // older than the last session.
      runCount = sp.getInt("RunCount", 0);
      currentPath = sp.getString("Path", currentPath);
      lastPosition = sp.getInt("LastPos", 0);
      lastTime = sp.getLong("LastTime", System.currentTimeMillis());
      pendingItem = null;
      // With runCount 6 the countdown becomes 0, so the store reminder shows when the emulator
      // next returns; with 7 it stays 2.
      marketCountdown = 2;
      
      // Only ask user to upgrade once in a few launches
      if (emuLib.isFeatureLocked() && (runCount != 0)) marketCountdown = ((runCount % 3) == 0) ? 0 : 2; 
      
      // Lists the last folder at its saved position and falls back to the storage root at the top.
      // It is wrapped so the listing can wait until a dialog closes.
      final Runnable firstListing = new Runnable() { public void run() {
         // Render last browsed path
         if (!FileChooser.this.listDirectory(FileChooser.this.currentPath, FileChooser.this.lastPosition))
            FileChooser.this.listDirectory(Environment.getExternalStorageDirectory().getAbsolutePath(), 0);
      }};

      // Check for upgrades
      if (!pickMode) {
         emuLib.logEvent("AppStart");
         // A saved version that differs from the running one marks an upgrade, which shows the
         // upgrade notes below; with no running version, the saved one is taken over.
         String pv = sp.getString("Version", "");
         if (emuLib.getVersion() == null)
            emuLib.setVersion(pv);
         else if (!emuLib.getVersion().equals(pv)) {
            upgraded = true;
            emuLib.logItemEvent("Upgrade", pv + "=>" + emuLib.getVersion());
         }
         emuLib.onAppStart();
      }
      
      // Integrity check
      if (emuLib.getDexCrc() != (getResources().getInteger(R.integer.check_code) & 0xFFFFFFFFL)) {
         finish();
         return;
      }

      // View a file or directory
      if (it.getAction().equals(Intent.ACTION_VIEW)) {
         String path = emuLib.copyUriToFile(it.getData());

         if (path != null) {
            File F = new File(path);
         
            if (F.isDirectory())
               currentPath = F.getAbsolutePath();
            else if (F.isFile()) {
               launchGame(F.getAbsolutePath());
               finish();
               return;
            }
         }
      }

      // Load main GUI
      mainLayout = (LinearLayout)LinearLayout.inflate(this, R.layout.file_chooser, null);
      setContentView(mainLayout);
      
      // Setup GridView
      final GridView gv = (GridView)mainLayout.findViewById(R.id.Grid);
      ListView lv = getListView();
      // The divider fades from transparent to opaque gray, left to right.
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x00808080, 0xFF808080});

      lv.setDivider(gd);
      lv.setDividerHeight(2);
      lv.setFastScrollEnabled(true);
      // Grid taps use the list click handler with a null ListView, so lastPosition is recorded as
      // 0 for grid clicks.
      gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView parent, View v, int pos, long id) {
            onListItemClick(null, v, pos, id);
         }
      });

      // Register ContextMenu
      registerForContextMenu(lv);
      registerForContextMenu(gv);
      
      // Render lists
      setWhiteBackground(whiteUi);
      setGridMode(gridMode);
      setTilesMode(tilesMode);
      
      // Display toolBar region
      if (useToolBar != 0)
         toolBarView = emuLib.createToolBar();
      if (toolBarView != null)
         ((LinearLayout)findViewById(R.id.ToolBar)).addView(toolBarView);
      // The toolbar shows when the "NeedToolBar" preference asks for it, and always while the
      // feature is locked.
      setToolBarVisible(sp.getBoolean("NeedToolBar", false));
      setFabVisible(showFab && !pickMode);
      
      // Setup MOGA controller
      if (controller != null) {
         controller.init();
         controller.setListener(this, new Handler());
      }
      
      // Welcome for new users
      if (upgraded)
         emuLib.showUpgradeNotes(firstListing);
      // First-time users, with a run count below 2, see the about text. After an upgrade, the
      // upgrade notes own the listing callback, so the dialog passes none and the listing is not
      // run twice.
      if ((runCount < 2) && !pickMode && ((aboutAuthor != null) || (aboutText != null)))
         EMULib.showMessageDialog(this, aboutTitle, ((aboutAuthor != null) ? aboutAuthor : "") + (((aboutAuthor != null) && (aboutText != null)) ? "\n\n" : "") + ((aboutText != null) ? aboutText : ""), "Ok", upgraded ? null : firstListing);
      else if (!upgraded)
         firstListing.run();
      
      // Ask for permissions
      EMULib.requestMissingPermissions(this, 666);
   }

   /**
    * The menu info id serves as the adapter position; only real files with a path get a menu, so
    * folders and placeholders show none.
    */
   public void onCreateContextMenu(ContextMenu cm, View v, ContextMenu.ContextMenuInfo mInfo) {
      final int pos = (int)((AdapterView.AdapterContextMenuInfo)mInfo).id;
      FCFactory.FCItem f = listAdapter.getItem(pos);

      if ((f != null) && (f.getPath() != null) && !f.isFolder()) {
         getMenuInflater().inflate(R.menu.file_context_menu, cm);
         cm.setHeaderTitle(emuLib.getAppName());
         
         // The palette entry stays only when a PaletteEditor class exists in the base package.
         try {
            Class.forName(emuLib.getBasePackage() + ".PaletteEditor");
         } catch (ClassNotFoundException e) {
            cm.findItem(R.id.EditPalette).setVisible(false);
         }
      }
   }

   /**
    * Each action works on the long-pressed item; unknown ids return false so the framework handles
    * them.
    */
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      final int pos = (int)mInfo.id;
      final FCFactory.FCItem f = listAdapter.getItem(pos);
      final String name = f.getPath();

      if (itemId == R.id.Tell) {
         emuLib.logEvent("GameShare");
         // Sharing passes the item's path only for real files, and null otherwise.
         emuLib.shareGameScreenshot(null, null, (name == null) || f.isFolder() ? null : name);
      } else if (itemId == R.id.DBUpload) {
         // While the feature is locked, DropBox actions send the user to the store page instead of
         // transferring.
         if (!emuLib.isFeatureLocked())
            uploadItemFiles(f, true);
         else {
            emuLib.visitStore(emuLib.getTargetPackage(), getString(R.string.NoFeature_Msg).replace("XXX", emuLib.getAppName()));
            emuLib.logEvent("DBoxBlock");
         }
      } else if (itemId == R.id.DBDownload) {
         if (!emuLib.isFeatureLocked())
            downloadItemFiles(f, false);
         else {
            emuLib.visitStore(emuLib.getTargetPackage(), getString(R.string.NoFeature_Msg).replace("XXX", emuLib.getAppName()));
            emuLib.logEvent("DBoxBlock");
         }
      } else if (itemId == R.id.BoxArt) {
         // true asks for the thumbnail again even if box art fetching is off; the callback redraws
         // when it arrives.
         f.loadThumbnailAsync(true, new Runnable() {
            public void run() {
               if (listAdapter != null)
                  listAdapter.notifyDataSetChanged();
            }
         });
      } else if (itemId == R.id.Shortcut) {
         emuLib.createShortcut(name, f.getIcon());
      } else if (itemId == R.id.Report) {
         String s = f.getGameId();
         emuLib.logItemEvent("BadFile", (s != null ? s : "???") + ": " + f.getDetail());
         Toast.makeText(this, getString(R.string.ReportSubmitted_Msg), Toast.LENGTH_LONG).show();
      } else if (itemId == R.id.EditPalette) {
         // Opens the palette editor on this file; its result code is ignored in onActivityResult.
         startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(name))).setClassName(getPackageName(), emuLib.getBasePackage() + ".PaletteEditor"), ACTIVITY_PICKPAL);
      } else if (itemId == R.id.ResetState) {
         if ((name != null) && !f.isFolder()) {
            // The bit mask selects which related files deleteRelatedFiles removes. The row is then
            // rebuilt from the path to reflect the new state.
            fcFactory.deleteRelatedFiles(name, 131136);
            listAdapter.setItem(pos, fcFactory.itemForPath(name));
         }
      } else if (itemId == R.id.DeleteAll) {
         // Asks for confirmation first; the row is updated only when deleteAll reports at least
         // one deletion.
         if ((name != null) && !f.isFolder()) {
            final File F = new File(name);
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            b.setTitle(getString(R.string.DeleteAll));
            b.setMessage(getString(R.string.DeleteAll_Msg).replaceAll("XXX", F.getName()));
            b.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) { dlg.dismiss(); } });
            b.setPositiveButton(getString(R.string.Delete), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dlg, int id) {
               dlg.dismiss();            
               // If the game file itself is gone the row is removed; otherwise the row is rebuilt
               // from the file to show what is left.
               if (fcFactory.deleteAll(name) > 0)
                  if (!F.exists())
                     listAdapter.removeItem(pos);
                  else
                     listAdapter.setItem(pos, fcFactory.itemFromFile(F));
            }});

            AlertDialog a = b.create();
            a.setCanceledOnTouchOutside(true);
            a.show();
         }
      } else
         return(false);

      return(true);
   }

   /**
    * Stops the controller and the background workers so no callback reaches a destroyed activity;
    * AppStop logs the session length in milliseconds.
    */
   protected void onDestroy() {
      if (controller != null)
         controller.exit();
      
      fcFactory.stopLoader();
      if (dropBox != null)
         dropBox.stopWorker();
      
      if (!pickMode)
         emuLib.logEventWithValue("AppStop", SystemClock.elapsedRealtime() - createTime);
      super.onDestroy();
   }

   /**
    * Maps gamepad, iCade and Wiimote keys to browser actions. A translation that changes the key
    * code re-dispatches the new event and consumes this one, and a null translation swallows the
    * key.
    */
   public boolean onKeyDown(int keyCode, KeyEvent e) {
      // Function key
      e = icadeEnabled ? InputHandler.translateICade(e) : e;
      if (e == null) return(true);
      else if (e.getKeyCode() != keyCode) {
         this.dispatchKeyEvent(e);
         return(true);
      }
      if (wmoteEnabled)
         e = InputHandler.translateWiimote(e);
      if (e.getKeyCode() != keyCode) {
         this.dispatchKeyEvent(e);
         return(true);
      }

      // Once past the translation steps, keyCode equals the event's own code, so the switch can
      // use either.
      switch (keyCode) {
         // X opens the side popup menu, the same one the action bar home button shows.
         case KeyEvent.KEYCODE_BUTTON_X:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
               handleMenuAction(android.R.id.home, false);
            return(true);
         case KeyEvent.KEYCODE_BUTTON_Y:
         case KeyEvent.KEYCODE_BUTTON_SELECT:
            openOptionsMenu();
            return(true);
         case KeyEvent.KEYCODE_SEARCH:
            handleMenuAction(R.id.Scan, false);
            return(true);
         // L1 opens the cover gallery only when the manifest enables covers.
         case KeyEvent.KEYCODE_BUTTON_L1:
            if (hasCovers) handleMenuAction(R.id.Covers, false);
            return(true);
         // Cancel-style keys become Back and confirm-style keys become Enter, so list navigation
         // works from a gamepad.
         case KeyEvent.KEYCODE_BUTTON_B:
         case KeyEvent.KEYCODE_DEL:
         case KeyEvent.KEYCODE_ESCAPE:
         case KeyEvent.KEYCODE_FORWARD_DEL:
            this.dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_BACK));
            return(true);
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_BUTTON_A:
         case KeyEvent.KEYCODE_BUTTON_START:
            this.dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_ENTER));
            return(true);
         // R1 opens the context menu of the selected row in whichever view is visible; with no
         // selection nothing happens.
         case KeyEvent.KEYCODE_BUTTON_R1:
         {
            View list = gridMode ? mainLayout.findViewById(R.id.Grid) : getListView();
            View view = (list != null) ? ((AbsListView)list).getSelectedView() : null;
            if (view != null)
               view.showContextMenu();
         }
         return(true);
         default:
         return(super.onKeyDown(keyCode, e));
      }
   }

   /**
    * Controller keys are rebuilt as Android key events with the same action and code, so they go
    * through the same translation and mapping.
    */
   @Override
   public void onKeyEvent(com.bda.controller.KeyEvent e) {
      this.dispatchKeyEvent(new KeyEvent(e.getAction(), e.getKeyCode()));
   }

   /**
    * Analog motion from the controller is ignored; only its keys drive the browser.
    */
   @Override
   public void onMotionEvent(MotionEvent e) {
   }

   /**
    * Handles only the Back and Enter mappings on release; keys that start actions on press fall
    * through to the default handler here.
    */
   public boolean onKeyUp(int keyCode, KeyEvent e) {
      // Function key
      e = icadeEnabled ? InputHandler.translateICade(e) : e;
      if (e == null) return(true);
      else if (e.getKeyCode() != keyCode) {
         this.dispatchKeyEvent(e);
         return(true);
      }
      if (wmoteEnabled)
         e = InputHandler.translateWiimote(e);
      if (e.getKeyCode() != keyCode) {
         this.dispatchKeyEvent(e);
         return(true);
      }

      switch (keyCode) {
         case KeyEvent.KEYCODE_BUTTON_B:
         case KeyEvent.KEYCODE_DEL:
         case KeyEvent.KEYCODE_ESCAPE:
         case KeyEvent.KEYCODE_FORWARD_DEL:
            this.dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_BACK));
            return(true);
         case KeyEvent.KEYCODE_DPAD_CENTER:
         case KeyEvent.KEYCODE_BUTTON_A:
         case KeyEvent.KEYCODE_BUTTON_START:
            this.dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_ENTER));
            return(true);
         default:
            return(super.onKeyUp(keyCode, e));
      }
   }

   /**
    * Items without a name do nothing. Folders are opened at the top, DropBox items are downloaded
    * and then played, and other files are launched.
    */
   protected void onListItemClick(ListView l, View v, int pos, long id) {
      super.onListItemClick(l, v, pos, id);
      FCFactory.FCItem f = listAdapter.getItem(pos);
      
      if (f.getName() == null) return;
      else if (f.isFolder()) {
         // Box art loading for the old folder stops before the new folder is listed.
         fcFactory.cancelBoxArt();
         browseDirectory(f.getPath());
      } else if (f.isDropBox()) {
         // The first visible row is saved so the list can return to it after the game; grid clicks
         // have no ListView and save 0.
         lastPosition = (l != null ? l.getFirstVisiblePosition() : 0);
         downloadItemFiles(f, true);
      } else {
         lastPosition = (l != null ? l.getFirstVisiblePosition() : 0);
         openItem(f);
      }
   }

   /**
    * Reapplies state after a child activity returns, depending on which activity it was.
    */
   protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
      SharedPreferences sp = emuLib.getPreferences();

      switch (requestCode) {
         case ACTIVITY_PICKPAL:
            break;
         case ACTIVITY_PICKGAME:
            // The gallery returns the chosen file as a URI path, which is launched like a list
            // pick.
            if ((resultCode == RESULT_OK) && (data != null) && (data.getData() != null))
               launchGame(data.getData().getPath());
            break;
         case ACTIVITY_EMULATOR:
            // Clearing launchedGame allows the next launch; EmuStop logs how long the game ran.
            launchedGame = false;
            gameStopTime = SystemClock.elapsedRealtime();
            emuLib.logEventWithValue("EmuStop", (gameStopTime - gameStartTime));
            if (emuLib.isTelevision())
               EMULib.setWindowPadding(this, sp.getBoolean("AddOverscan", true));
            // The setting is compared with the current flag, and only a change toggles the
            // background.
            if (whiteUi != sp.getBoolean("WhiteUI", whiteUi))
               setWhiteBackground(!whiteUi);
            setToolBarVisible(sp.getBoolean("NeedToolBar", false));
            // With no adapter yet, for example after a launch from a viewed file, the folder is
            // listed; otherwise the rows are redrawn to show new saves.
            if (listAdapter == null)
               listDirectory(currentPath, lastPosition);
            else
               listAdapter.notifyDataSetChanged();
            // A game downloaded from DropBox has its state files uploaded back; the pending item
            // is cleared in both cases.
            if (pendingItem != null) {
               if (pendingItem.isDropBox())
                  uploadItemFiles(pendingItem, false);
               pendingItem = null;
            }
            // Remind unregistered users to upgrade when due
            if (marketCountdown <= 0) {
               emuLib.visitStore(emuLib.getTargetPackage(), getString(R.string.UnlockMe_Msg).replace("XXX", emuLib.getAppName()));
               emuLib.logEvent("MarketEnforced");
               marketCountdown = 2;
            }
            break;
         case ACTIVITY_SETTINGS:
            if (emuLib.isTelevision())
               EMULib.setWindowPadding(this, sp.getBoolean("AddOverscan", true));
            if (whiteUi != sp.getBoolean("WhiteUI", whiteUi))
               setWhiteBackground(!whiteUi);
            setToolBarVisible(sp.getBoolean("NeedToolBar", false));
            setFabVisible(showFab = sp.getBoolean("ShowFAB", showFab));
            // Only a change to the hidden-file setting needs a new scan, because the factory
            // filters while listing.
            if (hideDotFiles != sp.getBoolean("HideDotFiles", false))
            {
               hideDotFiles = sp.getBoolean("HideDotFiles", false);
               fcFactory.setHideHidden(hideDotFiles);
               listDirectory(currentPath, lastPosition);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Shows at most one toast however many permissions were refused.
    */
   public void onRequestPermissionsResult(int requestCode, String[] perms, int[] rc) {
      if (requestCode == 666)
         for (int r : rc)
            if (r != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(this, getString(R.string.NoPerms_Msg).replace("XXX", emuLib.getAppName()), Toast.LENGTH_LONG).show();
               break;
            }
   }

   protected void onPause() {
      if (controller != null)
         controller.onPause();
      super.onPause();
   }

   protected void onResume() {
      super.onResume();

      if (controller != null)
         controller.onResume();
      // Completes a DropBox sign-in when the user returns to this screen after authenticating.
      if (dropBox != null)
         dropBox.finishLogin();
   }

   /**
    * Saves browsing state and flags so the next onCreate restores them; commit writes
    * synchronously before the activity stops.
    */
   protected void onStop() {
      SharedPreferences.Editor ed = emuLib.getPreferences().edit();

      ed.putString("Version", emuLib.getVersion());
      ed.putString("Path", currentPath);
      ed.putBoolean("ShowRealNames", showRealNames);
      ed.putBoolean("ShowBAFirst", boxArtFirst);
      ed.putBoolean("SortByDate", sortByDate);
      ed.putBoolean("ShowFAB", showFab);
      ed.putBoolean("WhiteUI", whiteUi);
      ed.putBoolean("Tiles", tilesMode);
      ed.putBoolean("GetBoxArt", fetchBoxArt);
      ed.putBoolean("Grid", gridMode);
      ed.putLong("LastTime", System.currentTimeMillis());
      ed.putInt("LastPos", lastPosition);
      ed.putInt("RunCount", runCount);
      ed.commit();

      super.onStop();
   }

   /**
    * A toast appears only once a connection has been seen, so a disconnect with no earlier connect
    * stays silent.
    */
   public void onStateEvent(StateEvent e) {
      if (e.getState() == StateEvent.STATE_CONNECTION) {
         if (e.getAction() == StateEvent.ACTION_CONNECTED)
            mogaActive = true;
         if (mogaActive)
            Toast.makeText(this, getString(e.getAction() == StateEvent.ACTION_CONNECTED ? R.string.MogaON: R.string.MogaOFF), Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * From Honeycomb on, the display toggles are hidden here because the side popup menu carries
    * them.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.file_menu, menu);
      
      if (!hasWoS || pickMode) menu.findItem(R.id.WoS).setVisible(false);
      if (!hasCovers || pickMode) menu.findItem(R.id.Covers).setVisible(false);
      syncMenuState(menu);
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         menu.findItem(R.id.Names).setVisible(false);
         menu.findItem(R.id.FirstBA).setVisible(false);
         menu.findItem(R.id.SortD).setVisible(false);
         menu.findItem(R.id.WhiteUI).setVisible(false);
         menu.findItem(R.id.BoxArt).setVisible(false);
         menu.findItem(R.id.Grid).setVisible(false);
         menu.findItem(R.id.Tiles).setVisible(false);
         menu.findItem(R.id.NoMedia).setVisible(false);
      }
      
      return(true);
   }

   /**
    * Checkable items are toggled first, so handleMenuAction receives the new state.
    */
   public boolean onOptionsItemSelected(MenuItem mi) {
      if (mi.isCheckable()) mi.setChecked(!mi.isChecked());      
      return(handleMenuAction(mi.getItemId(), mi.isChecked()));
   }

   // Helpers
   private void syncMenuState(Menu m) {
      m.findItem(R.id.Names).setChecked(showRealNames);
      m.findItem(R.id.FirstBA).setChecked(boxArtFirst);
      m.findItem(R.id.SortD).setChecked(sortByDate);
      m.findItem(R.id.WhiteUI).setChecked(whiteUi);
      m.findItem(R.id.BoxArt).setChecked(fetchBoxArt);
      m.findItem(R.id.Grid).setChecked(gridMode);
      m.findItem(R.id.Tiles).setChecked(tilesMode);
      
      File f = (currentPath != null ? new File(currentPath + "/.nomedia") : null);     
      m.findItem(R.id.NoMedia).setChecked((f == null) || !f.exists());
   }
   
   /**
    * Runs one menu action by id and returns false for ids it does not know, so callers can fall
    * back to the default handling.
    */
   private boolean handleMenuAction(int id, boolean checked) {
      if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (id == android.R.id.home)) {
         // Render popup menu
         View v = getWindow().getDecorView();
         // The popup is anchored to the framework's action bar container, found by resource name;
         // without it the action does nothing.
         int rId = getResources().getIdentifier("action_bar_container", "id", "android");
         v = ((v != null) && (rId != 0)) ? v.findViewById(rId) : null;
         if (v == null)
            return(true);
         PopupMenu m = new PopupMenu(this, v);
         m.getMenuInflater().inflate(R.menu.file_side_menu, m.getMenu());

         // Handle clicks                  
         m.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) { return onOptionsItemSelected(item); }
         });

         syncMenuState(m.getMenu());
         invalidateOptionsMenu();      
         m.show();
         return(true);
      } else if (id == R.id.Quit) {
         finish();
      } else if (id == R.id.Help) {
         emuLib.openFaq();
      } else if (id == R.id.Tell) {
         emuLib.logEvent("AppShare");
         emuLib.shareGameScreenshot(null, null, null);
      } else if (id == R.id.Settings) {
         // The Preferences mode comes from the package segment after com.dalbenor. For example,
         // com.dalbenor.foo.lite gives foo; any other package gives emulib.
         Matcher m = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(getPackageName());
         String pkg = m.matches() ? m.group(1) : "emulib";
         startActivityForResult(new Intent(FileChooser.this, Preferences.class).putExtra("Mode", pkg), ACTIVITY_SETTINGS);
      } else if (id == R.id.DropBox) {
         if (emuLib.isFeatureLocked()) {
            emuLib.visitStore(emuLib.getTargetPackage(), getString(R.string.NoFeature_Msg).replace("XXX", emuLib.getAppName()));
            emuLib.logEvent("DBoxBlock");
         } else if (emuLib.isTelevision()) {
            Toast.makeText(FileChooser.this, "Cannot use DropBox on AndroidTV since it has no web browser.", Toast.LENGTH_SHORT).show();
            return(true);
         } else
            browseDropBox("/");
      } else if (id == R.id.Names) {
         showRealNames = checked;
         fcFactory.setUseTitles(showRealNames);
         listDirectory(currentPath, lastPosition);
      } else if (id == R.id.FirstBA) {
         boxArtFirst = checked;
         listDirectory(currentPath, lastPosition);
      } else if (id == R.id.SortD) {
         sortByDate = checked;
         fcFactory.setSortByDate(sortByDate);
         listDirectory(currentPath, lastPosition);
      } else if (id == R.id.WhiteUI) {
         setWhiteBackground(checked);
      } else if (id == R.id.Tiles) {
         setTilesMode(checked);
      } else if (id == R.id.Grid) {
         setGridMode(checked);
      } else if (id == R.id.BoxArt) {
         if (!checked)
            fcFactory.cancelBoxArt();
         fetchBoxArt = checked;
         return(true);
      } else if ((id == R.id.NoMedia) && (currentPath != null)) {
         File f = new File(currentPath + "/.nomedia");
         
         if (checked && f.exists())
            f.delete();
         else if (!checked && !f.exists())
            try {
               f.createNewFile();
            } catch (Exception e) {
               Toast.makeText(FileChooser.this, "Sorry, cannot create " + f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
         return(true);
      } else if (id == R.id.Scan) {
         emuLib.askSearchText(getString(R.string.Scan), new Handler() {
            public void handleMessage(Message m) {
               // Cleans the query into a regex: "  Super  Mario! " loses the punctuation, is
               // trimmed, and its spaces become ".*", giving "Super.*Mario".
               String s = ((String)m.obj).replaceAll("[^A-Za-z0-9\\s]", "").replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", ".*");
               searchFiles(filePattern, s);
            }
         });  
      } else if (id == R.id.ChangeDir) {
         emuLib.askPath(getString(R.string.ChangeDir), new Handler() {
            public void handleMessage(Message m) {
               String s = ((String)m.obj).replaceAll("^\\s+", "").replaceAll("\\s+$", "");
               
               try {
                  // A relative entry is joined to the current folder, so "roms" under /sdcard
                  // gives /sdcard/roms; empty or missing folders are ignored without a message.
                  File dir = s.isEmpty() ? null : new File(!s.startsWith("/") ? FileChooser.this.currentPath + "/" + s : s);
                  if ((dir != null) && dir.exists() && dir.isDirectory()) {
                     browseDirectory(dir.getAbsolutePath());
                  }
               } catch (Exception e) {}
            }
         });
      } else if (id == R.id.Covers) {
         emuLib.logEvent("Gallery");
         // Opens the cover gallery on the current folder; its pick comes back under
         // ACTIVITY_PICKGAME and is launched.
         startActivityForResult(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(currentPath))).setClassName(getPackageName(), EMULIB_PKG + ".FileGallery"), ACTIVITY_PICKGAME);
      } else if (id == R.id.WoS) {
         try {
            // WorldOfSpectrum is looked up by name, and any failure to find or start it is
            // ignored.
            Class<?> wos = Class.forName(EMULIB_PKG + ".WorldOfSpectrum");
            startActivity(new Intent(Intent.ACTION_MAIN, null, this, wos));
            emuLib.logEvent("WoS");
         } catch (Exception e) {}
      } else
         return(false);
      
      return(true);
   }

   /**
    * Opening a new folder always starts at the top of its list.
    */
   private boolean browseDirectory(final String path) {
      return(listDirectory(path, 0));
   }

   /**
    * Returns false at once for an empty path or an unreadable folder. Otherwise it returns true as
    * soon as the scan starts, before it finishes.
    */
   private boolean listDirectory(final String path, final int position) {
      if ((path == null) || path.equals(""))
         return false;

      final File F = new File(path);

      if (!F.canRead() || !F.isDirectory()) {
         runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(FileChooser.this.getBaseContext(), "AndoidOS denied listing " + F.getAbsolutePath(), Toast.LENGTH_SHORT).show();
         }});
         return false;
      }
      
      // The spinner is shown only if the scan is still running after 1000 ms, so quick listings do
      // not flash a dialog.
      final ProgressDialog d = new ProgressDialog(this);
      final Handler h = new Handler();
      
      final Runnable delayed = new Runnable() { public void run() {
         if (!isFinishing())
            d.show();
      }};
      
      d.setCancelable(false);
      d.setMessage(getString(R.string.Loading).replaceAll("XXX", currentPath));
      d.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      h.postDelayed(delayed, 1000);
      
      final List<FCFactory.FCItem> entries = new ArrayList<FCFactory.FCItem>();
      new Handler();
      // Runs on the UI thread after the worker has filled entries; removing the delayed callback
      // stops the spinner from appearing late.
      final Runnable finisher = new Runnable() { public void run() {
         h.removeCallbacks(delayed);
         if (!isFinishing())
            d.dismiss();
         
         // Directory change succeded?
         if (entries.isEmpty() && F.getName().equals(""))
            return;
         
         // Render path
         currentPath = F.getAbsolutePath();
         lastPosition = position;
         
         // List directory contents
         entries.addAll(0, fcFactory.parentItems(F.getParent()));  
         if (noFileOk)
            entries.add(0, fcFactory.noFileItem());  

         // The same checksum comparison as in onCreate is made here, and a mismatch closes the
         // activity instead of showing the list.
         long tmp = emuLib.getDexCrc();
         long chk = (getResources().getInteger(R.integer.check_code) & 0xFFFFFFFFL);

         // Integrity check
         if (tmp != chk) {
             FileChooser.this.finish();
             return;
         }
         refreshList(entries);
         setTitle(currentPath);
         setSelection(position);
      }};

      // The scan runs off the UI thread; entries is handed over only through runOnUiThread after
      // addAll has finished.
      new Thread() { public void run() {
         entries.addAll(fcFactory.listFolder(F));
         
         runOnUiThread(finisher);
      }}.start(); 
      
      return true;
   }

   /**
    * A null list reuses the current adapter's items, which is how the display mode setters redraw
    * without a new scan.
    */
   private void refreshList(List<FCFactory.FCItem> fileList) {   
      if ((fileList == null) && (listAdapter != null))
         fileList = listAdapter.getItems();
      
      if (fileList != null) {
         // GridView
         if (gridMode) {
            GridView gv = (GridView)mainLayout.findViewById(R.id.Grid);      
         
            // Layout choice puts tiles before white: tiles use the tile layout whatever the
            // colour, white uses the light layout, and otherwise the dark one.
            listAdapter = new FCList(this, tilesMode ? R.layout.grid_entry_tile : whiteUi ? R.layout.grid_entry_white : R.layout.grid_entry, fileList);
            gv.setAdapter(listAdapter);
         
         // Normal ListView
         } else {
            // Only the visible view receives the new adapter, so switching grid mode must rebuild
            // it through refreshList.
            getListView();

            listAdapter = new FCList(this, tilesMode ? R.layout.file_entry_tile : whiteUi ? R.layout.file_entry_white : R.layout.file_entry, fileList);
            setListAdapter(listAdapter);
         }
         
         listAdapter.notifyDataSetChanged();      
      }
   }
   
   /**
    * Visibility is always applied, but the adapter is rebuilt only when the mode actually changes.
    */
   private void setGridMode(boolean mode) {
      final GridView gv = (GridView)mainLayout.findViewById(R.id.Grid);
      ListView lv = getListView();

      lv.setVisibility(mode ? View.GONE : View.VISIBLE);
      gv.setVisibility(mode ? View.VISIBLE : View.GONE);
      
      if (mode != gridMode) {
         gridMode = mode;
         refreshList(null);
      }
   }

   /**
    * The button shows only on Honeycomb or later, on touch devices with an action bar. A tap opens
    * the store while locked, or else replays the last file.
    */
   private void setFabVisible(final boolean visible) {
      final View.OnClickListener lst = new View.OnClickListener() { public void onClick(View v) {
         // Show Upgrade... message
         if (emuLib.isFeatureLocked()) {
            emuLib.logEvent("MarketFAB");
            emuLib.visitStore(emuLib.getTargetPackage(), getString(R.string.UnlockMe_Msg).replace("XXX", emuLib.getAppName()));
         } else {
            String path = emuLib.getPreferences().getString("LastFile", null);
            // A saved path whose file no longer exists is passed as null, and a null path is not
            // stored as LastFile again.
            launchGame((path != null) && !new File(path).exists() ? null : path);
         }
      }};
      boolean b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && visible && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && (getActionBar() != null); 
      FAButton fb = (FAButton)mainLayout.findViewById(R.id.BigButton);
      
      if (fb != null) {
         if (emuLib.isFeatureLocked())
            fb.setIcon(getResources().getDrawable(R.drawable.ic_lock_white_24dp));
         fb.setVisibility(b ? View.VISIBLE : View.GONE);
         fb.setOnClickListener(lst);
         fb.setClickable(true);
      }
   }

   /**
    * Tiles drop the list dividers, and the list is rebuilt only on a real change because tiles use
    * different row layouts.
    */
   private void setTilesMode(boolean mode) {
      final ListView lv = getListView();
      
      lv.setDividerHeight(mode ? 0 : 2);
      if (mode != tilesMode) {
         tilesMode = mode;
         refreshList(null);
      }
   }
   
   /**
    * Both views get the new background at once; a change also rebuilds the list, since the white
    * setting picks different row layouts.
    */
   private void setWhiteBackground(boolean mode) {
      final GridView gv = (GridView)mainLayout.findViewById(R.id.Grid);   
      ListView lv = getListView();

      lv.setBackgroundResource(mode ? R.drawable.stripes : R.drawable.carbonfibre);
      gv.setBackgroundResource(mode ? R.drawable.stripes : R.drawable.carbonfibre);
      if (mode != whiteUi) {
         whiteUi = mode;
         refreshList(null);
      }
   }
   
   /**
    * Without a toolbar this does nothing; while the feature is locked the toolbar stays visible
    * whatever the preference says.
    */
   private void setToolBarVisible(boolean mode) {
      if (toolBarView != null)
         toolBarView.setVisibility(mode || emuLib.isFeatureLocked() ? View.VISIBLE : View.GONE);
   }

   /**
    * Searches from the factory's own starting point using both patterns; a null result is ignored,
    * and otherwise a parent row leads back out of the results.
    */
   private void searchFiles(String fp, String pat) {
      fcFactory.searchInBackground(fp, pat, new Handler() { public void handleMessage(Message m) {
         List<FCFactory.FCItem> r = (List<FCFactory.FCItem>)m.obj;

         if (r == null)
            return;
         setTitle("Search Results");
         FCFactory.FCItem f = fcFactory.parentItem(currentPath);
         if (f != null)
            r.add(0, f);
         refreshList(r);
      }});
   }

   /**
    * runCount counts every attempt, even failed ones; the item becomes pending only when the game
    * really starts.
    */
   private void openItem(FCFactory.FCItem fi) {   
      try {
         runCount++;
         fi.resetFlags();
         if (launchGame(fi.getPath()))
            pendingItem = fi;
      } catch (Exception e) {
         Toast.makeText(FileChooser.this, "Failed opening " + fi.getName() + ": " + e.toString(), Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * play adds the game file itself to the three side files, so four replies are expected instead
    * of three.
    */
   private void downloadItemFiles(final FCFactory.FCItem fi, final boolean play) {
      final int max = play ? 4 : 3;

      if ((dropBox == null) || (fi.getPath() == null) || fi.isFolder()) return;

      // Create progress dialog
      final ProgressDialog pd = new ProgressDialog(this);
      pd.setCancelable(true);
      pd.setCanceledOnTouchOutside(true);
      pd.setTitle(getString(R.string.DBDownload));
      pd.setMessage(getString(R.string.DBDownloading).replaceAll("XXX", fi.getName()));
      pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dlg) {
            dlg.dismiss();
            dropBox.cancelAll();
         }
      });
      pd.setProgress(0);
      pd.setMax(max);
      pd.show();

      // Download files
      final String dest = fi.getPath().replaceFirst("\\.[^\\.]*$", "");
      final Handler hd = new Handler() {
         int i = 0;

         public void handleMessage(Message m) {
            // Ignore messages if we are gone
            if (isFinishing())
               return;

            // Render status
            pd.setMessage((m.arg1 == 1 ? "Downloaded '": "Failed to download '") + m.obj + "'");
            // Each reply, success or failure, counts toward max; the last one closes the dialog
            // and either plays the game or redraws the rows.
            if (++i < max)
               pd.incrementProgressBy(1);
            else {
               if (!isFinishing())
                  pd.dismiss();
               if (play)
                  openItem(fi);
               else if (listAdapter != null)
                  listAdapter.notifyDataSetChanged();
            }
         }
      };
      if (play) {
         dropBox.queueDownload(dest + ".sta", true, hd);
         dropBox.queueDownload(dest + ".sav", true, hd);
         dropBox.queueDownload(fi.getPath() + ".png", true, hd);
         dropBox.queueDownload(fi.getPath(), true, hd);
      } else {
         dropBox.queueDownload(dest + ".sta", false, hd);
         dropBox.queueDownload(dest + ".sav", false, hd);
         dropBox.queueDownload(fi.getPath() + ".png", false, hd);
      }
   }

   /**
    * Sends the save state, save file and screenshot, plus the game file when play is true, and
    * counts replies the same way as downloadItemFiles.
    */
   private void uploadItemFiles(FCFactory.FCItem fi, final boolean play) {
      final int max = play ? 4 : 3;

      if ((dropBox == null) || (fi.getPath() == null) || fi.isFolder()) return;

      // Create progress dialog
      final ProgressDialog pd = new ProgressDialog(this);
      pd.setCancelable(true);
      pd.setCanceledOnTouchOutside(true);
      pd.setTitle(getString(R.string.DBUpload));
      pd.setMessage(getString(R.string.DBUploading).replaceAll("XXX", fi.getName()));
      pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dlg) {
            dlg.dismiss();
            dropBox.cancelAll();
         }
      });
      pd.setProgress(0);
      pd.setMax(max);
      pd.show();

      // Upload files
      final String dest = fi.getPath().replaceFirst("\\.[^\\.]*$", "");
      final Handler hd = new Handler() {
         int i = 0;

         public void handleMessage(Message m) {
            // Ignore messages if we are gone
            if (isFinishing())
               return;

            // Render status
            pd.setMessage((m.arg1 == 1 ? "Uploaded '": "Failed to upload '") + m.obj + "'");
            if (++i < max)
               pd.incrementProgressBy(1);
            else
               pd.dismiss();
         }
      };
      // The side files are resolved through emuLib first, while the game file is sent by its own
      // path.
      dropBox.queueUpload(emuLib.resolveStorageFile(dest + ".sta"), false, hd);
      dropBox.queueUpload(emuLib.resolveStorageFile(dest + ".sav"), false, hd);
      dropBox.queueUpload(emuLib.resolveStorageFile(fi.getPath() + ".png"), false, hd);
      if (play)
         dropBox.queueUpload(fi.getPath(), true, hd);
   }

   /**
    * Lists one DropBox folder and shows its matching files in place of the local list; failures
    * show a toast and leave the list as it was.
    */
   private void browseDropBox(final String dir) {
      if (dropBox == null) return;

      // Start progress dialog
      final ProgressDialog pd = new ProgressDialog(this);
      pd.setCancelable(true);
      pd.setCanceledOnTouchOutside(true);
      pd.setTitle(getString(R.string.DropBox));
      pd.setMessage(getString(R.string.DBFolder));
      pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dlg) {
            dlg.dismiss();
            dropBox.cancelAll();
         }
      });
      pd.show();

      // Fetch directory listing
      dropBox.queueList(dir, new Handler() {
         public void handleMessage(Message m) {
            // Handle errors
            if (m.arg1 != 1)
               Toast.makeText(FileChooser.this.getBaseContext(), getString(R.string.DBFolderFailed), Toast.LENGTH_SHORT).show();

            // Keep entries matching the file pattern
            else {
               List<Metadata> r = (List<Metadata>)m.obj;
               Pattern p = Pattern.compile(filePattern);
               List<FCFactory.FCItem> fi = new ArrayList<FCFactory.FCItem>();

               // Only entries of type FileMetadata whose name matches the file pattern become items.
               // Others are skipped.
               for (Metadata d : r)
                  if (d instanceof FileMetadata) {
                     FileMetadata e = (FileMetadata)d;
                     if ((e != null) && p.matcher(e.getName()).matches())
                        fi.add(fcFactory.itemFromEntry(e));
                  }

               // A parent row for the local folder is put first so the user can leave the DropBox
               // listing.
               setTitle("DropBox Contents");
               FCFactory.FCItem f = fcFactory.parentItem(currentPath);
               if (f != null)
                  fi.add(0, f);
               refreshList(fi);
            }

            if (!isFinishing())
               pd.dismiss();
         }
      });
   }

   /**
    * In pick mode the path goes back to the caller as an encoded content URI and false is
    * returned, so openItem marks nothing as pending.
    */
   private boolean launchGame(String path) {
      if (getIntent().getAction().equals(Intent.ACTION_PICK)) {
         setResult(RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("content:///" + Uri.encode(path))));
         finish();
         return(false);
      }
      // Refuses a second launch while a game is running and when runFile fails; only a real start
      // records LastFile and the start time.
      if (launchedGame)
         return(false);
      if (!fcFactory.runFile(path))
         return(false);

      launchedGame = true;
      
      if ((path != null) && !path.equals("")) {
         SharedPreferences.Editor e = emuLib.getPreferences().edit();

         e.putString("LastFile", path);
         e.commit();      
      }
       
      gameStartTime = SystemClock.elapsedRealtime();
      // EmuStart logs the time since the last game stopped, or since creation for the first game.
      emuLib.logEventWithValue("EmuStart", (gameStartTime - gameStopTime));
      
      return(true);
   }
}
