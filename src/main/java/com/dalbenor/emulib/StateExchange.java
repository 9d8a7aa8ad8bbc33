/*
 * Lets the user share emulator save states for one ROM with a remote exchange service over HTTPS.
 * onCreate takes the ROM path from a VIEW intent and calls refreshStates, which runs fetchStates
 * on a worker thread to POST a list request, optionally carrying the local state and its
 * screenshot, then parses the reply into GameState rows shown by StateAdapter. Row 0 is a
 * placeholder for uploading: tapping it asks for a description and relists with an upload, while
 * tapping any other row downloads that state over the local files. fetchStates sets stateFile and
 * screenFile, which downloadState later writes, so a list fetch must precede any download.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateExchange extends ListActivity
{
  /**
   * Rebuilt only after a successful refresh, so a failed one keeps the previous rows on screen.
   */
  private StateAdapter adapter;
  private EMULib emuLib;
  /**
   * Written by the refresh worker thread and read by the runnable it posts to the UI thread; null
   * after a failed fetch.
   */
  private ArrayList<GameState> states;
  private String romPath;
  private boolean whiteUi;

  /**
   * Local save file derived from romPath in fetchStates; uploaded from, and overwritten by
   * downloadState.
   */
  private File stateFile;
  private File screenFile;

  /**
   * One server entry, keyed by id, with a date the list row treats as seconds since the epoch;
   * stateData and screenshot are fetched on first request and cached.
   */
  private static class GameState
  {
    public long date;
    public String name;
    public int id;
    public Bitmap screenshot;
    public byte[] stateData;

    public GameState(int id,String name,long date)
    {
      this.id = id;
      this.date = date;
      this.name = name;
      this.screenshot = null;
      this.stateData = null;
    }

    /**
     * Blocking network call, only made from worker threads here. It needs a positive
     * Content-Length; a missing (-1) or zero length returns null without reading. A null result is
     * not cached, so the next call tries again.
     */
    public byte[] getState()
    {
      if(stateData == null)
      {
        InputStream input = null;

        try
        {
          URLConnection connection = new URL(
            "https://states.example/exchange/?action=state&key=" + id
          ).openConnection();

          int size = connection.getContentLength();

          if(size > 0)
          {
            input = new BufferedInputStream(connection.getInputStream());
            int pos = 0;

            stateData = new byte[size];

            // Reads until the buffer is full; if the stream ends early, the partial buffer is
            // discarded so callers never get truncated state data.
            while(pos < size)
            {
              int read = input.read(stateData,pos,size - pos);

              if(read <= 0)
              {
                stateData = null;
                break;
              }

              pos += read;
            }
          }
        }
        catch (Exception e)
        {
          Log.i("emulib","StateExchange:GameState:GetState(): " + e.toString());
          stateData = null;
        }
        finally
        {
          if(input != null)
          {
            try { input.close(); } catch(Exception ex) {}
          }
        }
      }

      return stateData;
    }

    /**
     * Blocking like getState; a stream BitmapFactory cannot decode gives null, which is retried on
     * the next call.
     */
    public Bitmap getScreenshot()
    {
      if(screenshot == null)
      {
        InputStream input = null;

        try
        {
          URLConnection connection = new URL(
            "https://states.example/exchange/?action=screen&key=" + id
          ).openConnection();

          input = new BufferedInputStream(connection.getInputStream());
          screenshot = BitmapFactory.decodeStream(input);
        }
        catch (Exception e)
        {
          Log.i("emulib","StateExchange:GameState:GetScreenshot(): " + e.toString());
          screenshot = null;
        }
        finally
        {
          if(input != null)
          {
            try { input.close(); } catch(Exception ex) {}
          }
        }
      }

      return screenshot;
    }
  }

  private class StateAdapter extends ArrayAdapter<GameState>
  {
    private ArrayList<GameState> items;
    private Context context;
    private int layoutRes;

    public StateAdapter(
      Context context,int layoutRes,ArrayList<GameState> items
    )
    {
      super(context,layoutRes,items);

      this.items = items;
      this.context = context;
      this.layoutRes = layoutRes;
    }

    /**
     * Position 0 maps to null so callers can recognise the upload row; every later position
     * indexes the list directly.
     */
    @Override public GameState getItem(int position)
    {
      return position > 0 ? items.get(position) : null;
    }

    @Override public View getView(int position,View view,ViewGroup parent)
    {
      final GameState state = position > 0 ? items.get(position) : null;
      final int width = parent.getWidth();

      if(view == null)
        view = LayoutInflater.from(context).inflate(layoutRes,null);

      // Stripes the list: odd rows get a translucent black (alpha 0x40) background, even rows stay
      // transparent.
      view.setBackgroundColor(((position & 1) != 0) ? 0x40000000 : 0x00000000);

      TextView label1 = (TextView)view.findViewById(R.id.TextView01);
      TextView label2 = (TextView)view.findViewById(R.id.TextView02);
      final ImageView thumbnail = (ImageView)view.findViewById(R.id.ImageView01);

      // Clear thumbnail while we're doing our thing
      thumbnail.setImageBitmap(null);
      thumbnail.setBackgroundResource(0);
      // The tag marks which state this row currently shows; the posted runnable compares against
      // it before touching the view.
      thumbnail.setTag(state);

      if(state == null)
      {
        label1.setText(getString(R.string.UploadState_Title));
        label2.setText(getString(R.string.UploadState_Text));
      }
      else
      {
        // Seconds are scaled to milliseconds; a date of zero or less shows an empty label.
        label1.setText(
          state.date > 0
          ? DateFormat.getDateTimeInstance().format(
              new Date(1000 * state.date)
            )
          : ""
        );

        label2.setText(
          state.name != null
          ? state.name
          : ""
        );

        final Handler handler = new Handler();
        final Runnable finish = new Runnable()
        {
          @Override public void run()
          {
            if(thumbnail.getTag() != state) return;
            Bitmap bmp = state.screenshot;
            // Thumbnail width is a third of the list width, e.g. 960 gives 320; before layout the
            // width is 0 and 192 is used. Height keeps the image's aspect ratio: a 256x192 bitmap
            // at 320 wide needs 240, and with no bitmap a 4:3 box of 320 by 240 is used.
            int size = width > 0 ? width / 3 : 192;

            thumbnail.setImageBitmap(bmp);
            thumbnail.setBackgroundResource(R.drawable.shadow);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setMinimumHeight(
              bmp != null ? bmp.getHeight() * size / bmp.getWidth() : size * 3 / 4
            );
            thumbnail.setMinimumWidth(size);
          }
        };

        // The screenshot is fetched off the UI thread. The Handler, created on the UI thread,
        // posts the view update back to it. A late image from an earlier binding of a recycled row
        // is dropped.
        new Thread()
        {
          @Override public void run()
          {
            try
            {
              // getScreenshot catches its own errors, so the update is posted even on failure and
              // shows an empty framed thumbnail.
              state.getScreenshot();
              handler.post(finish);
            }
            catch(Exception ex) {}
          }
        }.start();
      }

      return view;
    }
  }

  /**
   * Runs on a worker thread. A non-null description uploads the local state and screenshot
   * together with the listing request; null only lists. Returns null when the ROM has no id or on
   * any network or parse failure, otherwise the placeholder followed by the server's entries.
   */
  private ArrayList<GameState> fetchStates(String description,String path)
  {
    ArrayList<GameState> states = new ArrayList<GameState>();
    HttpURLConnection connection = null;
    OutputStream output = null;
    InputStream input = null;

    // First entry stands for the "upload state" item
    states.add(new GameState(0,null,0));

    String id = FileInfo.getId(path);

    if(id == null)
      return null;

    // Figure out filenames
    String stateName = !path.matches("^.*\\.[^/\\.]*$")
      ? path + ".sta"
      : path.replaceAll("\\.[^/\\.]*$",".sta");

    this.stateFile = emuLib.resolveStorageFile(stateName);
    this.screenFile = emuLib.resolveStorageFile(path + ".png");

    // Fetch state and screenshot
    byte[] stateData = description != null ? readFile(stateFile) : null;
    byte[] screenData = stateData != null ? readFile(screenFile) : null;

    // Only upload a state together with its screenshot
    if(screenData == null)
      stateData = null;

    try
    {
      connection = (HttpURLConnection)new URL(
        "https://states.example/exchange/"
      ).openConnection();

      connection.setReadTimeout(10000);
      connection.setConnectTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);

      Uri.Builder uri = new Uri.Builder();

      uri.appendQueryParameter("action","list");
      uri.appendQueryParameter("id",id);
      uri.appendQueryParameter("name",description != null ? description : "");

      // Both files travel as Base64 text inside the form-encoded body; the builder percent-escapes
      // the line breaks Base64.DEFAULT inserts.
      if(stateData != null)
        uri.appendQueryParameter("state",Base64.encodeToString(stateData,Base64.DEFAULT));
      if(screenData != null)
        uri.appendQueryParameter("screen",Base64.encodeToString(screenData,Base64.DEFAULT));

      output = connection.getOutputStream();

      BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(output,"UTF-8")
      );

      writer.write(uri.build().getEncodedQuery());
      writer.flush();
      writer.close();
      output.close();

      connection.connect();

      input = connection.getInputStream();

      BufferedReader reader = new BufferedReader(new InputStreamReader(input,"UTF-8"));

      String line;
      // Each reply line may hold several entries, so find() is looped. A key beyond int range
      // throws, which makes the whole fetch return null.
      Pattern exp = Pattern.compile("<key>(\\d+)</key><name>(.+)</name><date>(\\d+)</date>");

      while((line = reader.readLine()) != null)
      {
        Matcher entry = exp.matcher(line);

        while(entry.find() == true)
        {
          int key = Integer.parseInt(entry.group(1));
          String name = entry.group(2);
          long date = Long.parseLong(entry.group(3));

          states.add(new GameState(key,name,date));
        }
      }
    }
    catch (Exception e)
    {
      Log.i("emulib","StateExchange:LoadList(): " + e.toString());
      // Any failure drops entries already parsed, so the caller sees either a full list or null.
      states = null;
    }
    finally
    {
      if(input != null)
        try { input.close(); } catch(Exception ex) {}
      if(output != null)
        try { output.close(); } catch(Exception ex) {}
    }

    return states;
  }

  /**
   * Shows a modal spinner, fetches the state data on a worker thread, and writes the files back on
   * the UI thread. If the download fails, the spinner just closes and the activity stays open.
   */
  private void downloadState(final GameState state)
  {
    final ProgressDialog dialog = new ProgressDialog(this);

    dialog.setCancelable(false);
    dialog.setMessage(getString(R.string.DownloadingState));
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.show();

    final Handler handler = new Handler();
    final Runnable finish = new Runnable()
    {
      @Override public void run()
      {
        if(state.stateData != null)
        {
          FileOutputStream output = null;

          try
          {

            try
            {
              output = new FileOutputStream(stateFile,false);
            }
            catch (FileNotFoundException e)
            {
              // If opening the file directly fails, the path emuLib.getStoragePath derives from it
              // is tried instead.
              output = new FileOutputStream(
                emuLib.getStoragePath(stateFile.getAbsolutePath()),false
              );
            }

            output.write(state.stateData);
            output.close();

            // getState does not fetch the screenshot, so one is written only if the row's
            // thumbnail had already loaded it. PNG is lossless, so the quality argument is
            // ignored.
            if(state.screenshot != null)
            {
              try
              {
                output = new FileOutputStream(screenFile,false);
              }
              catch (FileNotFoundException e)
              {
                output = new FileOutputStream(
                  emuLib.getStoragePath(screenFile.getAbsolutePath()),false
                );
              }

              state.screenshot.compress(Bitmap.CompressFormat.PNG,0,output);
              output.close();
            }

            // Reports success to the caller; without this the RESULT_CANCELED set in onCreate
            // stays.
            setResult(RESULT_OK);
            finish();
          }
          catch (Exception e) { try { output.close(); } catch(Exception e2) {} }
        }

        dialog.dismiss();
      }
    };

    new Thread()
    {
      @Override public void run()
      {
        try
        {
          state.getState();
        }
        catch(Exception ex) {}

        handler.post(finish);
      }
    }.start();
  }

  /**
   * Refreshes the list: with a null description it only lists states, and otherwise it uploads
   * and then relists.
   */
  private void refreshStates(final String description)
  {
    final ProgressDialog dialog = new ProgressDialog(this);

    dialog.setCancelable(false);
    dialog.setMessage(description != null ? getString(R.string.UploadingState) : getString(R.string.ListingStates));
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.show();

    final Handler handler = new Handler();
    final Runnable finish = new Runnable()
    {
      @Override public void run()
      {
        // A failed fetch leaves states null and keeps the old adapter, so earlier rows remain
        // clickable.
        if(states != null)
        {
          adapter = new StateAdapter(
            getBaseContext(),
            whiteUi ? R.layout.list_entry_white : R.layout.list_entry,
            states
          );
          setListAdapter(adapter);
        }

        dialog.dismiss();
      }
    };

    new Thread()
    {
      @Override public void run()
      {
        try
        {
          // Any exception still leads to the post, so the spinner is always dismissed.
          states = fetchStates(description,romPath);
        }
        catch(Exception ex) {}

        handler.post(finish);
      }
    }.start();
  }

  /**
   * Returns null for a missing or empty file, on any error, or when one read returns fewer bytes
   * than the file length.
   */
  private byte[] readFile(File file)
  {
    try
    {
      int size = (int)file.length();

      if(size > 0)
      {
        byte[] bytes = new byte[size];
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

        if(buf.read(bytes,0,bytes.length) != size)
          bytes = null;

        buf.close();
        return(bytes);
      }
    }
    catch(Exception ex) {}

    return null;
  }

  @Override public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Reattaches the existing list view instead of letting the activity be recreated.
    setContentView(getListView());
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    emuLib = new EMULib(this);

    romPath = null;
    states = null;
    adapter = null;

    screenFile = null;
    stateFile = null;

    SharedPreferences prefs = emuLib.getPreferences();

    whiteUi = prefs.getBoolean("WhiteUI",true);

    // Default result, so leaving by back, up or an early exit reports cancellation.
    setResult(RESULT_CANCELED);

    if(getIntent().getAction().equals(Intent.ACTION_VIEW))
      romPath = getIntent().getData().getPath();

    // Without a ROM path there is nothing to list, so the screen closes at once.
    if(romPath == null)
    {
      finish();
      return;
    }

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      getActionBar().setDisplayHomeAsUpEnabled(true);

    if(emuLib.isTelevision())
      EMULib.setWindowPadding(this,prefs.getBoolean("AddOverscan",true));

    ListView list = getListView();
    // The divider fades from transparent to opaque grey, left to right, two pixels high.
    final int[] gradientColors = { 0x00808080,0xFF808080 };

    list.setBackgroundResource(whiteUi ? R.drawable.stripes : R.drawable.carbonfibre);

    list.setDivider(
      new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        gradientColors
      )
    );

    list.setDividerHeight(2);

    // The first refresh only lists; uploads start from the placeholder row.
    refreshStates(null);
  }

  @Override protected void onListItemClick(ListView l,View v,int position,long id)
  {
    super.onListItemClick(l,v,position,id);

    // The row's state comes from the adapter shown, as a failed refresh leaves states null; the
    // adapter gives null for position 0, the upload row.
    final GameState state = adapter.getItem(position);
    AlertDialog.Builder dialog = new AlertDialog.Builder(StateExchange.this);

    dialog.setNegativeButton(getString(R.string.Cancel),
      new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog,int whichButton)
        {
          dialog.dismiss();
        }
      }
    );

    DialogInterface.OnClickListener listener = null;

    if(state == null)
    {
      final EditText input = new EditText(this);

      dialog.setTitle(getString(R.string.UploadState));
      dialog.setMessage(getString(R.string.UploadState_Msg));
      dialog.setView(input);

      final Context context = this;

      listener = new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog,int whichButton)
        {
          // Trims leading and trailing whitespace; an empty name is refused with a message instead
          // of uploading.
          String name = input.getText().toString().replaceAll("^\\s+","").replaceAll("\\s+$","");

          if(!name.equals(""))
            refreshStates(name);
          else
            EMULib.showMessageDialog(
              (Activity)context,
              getString(R.string.UploadState),
              getString(R.string.DescribeState_Msg),
              "Ok"
            );
        }
      };
    }
    else if(emuLib.isFeatureLocked())
    {
      // A locked feature blocks downloads only, sending the user to the store; the upload row
      // still works.
      emuLib.visitStore(
        emuLib.getTargetPackage(),
        getString(R.string.NoFeature_Msg).replace("XXX",emuLib.getAppName())
      );

      emuLib.logEvent("ExchStatesBlock");
      return;
    }
    else
    {
      dialog.setTitle(getString(R.string.DownloadState));
      dialog.setMessage(getString(R.string.DownloadState_Msg));

      listener = new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog,int which)
        {
          downloadState(state);
        }
      };
    }

    dialog.setPositiveButton("Ok",listener);
    dialog.create().show();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:

        // Up navigation closes the screen only where onCreate enabled it; otherwise the event goes
        // to the superclass.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
          finish();
          return true;
        }
    }

    return super.onOptionsItemSelected(item);
  }
}
