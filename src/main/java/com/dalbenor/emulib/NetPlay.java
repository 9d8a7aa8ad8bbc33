package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks how to play a game over the network: host it, or join the game at an address. Returns
 * RESULT_OK with the host's address as the Intent's action ("" to host) and the port as "Port".
 */
public class NetPlay extends Activity
{
  private EditText address, port;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.netplay);
    address = (EditText)findViewById(R.id.NetAddress);
    port = (EditText)findViewById(R.id.NetPort);

    findViewById(R.id.NetHost).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { connect(""); } });
    findViewById(R.id.NetJoin).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Joining needs the host's address
        String host = address.getText().toString().trim();
        // An empty address keeps this screen open and shows the hint as the field's error.
        if(host.length() > 0) connect(host); else address.setError(getString(R.string.NetAddress_Hint)); } });
  }

  private void connect(String host)
  {
    int number = 0;
    // An empty or non-numeric port is passed on as 0.
    try { number = Integer.parseInt(port.getText().toString().trim()); } catch(NumberFormatException e) { }
    // The host's address travels as the Intent's action, so an empty action means hosting.
    setResult(RESULT_OK, new Intent(host).putExtra("Port", number));
    finish();
  }
}
