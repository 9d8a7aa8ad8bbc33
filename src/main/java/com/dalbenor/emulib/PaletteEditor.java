package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Edits the palette of one game. Started with the game's file Uri, it lists the entries that the
 * system's subclass names, lets each color be changed and keeps them in the game's .pal file, three
 * bytes (R,G,B) per entry. After a change it returns RESULT_OK with the file's Uri and leaving saves
 * the file; without one it returns RESULT_CANCELED.
 */
public abstract class PaletteEditor extends Activity
{
  private ArrayList<PalEntry> entries;  // Entries shown, in palette order
  private ArrayAdapter<PalEntry> adapter;
  private File palFile;                 // The game's .pal file
  private boolean changed = false;      // TRUE: entries not saved to palFile yet

  /** Returns the entry for palette index with the given 0xRRGGBB color */
  protected abstract PalEntry makeEntry(int index, int color);

  /** Returns a new list of the default entries */
  protected abstract ArrayList<PalEntry> getDefaults();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.palette_editor);

    // "/a/game.nes" keeps its palette in "/a/game.pal"; a name without extension gets ".pal" added
    String path = getIntent().getData().getPath();
    // The extension must follow the last slash. "/a.b/game" gets "/a.b/game.pal", and "game." gets
    // "game.pal".
    palFile = new File(path.matches("^.*\\.[^/\\.]*$")? path.replaceAll("\\.[^/\\.]*$",".pal") : path+".pal");
    entries = loadPalette(palFile);

    adapter = new ArrayAdapter<PalEntry>(this, 0, entries)
    {
      @Override
      public View getView(int position, View view, ViewGroup parent)
      {
        if(view == null) view = getLayoutInflater().inflate(R.layout.palette_entry, parent, false);
        PalEntry e = getItem(position);
        TextView swatch = (TextView)view.findViewById(R.id.PaletteColor);
        ((TextView)view.findViewById(R.id.PaletteName)).setText(e.name);
        swatch.setText(String.format("#%06X", e.color));
        // Stored colors carry no alpha; it is added here so the swatch is opaque.
        swatch.setBackgroundColor(0xFF000000|e.color);
        // Dark text on light colors, light text on dark ones
        swatch.setTextColor(Color.red(e.color)*3+Color.green(e.color)*6+Color.blue(e.color) > 1280? Color.BLACK : Color.WHITE);
        return(view);
      }
    };

    ListView list = (ListView)findViewById(R.id.PaletteList);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) { editColor(entries.get(position)); }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.palette_editor, menu);
    return(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if(item.getItemId() != R.id.PaletteDefaults) return(super.onOptionsItemSelected(item));
    // Refills the same list instead of replacing it, because the adapter shows this list.
    entries.clear();
    entries.addAll(getDefaults());
    setChanged();
    return(true);
  }

  /** Leaving saves a changed palette */
  @Override
  protected void onPause()
  {
    super.onPause();
    // Nothing is written until a change, so an untouched game keeps its old .pal file or none.
    if(!changed) return;

    byte[] data = new byte[entries.size()*3];
    for(int j=0 ; j<entries.size() ; ++j)
    {
      int color = entries.get(j).color;
      // Three bytes per entry: red, green, blue. Each cast keeps the low 8 bits of its shift.
      data[j*3]   = (byte)(color>>16);
      data[j*3+1] = (byte)(color>>8);
      data[j*3+2] = (byte)color;
    }
    // changed is cleared only after a full write, so a failed write is tried again at the next
    // pause.
    try(FileOutputStream out = new FileOutputStream(palFile)) { out.write(data); changed = false; }
    catch(IOException ex) { Log.e("emulib", "Could not write "+palFile+": "+ex); }
  }

  /** Marks the palette changed; the caller then gets RESULT_OK with the .pal file's Uri */
  private void setChanged()
  {
    changed = true;
    // Until the first change the result stays RESULT_CANCELED.
    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(palFile)));
    adapter.notifyDataSetChanged();
  }

  /** Reads the entries from file; those that the file lacks, or all when there is none, are defaults */
  private ArrayList<PalEntry> loadPalette(File file)
  {
    ArrayList<PalEntry> result = getDefaults();
    // A missing file has length 0. Opening it then throws, and the defaults are returned.
    byte[] data = new byte[(int)file.length()];

    try(FileInputStream in = new FileInputStream(file)) { new DataInputStream(in).readFully(data); }
    catch(IOException ex) { return(result); }

    // A trailing incomplete triple is ignored
    for(int j=0 ; j+2<data.length ; j+=3)
    {
      // Bytes are signed, so &0xFF stops 0x80..0xFF from spreading sign bits. Example: bytes FF 80
      // 00 give 0xFF8000.
      PalEntry e = makeEntry(j/3, ((data[j]&0xFF)<<16) | ((data[j+1]&0xFF)<<8) | (data[j+2]&0xFF));
      // Indexes rise one by one, so entries past the defaults are appended in order and a longer
      // file gives a longer list.
      if(j/3 < result.size()) result.set(j/3, e); else result.add(e);
    }
    return(result);
  }

  /** Asks for a new color of the entry, as RRGGBB hex digits */
  private void editColor(final PalEntry e)
  {
    final EditText text = new EditText(this);
    text.setSingleLine();
    text.setText(String.format("%06X", e.color));

    new AlertDialog.Builder(this)
      .setTitle(e.name)
      .setView(text)
      .setNegativeButton(R.string.Cancel, null)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          int color;
          // A leading '#' is allowed, and the mask keeps the low 24 bits, so "1FF0000" becomes
          // 0xFF0000. Text that does not parse closes the dialog with nothing changed.
          try { color = Integer.parseInt(text.getText().toString().trim().replaceFirst("^#",""), 16) & 0xFFFFFF; }
          catch(NumberFormatException ex) { return; }
          // The same color again is not a change: no save and no RESULT_OK.
          if(color != e.color) { e.color = color; setChanged(); }
        }
      })
      .show();
  }
}
