package com.dalbenor.emulib;

/**
 * One cheat code picked in Cheatopedia. A system's Cheatopedia.parseCode() makes it from a code
 * line; toString() gives the line written to the game's cheat file.
 */
public class Cheat
{
  private final String code;

  public Cheat(String code)
  {
    this.code = code;
  }

  /** Enabled cheats are written to the cheat file. **/
  public boolean isEnabled() { return true; }

  /** The code line as written to the cheat file. **/
  @Override
  public String toString() { return code; }
}
