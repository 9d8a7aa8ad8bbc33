/*
 * Drives NetPlay through both of its buttons and checks the result it hands back. Joining needs an
 * address, then finishes with the trimmed address as the action and the port as the int extra
 * Port. Hosting returns an empty action.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetPlayTest
{
  @Test
  public void joiningNeedsAnAddressAndReturnsItWithThePortHostingReturnsNone()
  {
    NetPlay join = Robolectric.buildActivity(NetPlay.class).setup().get();
    join.findViewById(R.id.NetJoin).performClick();
    // The click with the address field still empty must leave the activity running.
    assertFalse("no address, no join", join.isFinishing());
    ((EditText)join.findViewById(R.id.NetAddress)).setText(" peer.example ");
    ((EditText)join.findViewById(R.id.NetPort)).setText("7000");
    join.findViewById(R.id.NetJoin).performClick();
    assertTrue(join.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
    // The spaces typed around the address are gone from the action.
    assertEquals("peer.example", shadowOf(join).getResultIntent().getAction());
    assertEquals(7000, shadowOf(join).getResultIntent().getIntExtra("Port", 0));

    NetPlay host = Robolectric.buildActivity(NetPlay.class).setup().get();
    host.findViewById(R.id.NetHost).performClick();
    assertEquals("", shadowOf(host).getResultIntent().getAction());
  }
}
