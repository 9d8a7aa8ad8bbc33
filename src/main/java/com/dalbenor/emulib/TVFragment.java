/*
 * Leanback browse screen that lists folders and files and launches the emulator on a chosen file.
 * onActivityCreated reads manifest meta-data and saved preferences, configures the FCFactory,
 * handles a VIEW intent, and then browses the saved folder. browseDirectory lists a folder through
 * the factory, and populateRows rebuilds all rows: row 0 holds menu and storage entries, and one
 * row follows for each run of files sharing a group key. Clicks go to onMenuAction for menu ids,
 * browseDirectory for folders and launchFile for files. onActivityResult reapplies changed
 * preferences after the emulator (request 0) or the settings screen (request 2) returns, and
 * onStop saves the settings fields together with the selected row.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.dalbenor.emulib.FCFactory.FCItem;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TVFragment extends BrowseFragment {

    /**
     * currentPath is the folder being shown. filePattern comes from manifest meta-data and
     * defaults to ".*".
     */
    private String currentPath, filePattern;
    /**
     * selectedRow is the row to restore after a rebuild. runCount counts successful launches
     * across runs. marketCounter set to 0 or below makes the next emulator return open the store.
     */
    private int selectedRow, runCount, marketCounter;
    private boolean allowNoFile;
    private boolean showWoS;
    private boolean showRealNames;
    private boolean showBoxArtFirst;
    private boolean sortByDate;
    private boolean hideDotFiles;
    private boolean whiteUi;
    private boolean fetchBoxArt;
    private FCFactory factory;
    private EMULib emu;
    private androidx.leanback.widget.ArrayObjectAdapter rowAdapter;
    /**
     * elapsedRealtime marks used to compute the durations passed to the logged events.
     */
    private long appStartTime, lastMarkTime, emuStartTime;

    private void search(final String path, final String pattern) {
        // The Handler is created on the calling thread, so the result is handled there; a null
        // list leaves the current rows unchanged.
        factory.searchInBackground(path, pattern, new Handler() {
            public void handleMessage(Message message) {
                @SuppressWarnings("unchecked")
                List<FCItem> files = (List<FCItem>) message.obj;
                if (files == null) return;
                setTitle("Search Results");
                FCItem item = factory.parentItem(currentPath);
                if (item != null) files.add(0, item);
                // Row 1 is the first file row, so the first group of results is selected.
                populateRows(files, 1);
            }
        });
    }

    // Builds the browse rows from the given file list
    private void populateRows(final List<FCItem> files, int curRow) {
        // Each call builds a new row adapter and replaces the old one, and refreshItem searches
        // whichever adapter is current.
        rowAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new androidx.leanback.widget.ListRowPresenter());
        androidx.leanback.widget.ArrayObjectAdapter itemAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new ItemPresenter());

        // The first row holds the menu entries.
        // Rest of the rows are built from the files.

        rowAdapter.add(new androidx.leanback.widget.ListRow(new androidx.leanback.widget.HeaderItem(0,
                emu.getAppName()), itemAdapter));
        
        // Setup the Menu row
        final List<FCItem> menuList  = factory.itemsFromMenu(R.menu.tv_menu);
        final List<FCItem> storageList = factory.storageItems();

        // Every insertion here uses index 0, so each later item goes in front. The final order is
        // no-file, WoS, storage items, then menu items.
        itemAdapter.addAll(0, menuList);
        // The check states come from the fields on each rebuild, so toggles in onMenuAction take
        // effect by browsing again.
        itemAdapter.addAll(0, storageList);

        // Preset the config settings on the menu
        factory.setItemChecked(menuList, R.id.SortD, sortByDate);
        factory.setItemChecked(menuList, R.id.BoxArt, fetchBoxArt);
        factory.setItemChecked(menuList, R.id.Names, showRealNames);
        factory.setItemChecked(menuList, R.id.FirstBA, showBoxArtFirst);
        factory.setItemChecked(menuList, R.id.WhiteUI, whiteUi);

        if (showWoS) itemAdapter.add(0, factory.createItem(R.id.WoS,
                getResources().getString(R.string.WoS), null, R.drawable.tv_wos));
        if (allowNoFile) itemAdapter.add(0, factory.noFileItem());

        // Consecutive files with the same section share a row
        int idx = 1;
        String last = null;
        for (FCItem item : files) {
            String sect = item.getGroupKey();
            if (last == null || !last.equals(sect)) {
                itemAdapter = new androidx.leanback.widget.ArrayObjectAdapter(new ItemPresenter());
                rowAdapter.add(new androidx.leanback.widget.ListRow(new androidx.leanback.widget.HeaderItem(idx++, sect), itemAdapter));
                last = sect;
            }
            itemAdapter.add(item);
        }

        // Rows are in, finish up
        selectedRow = (curRow >= 0 && curRow < idx) ? curRow : 0;
        setAdapter(rowAdapter);
        setSelectedPosition(selectedRow, false);
    }

    /**
     * Returns true after finding the item by identity in the row whose header equals its group key
     * and notifying that single slot so the presenter binds it again. Returns false when there are
     * no rows yet or the rows were rebuilt without this item.
     */
    private boolean refreshItem(FCItem item) {
        if (rowAdapter == null) return false;

        String section = item.getGroupKey();
        for (int row = 0; row < rowAdapter.size(); row++) {
            androidx.leanback.widget.ListRow listRow = (androidx.leanback.widget.ListRow) rowAdapter.get(row);
            if (section.equals(listRow.getHeaderItem().getName())) {
                androidx.leanback.widget.ArrayObjectAdapter items = (androidx.leanback.widget.ArrayObjectAdapter) listRow.getAdapter();
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i) == item) {
                        items.notifyArrayItemRangeChanged(i, 1);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // Starts the emulator
    private boolean launchFile(final String path) {
        // A failed run saves nothing and logs nothing.
        if (!factory.runFile(path)) return false;
        // A null or empty path, as the no-file entry may give, still starts and logs but leaves
        // LastFile unchanged.
        if (path != null && !path.equals("")) {
            SharedPreferences.Editor e = emu.getPreferences().edit();
            e.putString("LastFile", path);
            e.commit();
        }

        emuStartTime = SystemClock.elapsedRealtime();
        // Logs the time since the last mark, which is app start or the previous emulator return.
        emu.logEventWithValue("EmuStart", emuStartTime - lastMarkTime);
        return true;
    }

    private boolean browseDirectory(final String path, int defRow) {
        // Returns true only when the folder is readable and listed. Otherwise it shows a toast on
        // the UI thread and returns false, leaving the rows as they were.
        if (path == null || path.equals("")) return false;

        final File folder = new File(path);
        if (folder.canRead() && folder.isDirectory()) {
            currentPath = path;
            setTitle(emu.getAppName() + " | " + path);

            List<FCItem> files = factory.listFolder(folder);

            final FCItem parent = factory.parentItem(folder.getParent());
            // The parent entry goes first, so it leads the first file row.
            if (parent != null) files.add(0, parent);
            populateRows(files, defRow);
            return true;
        }
        else { // Android permission denied
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity().getBaseContext(),
                            "Android denied listing " + folder.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        return false;
    }

    /**
     * Returns true for entries that open a screen, dialog or action, and false for the toggles,
     * which instead rebuild the rows.
     */
    private boolean onMenuAction(int menuId, boolean checked) {

        if (menuId == R.id.Quit) {
            getActivity().finish();
            return true;
        }

        if (menuId == R.id.Help) {
            emu.openFaq();
            return true;
        }

        if (menuId == R.id.Tell) {
            emu.logEvent("AppShare");
            emu.shareGameScreenshot(null, null, null);
            return true;
        }

        if (menuId == R.id.Settings) {
            String ext = "emulib";
            // Takes the segment after "com.dalbenor." from the package name, for example
            // "com.dalbenor.abc.free" gives "abc". Names that do not match keep "emulib".
            Matcher matcher = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(getActivity().getPackageName());
            if (matcher.matches()) ext = matcher.group(1);
            Intent intent = new Intent(getContext(), Preferences.class).putExtra("Mode", ext);
            // Request code 2 is handled by case 2 in onActivityResult.
            startActivityForResult(intent, 2);
            return true;
        }

        // WoS is available only if the app includes the WorldOfSpectrum class
        if (menuId == R.id.WoS) {
            // If the class is missing, Class.forName throws and the entry does nothing.
            try {
                Class<?> t = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
                Intent intent = new Intent(Intent.ACTION_MAIN, null, getContext(), t);
                startActivity(intent);
                emu.logEvent("WoS");
            } catch (Exception e) { /* Not on client */ }
            return true;
        }

        if (menuId == R.id.Scan) {
            emu.askSearchText(getString(R.string.Scan), new Handler() {
                @Override
                public void handleMessage(Message message) {
                    // Non-alphanumerics are dropped, the ends are trimmed and inner spaces become
                    // ".*", so "  Pac-Man 2 " becomes "PacMan.*2".
                    String query = ((String) message.obj).replaceAll(
                            "[^A-Za-z0-9\\s]", "").replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", ".*");

                    search(filePattern, query);
                }
            });
            return true;
        }

        if (menuId == R.id.ChangeDir) {
            emu.askPath(getString(R.string.ChangeDir), new Handler() {
                @Override
                public void handleMessage(Message message) {
                    String path = ((String) message.obj).replaceAll("^\\s+", "").replaceAll("\\s+$", "");
                    try {
                        // A relative path is resolved against currentPath; an empty input or a
                        // path that is not a directory leaves the view unchanged.
                        File chdir = (path.isEmpty())
                                ? null : new File(path.startsWith("/") ? path : (currentPath + "/" + path));
                        if (chdir != null && chdir.exists() && chdir.isDirectory())
                            browseDirectory(chdir.getAbsolutePath(), 1);
                    }
                    catch (Exception e) { /* No dir change */ }
                }
            });
            return true;
        }

        boolean cfg = true;

        if (menuId == R.id.SortD) {
            sortByDate = !sortByDate;
            factory.setSortByDate(sortByDate);
        }
        else if (menuId == R.id.Names) {
            showRealNames = !showRealNames;
            factory.setUseTitles(showRealNames);
        }
        else if (menuId == R.id.FirstBA) {
            showBoxArtFirst = !showBoxArtFirst;
        }
        else if (menuId == R.id.WhiteUI) {
            whiteUi = !whiteUi;
            setWhiteBackground(whiteUi);
        }
        else if (menuId == R.id.BoxArt) {
            fetchBoxArt = !fetchBoxArt;
            if (!fetchBoxArt) factory.cancelBoxArt();
        }
        else
            cfg = false;
        // Rebrowsing the current folder applies the new sort, names and check marks while keeping
        // the selected row.
        if (cfg) browseDirectory(currentPath, selectedRow);

        return false;
    }

    private void setWhiteBackground(boolean set) {
        // Stores the flag as well as applying it, so callers can toggle by passing !whiteUi.
        whiteUi = set;
        getView().setBackgroundResource(whiteUi ? R.drawable.stripes : R.drawable.carbonfibre);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appStartTime = lastMarkTime = SystemClock.elapsedRealtime();

        final Activity activity = getActivity();
        final PackageManager pm = activity.getPackageManager();
        emu = new EMULib(activity);
        factory = new FCFactory(activity);

        // Read other startup config, from the manifest and local settings.

        Bundle bundle = null;

        // Defaults stay in effect when reading the meta-data fails, for example when the bundle is
        // null and getBoolean throws.
        allowNoFile = false;
        showWoS = false;
        filePattern = ".*";

        try {
            ApplicationInfo app = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            pm.getPackageInfo(activity.getPackageName(), 0);
            bundle = app.metaData;
            allowNoFile = bundle.getBoolean("noFileOK");
            showWoS = bundle.getBoolean("hasWoS");
            filePattern = bundle.getString("filePattern"); filePattern = filePattern == null ? ".*" : filePattern;
        }
        catch (Exception e) {}

        Preferences.loadDefaults(activity);
        SharedPreferences prefs = emu.getPreferences();
        File sdCard = Environment.getExternalStorageDirectory();

        runCount = prefs.getInt("RunCount", 0);
        prefs.getLong("LastTime", System.currentTimeMillis());
        currentPath = sdCard != null ? sdCard.getAbsolutePath() : null;
        // The default folder is the external storage root, or the app data directory, with a
        // trailing slash; a saved "Path" overrides it.
        currentPath = ((currentPath != null) ? currentPath : emu.getDataDir()) + "/";
        currentPath = prefs.getString("Path", currentPath);

        selectedRow = prefs.getInt("LastRow", 1);
        showRealNames = prefs.getBoolean("ShowRealNames", true);
        showBoxArtFirst = prefs.getBoolean("ShowBAFirst", false);
        sortByDate = prefs.getBoolean("SortByDate", false);
        hideDotFiles = prefs.getBoolean("HideDotFiles", false);
        whiteUi = prefs.getBoolean("WhiteUI", true);
        fetchBoxArt = prefs.getBoolean("GetBoxArt", false);

        // Config the file chooser to accommodate the base UI

        factory.setFolderIcon(R.drawable.tv_folder);
        factory.setParentIcon(R.drawable.tv_parent);
        factory.setFolderLabel("Folders");
        factory.setUseTitles(showRealNames);
        factory.setSortByDate(sortByDate);
        factory.setHideHidden(hideDotFiles);

        // With the feature locked, a run count of 6 gives 0 and the store opens on the next
        // emulator return; a count of 7 or 0 gives 2.
        marketCounter = ((emu.isFeatureLocked() && runCount != 0) && (runCount % 3 == 0)) ? 0 : 2;

        emu.logEvent("AppStart");

        // Initial browse, run straight away or after the change log
        final Runnable startAfter = new Runnable() {
            @Override
            public void run() {
                // If the saved folder cannot be listed, the external storage root is shown with
                // the menu row selected.
                if (!browseDirectory(currentPath, selectedRow)) {
                    String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    browseDirectory(sdPath, 0);
                }
            }
        };

        boolean changeLogMode = false;

        String oldVersion = prefs.getString("Version", "");
        // With no built-in version the stored one is adopted. A version that differs from the
        // stored one is logged as an upgrade, and the notes are shown before browsing.
        if (emu.getVersion() == null)
            emu.setVersion(oldVersion);
        else if (!emu.getVersion().equals(oldVersion)) {
            emu.logEvent("Upgrade " + oldVersion + "=>" + emu.getVersion());
            changeLogMode = true;
        }

        emu.onAppStart();
        // The resource int is masked to an unsigned 32-bit value, so -1 becomes 0xFFFFFFFF, before
        // comparing with getDexCrc. A mismatch ends the activity before any UI is set up.
        long chk = 0xffffffffL & getResources().getInteger(R.integer.check_code);
        if (emu.getDexCrc() != chk) {
            activity.finish();
            return;
        }

        // Handle a file or folder passed in the intent before the UI starts
        Intent intent = activity.getIntent();
        // A VIEW intent's data is copied to a file. A folder becomes the start folder, while a
        // file is launched at once and this activity finishes without showing the browser.
        if (intent != null && intent.getData() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            String path = emu.copyUriToFile(intent.getData());

            if (path != null) {
                final File file = new File(path);
                if (file.isDirectory()) {
                    currentPath = file.getAbsolutePath();
                    selectedRow = 1;     // Hardcoded to first row
                }
                else if (file.isFile()) {
                    launchFile(file.getAbsolutePath());
                    activity.finish();
                    return;
                }

                // Else draw the UI normally
            }

            // No else, draw the UI normally
        }

        /*
         * Final startup
         */

        setTitle(emu.getAppName());
        setBadgeDrawable(emu.getLogo());
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        setBrandColor(getResources().getColor(R.color.toolbar_top));
        setWhiteBackground(whiteUi);

        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMenuAction(R.id.Scan, false);
            }
        });

        // Item selection, launch or navigate
        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder viewHolder, Object itemObject, RowPresenter.ViewHolder rowViewHolder, Row row) {
                FCItem item = (FCItem)itemObject;
                // getSelectedPosition() gives the selected row, remembered so that returning from
                // the emulator or a settings change can restore it.
                selectedRow = getSelectedPosition();

                if (item == null) return;
                // A non-zero item id marks a menu entry, as opposed to a file or folder.
                if (item.getItemId() != 0) {
                    onMenuAction(item.getItemId(), false);
                }
                else if (item.isFolder()) {
                    browseDirectory(item.getPath(), 1);
                }
                else if (launchFile(item.getPath())) {
                    item.resetFlags();
                    // runCount rises only on successful launches, is saved in onStop and decides
                    // marketCounter on the next start.
                    ++runCount;
                }
            }
        });

        // Always browse, unless we need to draw the change log first
        if (changeLogMode)
            emu.showUpgradeNotes(startAfter);
        else
            startAfter.run();

        // Request permissions
        EMULib.requestMissingPermissions(activity, 666);
    }

    @Override
    public void onActivityResult(int reqID, int result, Intent data) {
        SharedPreferences prefs = emu.getPreferences();

        switch(reqID) {
            // Request 0 is the return from the emulator; it closes the timing started in
            // launchFile.
            case 0:
                lastMarkTime = SystemClock.elapsedRealtime();
                emu.logEventWithValue("EmuStop", lastMarkTime - emuStartTime);
                // The stored value defaults to the current one, so a missing key never flips the
                // background.
                if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi)) setWhiteBackground(!whiteUi);
                // A changed hidden-file setting needs a full relist. Otherwise only the selected
                // row is notified so its items rebind, for example with new box art.
                if (hideDotFiles != prefs.getBoolean("HideDotFiles", false)) {
                    hideDotFiles = prefs.getBoolean("HideDotFiles", false);
                    factory.setHideHidden(hideDotFiles);
                    browseDirectory(currentPath, selectedRow);
                }
                else {
                    // Emu returned, refresh the selected row
                    if (rowAdapter != null)
                        rowAdapter.notifyArrayItemRangeChanged(selectedRow, 1);
                    else
                        browseDirectory(currentPath, selectedRow);
                }
                if (marketCounter <= 0) {
                    // The 300 ms delay runs the store visit on this thread, and it is skipped if
                    // the activity is already finishing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!getActivity().isFinishing())
                                emu.visitStore(emu.getTargetPackage(), getString(R.string.UnlockMe_Msg).replace("XXX", emu.getAppName()));
                        }
                    }, 300);
                    emu.logEvent("MarketEnforced");
                    // Resets to 2 after showing the store.
                    marketCounter = 2;
                }
                break;

            case 2:
                // Same preference checks as case 0, applied after the settings screen closes.
                if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi)) {
                    setWhiteBackground(!whiteUi);
                }
                if (hideDotFiles != prefs.getBoolean("HideDotFiles", false)) {
                    hideDotFiles = prefs.getBoolean("HideDotFiles", false);
                    factory.setHideHidden(hideDotFiles);
                    browseDirectory(currentPath, selectedRow);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {

        factory.stopLoader();
        emu.logEventWithValue("AppStop", SystemClock.elapsedRealtime() - appStartTime);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 666: {
                // The first denied permission shows one toast and stops the loop.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getActivity(), getString(R.string.NoPerms_Msg)
                                .replace("XXX", emu.getAppName()), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onStop() {
        // Store settings on exit
        SharedPreferences.Editor editor = emu.getPreferences().edit();

        editor.putString("Version", emu.getVersion());
        editor.putString("Path", currentPath);
        editor.putBoolean("ShowRealNames", showRealNames);
        editor.putBoolean("ShowBAFirst", showBoxArtFirst);
        editor.putBoolean("SortByDate", sortByDate);
        editor.putBoolean("WhiteUI", whiteUi);
        editor.putBoolean("GetBoxArt", fetchBoxArt);
        editor.putLong("LastTime", System.currentTimeMillis());
        // The row is read from the browser itself, not selectedRow, so the last focused row is
        // restored on the next start.
        editor.putInt("LastRow", getSelectedPosition());
        editor.putInt("RunCount", runCount);
        // commit writes synchronously before the fragment stops.
        editor.commit();

        super.onStop();
    }

    // This is the actual UI presenter, used by leanback browser
    private class ItemPresenter extends Presenter {
        @Override
        public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {

            @SuppressWarnings("ConstantConditions")
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tv_entry_white, null);
            // Every card gets a fixed 480x380 size whatever the item.
            root.setLayoutParams(new ViewGroup.LayoutParams(480, 380));
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            return new Presenter.ViewHolder(root);
        }

        @Override
        public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
            // No holder state (like cached bitmap) to cleanup in our case
        }

        @Override
        public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object object) {
            final FCItem item = (FCItem) object;
            View root = viewHolder.view;

            if (item == null) return;
            // Item contents come from the item's own bindView; showBoxArtFirst is passed through
            // on each bind.
            item.bindView(root, 0, false, true, showBoxArtFirst);

            // When the thumbnail finishes, refreshItem makes the adapter bind this item again so
            // the new art shows.
            if (fetchBoxArt) item.loadThumbnailAsync(false, new Runnable() {
                @Override
                public void run() {
                    refreshItem(item);
                }
            });
        }
    }
}
