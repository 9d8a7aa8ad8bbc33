package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher on TV devices: holds TVFragment. The emulator and the permission request are started
 * through this activity (FCFactory.runFile, EMULib.requestMissingPermissions), so their answers are
 * handed on to the fragment.
 */
public class TVActivity extends Activity
{
  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tv_activity);
  }

  /**
   * Answers come to this activity, which started the emulator. The fragment tells its own requests
   * apart by reqID.
   */
  @Override protected void onActivityResult(int reqID, int result, Intent data)
  {
    getFragmentManager().findFragmentById(R.id.TVFragment).onActivityResult(reqID, result, data);
  }

  /**
   * The permission answer goes the same way, so the fragment's handler sees it.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    getFragmentManager().findFragmentById(R.id.TVFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
