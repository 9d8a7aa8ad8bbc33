package com.dalbenor.emulib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Identifies a game file from its header: an id made of the system prefix ("NES-", "GB-", "GBA-",
 * "SMS-", "GG-", none for a file without a known header) and the CRC-32 of its data, and a detail
 * line. Files ending in ".gz" are read through GZIPInputStream.
 */
public class FileInfo
{
  private String id = null;
  private String detail = "";

  public FileInfo(String path)
  {
    byte[] d = load(path);
    if (d == null) return;

    String prefix = "";
    int start = 0;
    if (matches(d, 0, "NES\u001A") && (d.length >= 16))
    {
      prefix = "NES-"; start = 16;
      detail = "NES: mapper " + (((d[6] & 0xFF) >> 4) | (d[7] & 0xF0)) + ", " + (d[4] & 0xFF) * 16 + "kB PRG, "
             + (d[5] & 0xFF) * 8 + "kB CHR" + ((d[6] & 2) != 0 ? ", battery" : "");
    }
    else if (matches(d, 0, "FDS\u001A") && (d.length >= 16))
    {
      prefix = "NES-"; start = 16;
      detail = "FDS: " + (d[4] & 0xFF) + " disk sides";
    }
    else if ((d.length >= 0xC0) && (d[0xB2] == (byte)0x96) && matches(d, 4, "\u0024\u00FF\u00AE\u0051"))
    {
      prefix = "GBA-";
      detail = "GBA: " + text(d, 0xA0, 12) + " (" + text(d, 0xAC, 4) + ")";
    }
    else if ((d.length >= 0x150) && matches(d, 0x104, "\u00CE\u00ED\u0066\u0066"))
    {
      prefix = "GB-";
      detail = ((d[0x143] & 0x80) != 0 ? "GBC: " : "GB: ") + text(d, 0x134, 15);
    }
    else
      for (int off : new int[] { 0x7FF0, 0x3FF0, 0x1FF0 })
        if ((d.length >= off + 16) && matches(d, off, "TMR SEGA"))
        {
          // The high nibble of the last header byte is the region: 5..7 are Game Gear ones
          int region = (d[off + 15] & 0xF0) >> 4;
          prefix = (region >= 5) && (region <= 7) ? "GG-" : "SMS-";
          detail = prefix.substring(0, prefix.length() - 1);
          break;
        }

    CRC32 crc = new CRC32();
    crc.update(d, start, d.length - start);
    id = prefix + String.format("%08X", crc.getValue());
  }

  /** Returns the game's id, or null when the file cannot be read */
  public static String getId(String path) { return new FileInfo(path).id; }

  /** Returns the real name of the game with the given id from the "names.txt" asset, or null */
  public static String lookupName(Context context, String id)
  {
    if (id == null) return null;
    try
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("names.txt")));
      try
      {
        for (String line; (line = in.readLine()) != null; )
          if (line.startsWith(id + "=")) return line.substring(id.length() + 1);
      }
      finally { in.close(); }
    }
    catch (Exception e) { }
    return null;
  }

  /** Returns the detail line for the file, empty when its header is not known */
  @Override
  public String toString() { return detail; }

  private static byte[] load(String path)
  {
    try
    {
      InputStream in = new FileInputStream(path);
      if (path.toLowerCase().endsWith(".gz")) in = new GZIPInputStream(in);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      try { for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n); }
      finally { in.close(); }
      return out.toByteArray();
    }
    catch (Exception e) { return null; }
  }

  private static boolean matches(byte[] d, int off, String magic)
  {
    if (d.length < off + magic.length()) return false;
    for (int i = 0; i < magic.length(); i++)
      if ((d[off + i] & 0xFF) != magic.charAt(i)) return false;
    return true;
  }

  private static String text(byte[] d, int off, int len)
  {
    StringBuilder s = new StringBuilder();
    for (int i = off; (i < off + len) && (d[i] != 0); i++) s.append((char)(d[i] & 0xFF));
    return s.toString().trim();
  }
}
