package com.dalbenor.emulib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 Activity for selecting cheats for a given game.

 The class reads cheats from the ROOT.chts file (found in assets or in
 the cheat directory), parses it and asks the user to select (check)
 cheats to be applied. Checked cheats are written into a file next to
 the input file.

 Derived classes should override the following methods to parameterize
 it:

 - getCheatSubdir() .. Returns a subdirectory prefixed to cheat file
     names, or null.

 - getCheatExtension() .. Returns the extension of the output file.

 - isValidCode(code) .. Checks if a given string encodes a cheat code.

 - parseCode(code) .. For each parsed code line, parseCode() should
     construct a derivant of the Cheat object.

********************************************************************************/

public class Cheatopedia extends ListActivity
{
    private final static Pattern headerPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$",Pattern.CASE_INSENSITIVE);
    private final static Pattern assignPattern = Pattern.compile("^\\s*([A-Z]+)\\s*=\\s*(.*?)\\s*$",Pattern.CASE_INSENSITIVE);
    private final static Pattern pairPattern   = Pattern.compile("^\\s*(.*?)\\s*:\\s*(.*?)\\s*$",Pattern.CASE_INSENSITIVE);

    // Current cheat database, stack of expanded menu items, and current cheat file name
    private String currentFile;
    private HashMap<String,CheatSet> cheatSets;
    private ArrayList<CheatSet> stack;

    // Cheat directory to try finding cheat files in, and current game name
    private String cheatDir;
    private String gameName;

    // Input and output file names
    private String inputPath;
    private String outputPath;

    // Menu list adapter
    private CheatAdapter adapter;

    // Emulation library helper
    private EMULib emuLib;

    // Other parameters of the UI
    private boolean sortCheats; // Are cheats supposed to be sorted in lists?
    private boolean whiteUi;    // Use white user interface?

    /****************************************************/
    /** Cheat set holder class.                        **/
    /****************************************************/
    private class CheatSet extends ArrayList<Cheat>
    {
      /* Return all checked cheats recursively */
      ArrayList<Cheat> collectCheats(ArrayList<Cheat> res)
      {
        // A leaf set contributes its own cheats only when checked; a menu set contributes its own
        // cheats plus its children's, but only if some child yielded at least one cheat.
        if(menu.size()==0)
        {
          if(checked)
          {
            if(res!=null) res.addAll(this); else res = new ArrayList<Cheat>(this);
          }
          return res;
        }

        ArrayList<Cheat> childCheats = null;

        for(String m : menu)
        {
          // Children are looked up under this set's name so "name / parent" entries from Code=
          // lines are found first.
          CheatSet cs = findSetByName(m,name);
          if(cs != null) childCheats = cs.collectCheats(childCheats);
        }

        if((childCheats != null) && (childCheats.size() > 0))
        {
          if(res!=null) res.addAll(this); else res = new ArrayList<Cheat>(this);
          res.addAll(childCheats);
        }

        return res;
      }

      /* Sort menu alphabetically */
      public void sortMenu()
      {
        Collections.sort(menu,new Comparator<String>()
          {
            public int compare(String a,String b) { return a.compareTo(b); }
          });
      }

      /* Construct a new cheat set */
      public CheatSet(String name,String file)
      {
        this.name    = name;
        this.note    = "";
        this.file    = file;
        this.id      = null;
        this.checked = false;
        this.menu    = new ArrayList<String>();
      }

      public String name, note, file, id;
      public boolean checked;
      public ArrayList<String> menu;
    }

    /** Cheat list adapter that allows items to have check boxes **/
    public class CheatAdapter extends ArrayAdapter<String> implements SectionIndexer
    {
      private Context context;
      private int layoutId;
      private HashMap<String,Integer> indexMap;
      private CheatSet cheatSet;
      private String[] sectionKeys;

      public CheatAdapter(Context ctx,int layout,CheatSet cs)
      {
        super(ctx,layout,cs.menu);
        context   = ctx;
        layoutId  = layout;
        cheatSet  = cs;

        // Build index map
        indexMap = new HashMap<String,Integer>();

        int i = 0;
        for(String m:cs.menu)
        {
          // The first character of each menu entry is its section key; an empty entry would throw
          // here. Only the first index of each key is kept.
          String key = m.substring(0,1);
          if(!indexMap.containsKey(key)) indexMap.put(key,i);
          ++i;
        }

        // Make index keys
        sectionKeys = indexMap.keySet().toArray(new String[0]);

        // Sort keys by their first position in the menu
        Arrays.sort(sectionKeys,new Comparator<String>()
          {
            public int compare(String k1, String k2)
            {
              int diff = indexMap.get(k1)-indexMap.get(k2);
              return diff<0? -1 : diff>0? 1 : 0;
            }
          });
      }

      @Override
      public String getItem(int position) { return cheatSet.menu.get(position); }

      @Override
      public int getPositionForSection(int section)
      {
        Integer i = (section>=0) && (section<sectionKeys.length)? indexMap.get(sectionKeys[section]) : null;
        return i!=null? i : 0;
      }

      @Override
      public int getSectionForPosition(int position)
      {
        int idx = 0;

        if((position>=0) && (position<cheatSet.menu.size()))
        {
          // sectionKeys are in menu order, which is natural order only when the menu is sorted, so
          // the key is searched in turn; the result is clamped to a valid section index.
          idx = Arrays.asList(sectionKeys).indexOf(cheatSet.menu.get(position).substring(0,1));
          idx = (idx<0)? -(idx+1) : idx;
          idx = (idx<0)? 0 : (idx>=sectionKeys.length)? sectionKeys.length-1 : idx;
        }

        return idx;
      }

      @Override
      public Object[] getSections() { return sectionKeys; }

      @Override
      public View getView(int position,View convertView,ViewGroup parent)
      {
        View row = (convertView==null)? LayoutInflater.from(context).inflate(layoutId,null) : convertView;

        // Odd rows get a translucent dark stripe; even rows are transparent, which also resets
        // recycled views.
        row.setBackgroundColor((position&1)!=0? 0x40000000 : Color.TRANSPARENT);

        // Set item title
        String name = cheatSet.menu.get(position);
        ((TextView)row.findViewById(R.id.TextView01)).setText(name);

        // Determine CheatSet in question
        final CheatSet cs = findSetByName(name,stack.size()>0? stack.get(stack.size()-1).name:null);

        // Set item note
        ((TextView)row.findViewById(R.id.TextView02)).setText(cs!=null? cs.note : cheatSet.note);

        // Sets from another file or with submenus are drawn as folders without a check box; only
        // leaf sets of the current file can be checked.
        if((cs!=null) && (!cs.file.equals(currentFile) || (cs.menu.size()>0)))
        {
          row.findViewById(R.id.CheckBox01).setVisibility(View.GONE);
          ImageView img = (ImageView)row.findViewById(R.id.ImageView01);
          img.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_archive));
          img.setVisibility(View.VISIBLE);
        }
        else
        {
          CheckBox check = (CheckBox)row.findViewById(R.id.CheckBox01);
          row.findViewById(R.id.ImageView01).setVisibility(View.GONE);
          check.setVisibility(View.VISIBLE);

          final CheatSet found = findSetByName(name,stack.size()>0? stack.get(stack.size()-1).name:null);
          if(found == null)
          {
            // The listener is cleared before setChecked so a recycled row does not write its state
            // into the set it showed before.
            check.setOnCheckedChangeListener(null);
            check.setChecked(false);
          }
          else
          {
            check.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
              { public void onCheckedChanged(CompoundButton b,boolean checked) { found.checked = checked; } });
            check.setChecked(found.checked);
          }
        }

        return row;
      }
    };

    /*** PUBLIC INTERFACE *******************************/
    /** Members do not have to be overridden by the   **/
    /** derived classes.                              **/
    /*****************************************************/

    /** Check for cheat files being present. **/
    public static boolean HasCheatAssets(Context ctx)
    {
      return hasCheatFiles(ctx,null);
    }

    /** Check if ROOT.chts exists in assets or in the cheat directory **/
    public static boolean hasCheatFiles(Context ctx,String subdir)
    {
      try
      {
        // The asset is opened only to test for it and is closed at once.
        ctx.getAssets().open(subdir!=null? subdir+"/ROOT.chts" : "ROOT.chts").close();
        return true;
      }
      catch(Exception e) { return findCheatDir(ctx,subdir)!=null? true : false; }
    }

    /** Find directory with cheats, possibly unpacking the cheats archive **/
    private static String findCheatDir(Context ctx,String subdir)
    {
      String suffix = subdir!=null? subdir+"/ROOT.chts" : "ROOT.chts";
      String path   = new EMULib(ctx).getDataDir();
      String dir    = null;

      // Try finding ROOT.chts immediately
      try { dir = new File(path+"/"+suffix).isFile()? path : null; } catch(Exception e) {}

      // Try finding ROOT.chts in all top-level directories
      if(dir==null)
        try
        {
          // listFiles may return null; the catch then leaves dir null.
          for(File file : new File(path).listFiles())
            if(file.isDirectory()&&new File(file.getAbsolutePath()+"/"+suffix).isFile())
            { dir = file.getAbsolutePath(); break; }
        }
        catch(Exception e) {}

      // Cheats archive in the Downloads directory
      String cheatsZip = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+
                         new EMULib(ctx).getAppName()+"-Cheats.zip";

      if(dir==null)
        dir = path+"/Cheats";
      else
      {
        File rootChts = new File(dir+"/"+suffix);
        File cheatZip = new File(cheatsZip);

        // Only unpack the archive if it is present and newer than ROOT.chts
        if(!cheatZip.isFile()||!rootChts.isFile()||(cheatZip.lastModified()<=rootChts.lastModified()))
          return dir;
      }

      // Unpack the archive into cheat directory
      if(EMULib.unzip(dir,cheatsZip))
        try { if(new File(dir+"/"+suffix).isFile()) return dir; } catch(Exception e) {}

      // Null when unpacking fails or the archive lacks ROOT.chts.
      return null;
    }

    /** Extension of the output cheat file. **/
    protected String getCheatExtension() { return ".cht"; }

    /** Start asynchronous loading of cheats from a given file, then   **/
    /** show the given cheat set.                                      **/
    public void loadCheatsInBackground(final String setName,final String path)
    {
      // Prepare progress dialog
      final ProgressDialog dlg = new ProgressDialog(this);
      dlg.setCancelable(false);
      dlg.setMessage("Loading "+setName+" cheats...");
      dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      dlg.show();

      // Prepare handler
      final Handler h = new Handler()
        {
          @Override
          public void handleMessage(Message m)
          {
            // Stop if UI is already down
            if(isFinishing()) return;
            // Do action
            switch(m.what)
            {
              case 1:
                // Close progress indicator
                dlg.dismiss();
                // Done loading cheats
                if(m.obj != null)
                {
                  // The previous map is dropped; if the requested set is missing from the new
                  // file, navigation falls back to a fresh load of ROOT.chts with an empty stack.
                  cheatSets = (HashMap<String,CheatSet>)m.obj;

                  // Stop here if found
                  CheatSet cs = findSet(setName);
                  if(cs == null)
                  { stack.clear(); loadCheatsInBackground("ROOT","ROOT.chts"); }
                  else
                  { currentFile = path; showCheatSet(cs.name); }
                }
                break;
              case 2:
                // Close progress indicator
                dlg.dismiss();
                break;
            }
          }
        };

      // Run the thread
      new Thread(
        new Runnable()
        {
          public void run()
          {
            // Runs on a worker thread; only the handler touches cheatSets and the UI, so the
            // parsed map is handed over as the message object and swapped in on the UI thread.
            h.sendMessage(h.obtainMessage(1,loadCheatsFor(path)));
          }
        }
      ).start();
    }

    /** Load cheats. Use loadCheatsInBackground() from public interface. **/
    public HashMap<String,CheatSet> loadCheatsFor(String path)
    {
      // By default just loads cheats from a file
      return loadCheats(path,path);
    }

    /*** YOU WILL TYPICALLY HAVE TO OVERRIDE THE FOLLOWING ***/

    /** Return a string prefixed to every cheat file. Uses assets by   **/
    /** default. Override for different locations, or null for root.   **/
    protected String getCheatSubdir() { return null; }

    /** Return true if string encodes a valid cheat, false otherwise.  **/
    /** Default always return false meaning cheat string is invalid.    **/
    protected boolean isValidCode(String code) { return false; }

    /** Parse cheat code, returning (derivant of) a Cheat object.      **/
    /** Default always returns null meaning code was not recognized.   **/
    protected Cheat parseCode(String code) { return null; }

    /*** END OF OVERRIDES THAT YOU NEED TO IMPLEMENT **************/

    /*** PRIVATE & PROTECTED INTERFACE ****************************/
    /**************************************************************/

    /** Find CheatSet by name, preferring an entry under the given **/
    /** parent set.                                                **/
    CheatSet findSetByName(String name,String parent)
    {
      // Sets created from Code= lines are stored as "name / parent", so the same cheat title under
      // two parents does not collide; the plain name is the fallback.
      CheatSet cs = parent==null? null : cheatSets.get(name+" / "+parent);
      return cs==null? cheatSets.get(name) : cs;
    }

    /** Find CheatSet by name or ID **/
    CheatSet findSet(String id)
    {
      // Names are tried before IDs; an ID lookup scans every set.
      CheatSet set = findSetByName(id,null);

      if(set==null)
        for(CheatSet cs : cheatSets.values())
          if((cs.id != null) && cs.id.equals(id))
          { set=cs; break; }

      return set;
    }

    /** Parse out contents of a cheat file from the input stream, then **/
    /** close the stream.                                              **/
    /** Returns a HashMap with key names being cheat set names, while  **/
    /** items being corresponding CheatSets.                           **/
    public HashMap<String,CheatSet> parseCheatFile(InputStream is,String path,final String currentFile)
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      HashMap<String,CheatSet> cheats = new HashMap<String,CheatSet>();
      CheatSet cs = null;
      String line;

      try
      {
        while((line=reader.readLine()) != null)
        {
          Matcher hm = headerPattern.matcher(line);
          // A header starts a new set and replaces any earlier set of the same name; lines before
          // the first header are ignored because cs is still null.
          if(hm.matches()) { cheats.put(hm.group(1),cs=new CheatSet(hm.group(1),currentFile)); continue; }

          Matcher m = assignPattern.matcher(line);
          if((cs!=null)&&m.matches())
          {
            if     (m.group(1).equals("Menu"))    cs.menu.add(m.group(2));
            else if(m.group(1).equals("Note"))    cs.note = m.group(2);
            else if(m.group(1).equals("ID"))      cs.id = m.group(2);
            else if(m.group(1).equals("File"))    cs.file = m.group(2).replaceAll("^/sdcard/",Environment.getExternalStorageDirectory().getAbsolutePath()+"/");
            else if(m.group(1).equals("Include")) { HashMap<String,CheatSet> inc = loadCheats(m.group(2),currentFile); if(inc!=null) cheats.putAll(inc); }
            else if(m.group(1).equals("Code"))
            {
              Matcher pm = pairPattern.matcher(m.group(2));
              if(pm.matches() && isValidCode(pm.group(1)))
              {
                // Single code becomes its own cheat set under the current one
                CheatSet code = new CheatSet(pm.group(2),currentFile);
                code.add(parseCode(pm.group(1)));
                // Key must match the "name / parent" form that findSetByName builds, or the single
                // code cannot be found from its parent menu.
                cheats.put(pm.group(2)+" / "+cs.name,code);
                cs.menu.add(pm.group(2));
              }
            }
          }
          else
          {
            // Check if line parses out as a cheat
            if((cs!=null)&&isValidCode(line)) cs.add(parseCode(line));
          }
        }
      }
      catch(Exception e) { }

      try { reader.close(); } catch(Exception e) { }
      return cheats;
    }

    /** Save current navigation state to user preferences. **/
    private void saveNavigation()
    {
      SharedPreferences prefs = emuLib.getPreferences();
      SharedPreferences.Editor e = prefs.edit();

      e.putInt("CheatPathLength",stack.size());

      if(gameName!=null) e.putString("CheatLastID",gameName); else e.remove("CheatLastID");

      for(int i=0;i<stack.size();++i)
      {
        CheatSet cs = stack.get(i);
        e.putString("CheatSet"+i,cs.name);

        if(cs.file!=null) e.putString("CheatOrigin"+i,cs.file);
        else e.remove("CheatOrigin"+i);
      }

      e.commit();
    }

    /** Restore navigation state from user preferences. If most    **/
    /** recently used game is different from current one, start   **/
    /** from the root.                                             **/
    private void restoreNavigation()
    {
      SharedPreferences prefs = emuLib.getPreferences();
      int n = prefs.getInt("CheatPathLength",0);
      String origin = "ROOT.chts";
      stack.clear();

      // If a different game, load its cheats from the root
      String lastGame = prefs.getString("CheatLastID",null);
      // A stored path belongs to the last game only; for a different game the stack is seeded with
      // ROOT so Back still returns to the root menu.
      if((gameName!=null) && ((lastGame==null) || !lastGame.equals(gameName)))
      {
        stack.add(new CheatSet("ROOT","ROOT.chts"));
        loadCheatsInBackground(gameName,"ROOT.chts");
        return;
      }

      // Restore parent chain
      for(int i=0;i<n;++i)
      {
        String name = prefs.getString("CheatSet"+i,null);
        // A missing origin inherits the previous level's file, starting from ROOT.chts.
        String file = prefs.getString("CheatOrigin"+i,origin);
        if(name != null)
        {
          stack.add(new CheatSet(name,origin=file));
        }
      }

      // If no menus, then load root
      if(stack.size()==0) loadCheatsInBackground("ROOT","ROOT.chts");
      else
      {
        // The top entry is popped because showCheatSet pushes it again once its file is loaded,
        // keeping the stack free of duplicates.
        CheatSet top = stack.get(stack.size()-1);
        stack.remove(stack.size()-1);
        loadCheatsInBackground(top.name,top.file);
      }
    }

    /** Save given cheats into a text file. Returns true if saved. **/
    public boolean writeCheats(String fileName,ArrayList<Cheat> cheats)
    {
      // An empty list writes nothing and leaves any existing file untouched.
      if(cheats.size()<1) return false;

      try
      {
        FileWriter file;

        // Try saving using fileName as path
        try { file = new FileWriter(fileName); }
        // Try saving using fileName as a filename
        catch(FileNotFoundException e) { file = new FileWriter(emuLib.getStoragePath(fileName)); }

        BufferedWriter writer = new BufferedWriter(file);
        // Write out all the enabled cheats
        for(Cheat cheat : cheats) if(cheat.isEnabled()) { writer.write(cheat.toString()); writer.newLine(); }
        writer.close();
        return true;
      }
      catch(Exception e) { return false; }
    }

    /* Open cheat file by path, possibly prefixing with current cheat directory */
    public InputStream openCheatStream(String filePath)
    {
      // Prefix included files with the common directory
      String subdir = getCheatSubdir(), actual = !filePath.startsWith("/") && (subdir!=null)? subdir+"/"+filePath : filePath;

      try
      {
        // First check if available in assets
        return getAssets().open(actual,AssetManager.ACCESS_STREAMING);
      }
      catch(Exception e)
      {
        // Maybe somewhere in global filesystem?
        if(actual.startsWith("/"))
        {
          try
          { return new BufferedInputStream(new FileInputStream(actual)); }
          catch(Exception e2) { }
        }
        // Try loading actual from EMU Cheat directory
        else if(cheatDir!=null)
        {
          try
          { return new BufferedInputStream(new FileInputStream(cheatDir+"/"+actual)); }
          catch(Exception e2) { }
        }
      }

      // Null means the file was found nowhere; loadCheats passes this on as a null map.
      return null;
    }

    /* Load cheats from another .cht file (for Include= line) */
    public HashMap<String,CheatSet> loadCheats(String filePath,String currentFile)
    {
      // Open the file
      InputStream is = openCheatStream(filePath);

      // Got data? Then parse it!
      if(is!=null) return parseCheatFile(is,filePath,currentFile);
      else return null;
    }

    /** Show a given cheat set, loading its file if needed. **/
    public void showCheatSet(String name)
    {
      CheatSet cs = findSet(name);
      if(cs==null) return;

      // Sets from a different file are loaded in the background and shown when loading finishes.
      if(!cs.file.equals(currentFile)) { loadCheatsInBackground(cs.name,cs.file); return; }

      // Set the new menu
      setTitle(cs.name.equals("ROOT")? "Cheatopedia" : cs.name);
      if(sortCheats) cs.sortMenu();
      adapter = new CheatAdapter(this,whiteUi?R.layout.cheatopedia_white:R.layout.cheatopedia,cs);
      // Fast scroll is turned off before swapping adapters so its section cache is rebuilt for the
      // new one.
      getListView().setFastScrollEnabled(false);
      setListAdapter(adapter);
      getListView().setFastScrollEnabled(sortCheats||name.equals("ROOT"));

      stack.add(cs);
    }

    /* Apply struff and quit */
    void applyAndExit()
    {
      saveNavigation();

      // Collect checked cheats from the first level that has any
      int i = 0;
      ArrayList<Cheat> final_cheats = null;
      // Walks from the root of the navigation stack and stops at the first level whose subtree has
      // any checked cheat; deeper levels are then not consulted.
      while((i<stack.size()) && ((final_cheats==null) || (final_cheats.size()==0)))
        final_cheats = stack.get(i++).collectCheats(null);

      // Save checked cheats
      if((outputPath!=null)&&(final_cheats!=null)&&(final_cheats.size()>0))
      {
        Toast.makeText(this,"Saving cheats...",Toast.LENGTH_SHORT).show();
        if(writeCheats(outputPath,final_cheats)) setResult(RESULT_OK);
      }

      finish();
    }

    /* Abort struff and quit */
    void cancelAndExit()
    {
      saveNavigation();
      finish();
    }

    /**** STANDARD ACTIVITY OVERRIDES ****/

    // Handler for the configuration change event
    @Override
    public void onConfigurationChanged(Configuration config)
    {
      super.onConfigurationChanged(config);
      // Re-setting the list view keeps the current list and adapter across rotation.
      setContentView(getListView());
    }

    // Handler for the back key and gamepad buttons
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
      switch(keyCode)
      {
        case KeyEvent.KEYCODE_BACK:
          if(stack.size() > 1)
          {
            // Both the current set and its parent are popped because showing the parent pushes it
            // back.
            CheatSet parent = stack.get(stack.size()-2);
            stack.remove(stack.size()-1);
            stack.remove(stack.size()-1);

            // If newly shown parent is not from the current file, have to load it
            if(!parent.file.equals(currentFile)) loadCheatsInBackground(parent.name,parent.file);
            else showCheatSet(parent.name);
          }
          else { saveNavigation(); finish(); }
          return true;
        case KeyEvent.KEYCODE_BUTTON_X: applyAndExit(); return true;
        case KeyEvent.KEYCODE_BUTTON_Y: cancelAndExit(); return true;
        default: return super.onKeyDown(keyCode,event);
      }
    }

    // Selecting a cheat in list
    @Override
    protected void onListItemClick(ListView l,View v,int position,long id)
    {
      super.onListItemClick(l,v,position,id);

      // Get menu item selected
      String name = adapter.getItem(position);

      // Find selected cheat set
      CheatSet cs = findSetByName(name,stack.size()>0? stack.get(stack.size()-1).name:null);

      // No set -- do nothing
      if(cs == null) return;

      // If set is from a different file, load it; if it has a menu, show it; else toggle it
      if(!cs.file.equals(currentFile)) loadCheatsInBackground(cs.name,cs.file);
      else if(!cs.menu.isEmpty()) showCheatSet(cs.name);
      else
      { cs.checked = !cs.checked; ((CheckBox)v.findViewById(R.id.CheckBox01)).setChecked(cs.checked); }
    }

    // Context menu map
    @Override
    public void onCreateContextMenu(ContextMenu m,View v,ContextMenu.ContextMenuInfo info)
    {
      // The context menu id is used as a list position.
      int position      = (int)((AdapterView.AdapterContextMenuInfo)info).id;
      String name       = adapter.getItem(position);
      String parentName = stack.size() > 0? stack.get(stack.size()-1).name : null;

      // Find cheat set selected
      CheatSet cs = findSetByName(name,parentName);
      // The context menu is offered only for checkable leaf sets of the current file.
      if((cs==null) || !cs.file.equals(currentFile) || !cs.menu.isEmpty()) return;

      (getMenuInflater()).inflate(R.menu.cheat_context_menu,m);
      m.setHeaderTitle(emuLib.getAppName());
    }

    // Handler for the menu creation event
    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
      (getMenuInflater()).inflate(R.menu.cheatopedia_menu,m);
      m.findItem(R.id.Sort).setChecked(sortCheats);
      return true;
    }

    // Context menu item-selection handler
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
      int itemId        = item.getItemId();
      int position      = (int)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).id;
      String name       = adapter.getItem(position);
      String parentName = stack.size() > 0? stack.get(stack.size()-1).name : null;

      // Find cheat set selected
      CheatSet cs = findSetByName(name,parentName);
      if(cs == null) return false;

      if(itemId == R.id.Report)
      {
        // Log the fact item has been selected
        emuLib.logItemEvent("BadCheat",(gameName!=null? gameName:"???")+":"+
                                       (cs.file!=null?   cs.file:"???")+": "+
                                       (cs.name!=null?   cs.name:"???"));

        Toast.makeText(this,getString(R.string.ReportSubmitted_Msg),Toast.LENGTH_LONG).show();
        return true;
      }

      return false;
    }

    // Handle menu item choices
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      int itemId = item.getItemId();

      // The action bar Up button behaves like Back, going one menu level up.
      if((Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) && (itemId==android.R.id.home))
      {
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        return true;
      }
      if(itemId==R.id.Apply)  { applyAndExit();  return true; }
      if(itemId==R.id.Cancel) { cancelAndExit(); return true; }
      if(itemId==R.id.Sort)
      {
        sortCheats = !item.isChecked();
        item.setChecked(sortCheats);

        // If in a menu, resort that menu
        if(stack.size() > 0)
        {
          CheatSet top = stack.get(stack.size()-1);
          stack.remove(stack.size()-1);
          showCheatSet(top.name);
        }

        // Commit to user preferences
        SharedPreferences prefs = emuLib.getPreferences();
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("SortCheats",sortCheats);
        e.commit();

        return true;
      }

      return super.onOptionsItemSelected(item);
    }

    // Activity initialization
    @Override
    protected void onCreate(Bundle state)
    {
      super.onCreate(state);

      // Initialize essential members
      emuLib = new EMULib(this);
      stack = new ArrayList<CheatSet>();

      // Initialize other members
      gameName = currentFile = "";
      // gameName ends up null here; a game name is only set for VIEW intents.
      inputPath = outputPath = gameName = null;
      cheatDir = findCheatDir(this,getCheatSubdir());

      // By default, return CANCELED
      setResult(RESULT_CANCELED);

      // Set action bar to use Up navigation for API 11+
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
        getActionBar().setDisplayHomeAsUpEnabled(true);

      // Set preference defaults
      SharedPreferences prefs = emuLib.getPreferences();
      sortCheats = prefs.getBoolean("SortCheats",false);
      whiteUi    = prefs.getBoolean("WhiteUI",true);
      if(emuLib.isTelevision()) EMULib.setWindowPadding(this,prefs.getBoolean("AddOverscan",true));

      // Cheats disclaimer
      int runCount = prefs.getInt("CheatsRunCount",0);
      // The disclaimer is shown on the first four launches only.
      if(runCount<4)
      {
        EMULib.showMessageDialog(this,"Disclaimer",
          getString(R.string.CheatsDisclaimer_Msg).replace("XXX","http://emulators.example/EmuAndroid"),
          getString(R.string.Understand_Msg));

        SharedPreferences.Editor e = prefs.edit();
        e.putInt("CheatsRunCount",runCount+1);
        e.commit();
      }

      // If action is VIEW, then input cheat file is passed
      if(getIntent().getAction().equals(Intent.ACTION_VIEW))
      {
        // A URI without a path yields an empty input path instead of null.
        inputPath   = (inputPath=getIntent().getData().getPath())!=null? inputPath : "";
        // If file has extension, substitute it with the cheat extension, otherwise append it
        outputPath  = inputPath.matches("^.*\\.[^/\\.]*$")? inputPath.replaceAll("\\.[^/\\.]*$",getCheatExtension()) : inputPath+getCheatExtension();
        // Get game name
        gameName    = FileInfo.getId(inputPath);
      }

      Log.i("emulib","File '"+inputPath+"' identified as '"+(gameName!=null?gameName:"<NULL>")+"'");
      
      ListView lv = getListView();
      lv.setBackgroundResource(whiteUi? R.drawable.stripes : R.drawable.carbonfibre);

      registerForContextMenu(lv);
      restoreNavigation();

      // Check for touchscreen
      if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        Toast.makeText(this,getString(R.string.ApplyHint_Msg),Toast.LENGTH_SHORT).show();
    }
}
