package com.dalbenor.emulib;

import android.view.KeyEvent;
import java.lang.reflect.Field;

/**
 * Names of the keys, as the settings keys for them are spelled ("CfgKey_"+name,
 * "CfgHardKey_"+name).
 */
public class KeyEditor
{
   /** Key names indexed by key code: KeyEvent's KEYCODE_ constants without that prefix */
   static String[] keyNames= new String[KeyEvent.getMaxKeyCode()+1];

   /**
    * Runs once when the class loads. A KEYCODE_ constant outside the table is skipped by the empty
    * catch, so its name stays null.
    */
   static
   {
      for(Field f:KeyEvent.class.getFields())
         try
         {
            // substring(8) drops the 8 letters of "KEYCODE_", so KEYCODE_BUTTON_A is named
            // "BUTTON_A".
            if(f.getName().startsWith("KEYCODE_")) keyNames[f.getInt(null)]= f.getName().substring(8);
         }
         catch(Exception e)
         {
         }
   }

   /** Returns the name of a key code, or the code as a number for a key without a name */
   static String getKeyName(int keyCode)
   {
      return (0<=keyCode && keyCode<keyNames.length && keyNames[keyCode]!=null)? keyNames[keyCode]:Integer.toString(keyCode);
   }
}
