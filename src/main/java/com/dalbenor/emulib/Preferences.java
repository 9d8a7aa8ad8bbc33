package com.dalbenor.emulib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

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
      for(int i=systems.getPreferenceCount()-1;i>=0;i--)
         if(!systems.getPreference(i).getKey().equals(mode))
            systems.removePreference(systems.getPreference(i));
      if(systems.getPreferenceCount()==0)
         getPreferenceScreen().removePreference(systems);
      findPreference("EditScreen").setIntent(new Intent(this,LayoutEditor.class).putExtra("Mode",mode));
      findPreference("EditLayout").setIntent(new Intent(this,LayoutEditor.class).putExtra("Mode",mode));
   }

   /** Writes the defaults of the settings once, so that every screen reads the same values */
   public static void loadDefaults(Context context)
   {
      PreferenceManager.setDefaultValues(context,R.xml.preferences,false);
   }
}
