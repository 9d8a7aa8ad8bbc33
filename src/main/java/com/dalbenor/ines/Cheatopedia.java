package com.dalbenor.ines;

import com.dalbenor.emulib.Cheat;

import java.util.regex.Pattern;

/**
 * Cheatopedia for NES games: takes Game Genie codes (6 or 8 letters) and address:value codes
 * (4 hex digits, a colon, 2 hex digits).
 */
public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia
{
  /**
   * Only 6 or 8 of the 16 Game Genie letters, so a 7-letter code fails. Blanks around the code and
   * either case are accepted.
   */
  private final static Pattern codePattern = Pattern.compile(
    "^\\s*([APZLGITYEOXUKSVN]{6}|[APZLGITYEOXUKSVN]{8}|[0-9A-F]{4}:[0-9A-F]{2})\\s*$",Pattern.CASE_INSENSITIVE);

  /**
   * True for a Game Genie or an address:value code.
   */
  @Override
  protected boolean isValidCode(String code)
  {
    return(codePattern.matcher(code).matches());
  }

  /**
   * The code in upper case, without the blanks around it.
   */
  @Override
  protected Cheat parseCode(String code)
  {
    // Same trim and case as the pattern allows, so equal codes compare equal.
    return(new Cheat(code.trim().toUpperCase()));
  }
}
