package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Searches for, downloads and scales cartridge box art **/
class BoxArtFetcher
{
  // Asynchronous box-art fetcher request queue
  private ConcurrentLinkedQueue<Request> queue;

  // Async box-art fetcher worker thread
  private Thread worker;

  // Main Android activity
  private Activity activity;

  // Download path
  private String downloadDir;

  // Async box-art request
  private class Request
  {
    public String path, id, title;
    public Handler handler;

    public Request(String p, String i, String t, Handler h)
    {
      path    = p;
      id      = i;
      title   = t;
      handler = h;
    }
  }

  public BoxArtFetcher(Activity mainActivity, String downloadPath)
  {
    activity    = mainActivity;
    downloadDir = downloadPath;
    queue       = new ConcurrentLinkedQueue<Request>();
    start();
  }

  // Start asynchronous downloads, again after stop()
  public void start()
  {
    if(worker != null) return;
    worker      = new Thread()
    {
      @Override
      public void run()
      {
        // Runs until stop() sets worker to null; the null check is repeated after waking so a stop
        // during wait() exits without touching the queue.
        while(worker != null)
        {
          Log.i("emulib", "BoxArt: WAITING...");
          // Waits on the worker thread object itself, the same monitor queueBoxArt() notifies, so
          // a queued request wakes this loop; the queue is checked holding it, so no notify is lost.
          synchronized(this)
            { if(queue.isEmpty()) try { wait(); } catch (Exception e) {} }
          if(worker == null) break;
          Log.i("emulib", "BoxArt: WORKING...");

          // Process queued requests
          while(queue.isEmpty() == false)
          {
            // Requests are taken first-in first-out; the queue is shared with callers on other
            // threads, and clearQueue() may empty it at any time.
            Request request = queue.poll();
            if(request == null) break;
            // Without a network the request still completes, reporting failure to its handler
            // instead of being kept for later.
            boolean ok      = EMULib.isNetworkAvailable(activity)?
              getBoxArt(activity, request.path, request.id, request.title) : false;

            // The handler receives what = 0, with obj set to the ".box" file path on success or
            // null on failure.
            if(request.handler != null)
              request.handler.sendMessage
                (request.handler.obtainMessage(0, 0, 0, ok? boxPath(request.path) : null));

            // Sleep for 2 seconds between requests
            try { Thread.sleep(2000); } catch(Exception e) { break; }
          }
        }

        // Reached once stop() clears worker; an interrupt during the 2 second pause only ends the
        // inner loop.
        Log.i("emulib", "BoxArt: DONE.");
      };
    };

    // Start worker thread
    worker.start();
  }

  // Scale box art
  public static boolean scaleBoxArt(String dstname, String srcname)
  {
    Bitmap src = BitmapFactory.decodeFile(srcname);
    if(src == null) return(false);
    // Width is fixed at 256 and height keeps the aspect ratio, e.g. a 512x700 image becomes
    // 256x350; a zero-width source would divide by zero.
    Bitmap dst = Bitmap.createScaledBitmap
      (src, 256, src.getHeight()*256/src.getWidth(), true);
    if(dst == null) { src.recycle(); return(false); }

    File dstFile = new File(dstname);
    boolean result = true;

    // Scale bitmap
    try
    {
      FileOutputStream out = new FileOutputStream(dstFile, false);
      // PNG is lossless, so the quality value of 0 is ignored here.
      dst.compress(Bitmap.CompressFormat.PNG, 0, out);
      out.close();
    }
    catch(Exception e)
    {
      Log.i("emulib", "BoxArt:Scale(): "+e.toString());
      result = false;
      // Removes a partly written file so it is not taken as existing box art later.
      dstFile.delete();
    }

    // Release bitmaps
    src.recycle();
    dst.recycle();
    return(result);
  }

  // Search for cartridge box art, returning URL or null
  public String searchBoxArt(Context c, String id, String name)
  {
    String searchId = id;

    // Replace the last character of GBA ids with 'x'
    if(searchId != null && searchId.startsWith("GBA-")) searchId = searchId.replaceAll(".$", "x");

    // Build query from the box name
    if(name != null && name.equals("") != true)
    {
      // Parenthesized parts are dropped and each run of other characters becomes one '+', e.g.
      // "Zelda (USA)!" becomes "Zelda+".
      name = name.replaceAll("\\(.*?\\)"," ").replaceAll("[^A-Za-z0-9]+"," ")
        .replaceAll("\\s+","+");

      // Make system-specific query
      if(searchId != null)
      {
        if(searchId.startsWith("GB-"))       name += "+GameBoy";
        else if(searchId.startsWith("GBA-")) name += "+GBA";
        else if(searchId.startsWith("NES-")) name += "+NES";
        else if(searchId.startsWith("SMS-")) name += "+MasterSystem";
        else if(searchId.startsWith("GG-"))  name += "+GameGear";
        else
        {
          // Ids without a known prefix fall back to a system tag taken from the app package name,
          // or to none.
          String pkg = activity.getPackageName();
          if(pkg.contains("colem"))       name += "+Coleco";
          else if(pkg.contains("fmsx"))   name += "+MSX";
          else if(pkg.contains("speccy")) name += "+Sinclair";
        }
      }

      // Add "+box" to the query
      name += "+box";
    }

    // Run the query
    String artUrl = null;

    try
    {
      URL url = new URL
      (
        "https://boxart.example/boxart/?id="+searchId
      +((name != null && name.equals("") != true)? ("&name="+name.toLowerCase()) : "")
      );
      BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
      artUrl = in.readLine();
      in.close();
      // An empty first line counts as not found, the same as a null.
      if(artUrl != null && artUrl.equals("") == true) artUrl = null;
      Log.i("emulib", "BoxArt: Requested "+url.toString());
    }
    catch(Exception e)
    {
      // Ignore errors
      Log.i("emulib", "BoxArt:Search(): "+e.toString());
      artUrl = null;
    }

    // Done
    return(artUrl);
  }

  // Delete download queue
  public void clearQueue()
  {
    Log.i("emulib", "BoxArt: Clearing queue.");
    queue.clear();
    worker.interrupt();
  }

  // Get cartridge box art: downloads it if needed and returns true on success,
  // false on failure
  public boolean getBoxArt(Context c, String path, String id, String title)
  {
    return(downloadBoxArt(c, path, id, title, false));
  }

  // Download cartridge box art
  public boolean downloadBoxArt(Context c, String path, String id, String title, boolean force)
  {
    // Box art is stored next to the ROM as "<path>.box".
    File boxFile = new File(path+".box");

    // Return at once if box art already exists
    if(new File(boxPath(path)).exists() == true && force == false) return(true);

    // Create query string
    if(id == null) id = FileInfo.getId(path);
    if(title == null) title = (id != null)? FileInfo.lookupName(c, id) : null;
    // Derives a title from the file name, e.g. "/roms/SuperMario2.nes" gives "Super Mario 2".
    if(title == null)
      title = path.replaceAll("^.*/", "").replaceAll("\\..*$", "")
        .replaceAll("[^A-Za-z0-9]+", " ").replaceAll("([a-z0-9])([A-Z])","$1 $2")
        .replaceAll("([A-Za-z])([0-9])", "$1 $2");

    // Search for the box art
    Log.i("emulib", "BoxArt: Searching for "+id+" / '"+title+"'...");
    // The search only runs with both an id and a title; title is always set here, so a missing id
    // alone ends the search.
    String url = (id != null && title != null)? searchBoxArt(c, id, title) : null;
    if(url == null)
    {
      Log.i("emulib", "BoxArt: Search for "+id+" / '"+title+"' failed.");
      // No box art found on the server
      return(false);
    }

    // Download box art
    Log.i("emulib", "BoxArt: Downloading "+url+"...");
    int bytes = 0;

    InputStream  in  = null;
    OutputStream out = null;

    try
    {
      in               = EMULib.openUrl(url);
      byte[] buf       = new byte[4096];
      int    n;

      // Open output stream
      try { out = new FileOutputStream(boxFile); }
      catch(FileNotFoundException e)
      {
        // Cannot save to the base directory: try the download dir.
        if(downloadDir == null) throw e;
        // The fallback file keeps the same "<name>.box" name, where boxPath() finds it.
        boxFile = new File(downloadDir+"/"+boxFile.getName());
        out = new FileOutputStream(boxFile);
      }

      // Download box art...
      while((n = in.read(buf, 0, buf.length)) > 0)
      { out.write(buf, 0, n); bytes += n; }
      out.close();
      in.close();
    }
    catch(Exception e)
    {
      Log.i("emulib", "BoxArt:Download(): "+e.toString());
      try { if(out != null) out.close(); if(in != null) in.close(); } catch(Exception e2) {}
      boxFile.delete();
      return(false);
    }

    // Done
    Log.i("emulib", "BoxArt: Downloaded "+bytes+" bytes from "+url);
    // An empty download is deleted and counted as failure before scaling is tried.
    if(bytes <= 0) { boxFile.delete(); return(false); }
    // Scales in place, overwriting the downloaded file with its 256 pixel wide PNG. A download
    // that is no image is deleted, so it is not taken as existing box art later.
    if(scaleBoxArt(boxFile.getAbsolutePath(), boxFile.getAbsolutePath())) return(true);
    boxFile.delete();
    return(false);
  }

  // The box art of path: "<path>.box", else the file of that name in the download dir
  private String boxPath(String path)
  {
    File boxFile = new File(path+".box");
    return(boxFile.exists() || downloadDir == null?
      boxFile.getPath() : downloadDir+"/"+boxFile.getName());
  }

  // Queue download of cartridge box art
  public boolean queueBoxArt(String path, String id, String title, Handler h)
  {
    // Return at once if box art already exists
    if((new File(boxPath(path))).exists() == true)
    { if(h != null) h.sendMessage(h.obtainMessage(0, 0, 0, boxPath(path))); return(true); }

    // Check if already enqueued
    for(Request rq : queue) if(path.equals(rq.path)) return(true);

    // Enqueue download and wake up the worker
    Log.i("emulib", "BoxArt: Queueing "+id+" / '"+path+"'...");

    // The queue is read and changed here and on the worker thread; it is a concurrent queue.
    if(queue.add(new Request(path, id, title, h)) == false) return(false);

    // Notify needs the worker monitor held, and the worker waits on that same object.
    synchronized(worker) { worker.notify(); }

    // Done
    return(true);
  }

  // Stop asynchronous downloads
  public void stop()
  {
    // A local copy is kept because clearing worker is the signal the run loop checks.
    Thread thread = worker;

    worker = null;
    queue.clear();
    // Interrupting ends a wait() or the 2 second pause, so join() does not block until those
    // finish.
    thread.interrupt();
    try { thread.join(); } catch (Exception e) {}
  }
}
