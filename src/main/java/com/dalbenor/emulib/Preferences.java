package com.dalbenor.emulib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The settings screen, started with the extra "Mode", the system name: the settings the code
 * reads, the group of that system, and two entries that open the layout editor.
 */
public class Preferences extends PreferenceActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
      String mode= getIntent().getStringExtra("Mode");
      // Only the group of this Mode's system stays under "System"
      PreferenceGroup systems=(PreferenceGroup)findPreference("Systems");
      // Walks backwards, so removing a child does not shift the ones still to be checked.
      for(int i=systems.getPreferenceCount()-1;i>=0;i--)
         if(!systems.getPreference(i).getKey().equals(mode))
            systems.removePreference(systems.getPreference(i));
      // An unknown or missing Mode removes every group, and then the empty "Systems" heading too.
      if(systems.getPreferenceCount()==0)
         getPreferenceScreen().removePreference(systems);
      // Each extra key is chosen from the keys by name; its value is the key's KEYCODE_ name
      ArrayList<String> names= new ArrayList<String>(), values= new ArrayList<String>();
      // "none" stores the empty value, meaning no key.
      names.add("none"); values.add("");
      // keyNames is in key-code order, so the choices follow it.
      for(String name:KeyEditor.keyNames)
         if(name!=null) { names.add(name); values.add("KEYCODE_"+name); }
      PreferenceGroup keys=(PreferenceGroup)findPreference("Keys");
      // Starts at 1: the first child of "Keys" keeps the entries it has.
      for(int i=1;i<keys.getPreferenceCount();i++)
      {
         ((ListPreference)keys.getPreference(i)).setEntries(names.toArray(new String[0]));
         ((ListPreference)keys.getPreference(i)).setEntryValues(values.toArray(new String[0]));
      }
      findPreference("EditScreen").setIntent(new Intent(this,LayoutEditor.class).putExtra("Mode",mode));
      findPreference("EditLayout").setIntent(new Intent(this,LayoutEditor.class).putExtra("Mode",mode));
   }

   /** Writes the defaults of the settings once, so that every screen reads the same values */
   public static void loadDefaults(Context context)
   {
      // With readAgain false, defaults are written only the first time, and values already set are
      // never overwritten.
      PreferenceManager.setDefaultValues(context,R.xml.preferences,false);
   }
}
