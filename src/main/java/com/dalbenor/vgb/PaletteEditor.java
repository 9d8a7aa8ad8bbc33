/*
 * Gives the shared palette editor base class 16 default colors in four groups of four, named
 * picture, background, sprite and window colors. makeEntry() names an index from this table, and
 * getDefaults() returns new entries built from it.
 */
package com.dalbenor.vgb;

import com.dalbenor.emulib.PalEntry;

import java.util.ArrayList;

public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor
{
  private final static PalEntry[] colors =
  {
    /** GAMEBOY **********************************************************/
    new PalEntry("Picture Color 0",  0xFFF7AF), new PalEntry("Picture Color 1",  0xB7B077),
    new PalEntry("Picture Color 2",  0x676037), new PalEntry("Picture Color 3",  0x171007),
    new PalEntry("Background Color 0",  0xFFF7AF), new PalEntry("Background Color 1",  0xB7B077),
    new PalEntry("Background Color 2",  0x676037), new PalEntry("Background Color 3",  0x171007),
    new PalEntry("Sprite Color 0",  0xFFF7AF), new PalEntry("Sprite Color 1",  0xB7B077),
    new PalEntry("Sprite Color 2",  0x676037), new PalEntry("Sprite Color 3",  0x171007),
    new PalEntry("Window Color 0",  0xFFF7AF), new PalEntry("Window Color 1",  0xB7B077),
    new PalEntry("Window Color 2",  0x676037), new PalEntry("Window Color 3",  0x171007)
  };

  @Override
  protected PalEntry makeEntry(int index, int color)
  {
    // An index of 16 or more, or a negative one, falls outside the table and gets a plain "Color
    // 16" style name instead of a group name.
    String name;

    // Try the list of predefined names
    name = (index >= 0 && index < colors.length)?
      colors[index].name
    : ("Color "+index);

    // Create color definition
    return(new PalEntry(name, color));
  }

  @Override
  protected ArrayList<PalEntry> getDefaults()
  {
    ArrayList<PalEntry> s = new ArrayList<PalEntry>();
    for(PalEntry e : colors) s.add(new PalEntry(e));
    return(s);
  }
}
