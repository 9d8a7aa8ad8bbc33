package com.dalbenor.emulib;

/**
 * One named palette color, stored as 0xRRGGBB, as the palette editor lists it.
 */
public class PalEntry
{
  public String name;
  public int color;

  public PalEntry(String name, int color)
  {
    this.name  = name;
    this.color = color;
  }

  /** Copies another entry */
  public PalEntry(PalEntry e)
  {
    this(e.name, e.color);
  }
}
