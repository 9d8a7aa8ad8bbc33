/*
 * Runs Dropbox uploads, downloads and folder listings on one background thread and reports each
 * result to a caller's Handler. Each queue method adds a task, then either wakes the worker when
 * logged in or starts the OAuth login. After login, finishLogin builds the client, saves the token
 * and wakes the worker. Each pass, the worker drains uploads, then listings, then downloads,
 * calling the synchronous uploadFile, listFolder and downloadFile, which callers may also use
 * directly. Local files map to the Dropbox root by file name only. stopWorker ends the thread for
 * good, while cancelAll only empties the queues.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DropBox
{
    /**
     * One queued request. When handler is null the worker sends no message, and only failures are
     * logged.
     */
    private class Task
    {
        public String path;
        /**
         * When true, a transfer is skipped if the remote copy already matches by size and time.
         * Listings ignore it.
         */
        public boolean checkExisting;
        public Handler handler;

        public Task(String path, boolean checkExisting, Handler handler)
        {
            this.path = path;
            this.checkExisting = checkExisting;
            this.handler = handler;
        }
    }

    // 0 = not logged in, 1 = login in progress, 2 = logged in
    private int state;
    /**
     * Null until a saved or freshly obtained token exists.
     */
    private DbxClientV2 client;
    private Activity activity;
    /**
     * Concurrent queues, because callers on other threads add tasks while the worker removes them.
     */
    private ConcurrentLinkedQueue<Task> uploadQueue;
    private ConcurrentLinkedQueue<Task> downloadQueue;
    private ConcurrentLinkedQueue<Task> listQueue;
    /**
     * Also the monitor that the queue methods and finishLogin notify. stopWorker sets it to null
     * to end the loop.
     */
    private Thread worker;

    public DropBox(Activity activity)
    {
        // A token saved by finishLogin lets a new instance start logged in, without going through
        // OAuth again.
        String tk = EMULib.getPreferences(activity).getString("ACCESS_TOKEN", null);
        this.client = (tk != null) ? new DbxClientV2(new DbxRequestConfig("emulib"), tk) : null;
        this.activity = activity;
        this.state = (client != null) ? 2 : 0;

        uploadQueue = new ConcurrentLinkedQueue<Task>();
        downloadQueue = new ConcurrentLinkedQueue<Task>();
        listQueue = new ConcurrentLinkedQueue<Task>();
        worker = new Thread()
        {
            public void run()
            {
                // The loop runs until stopWorker clears the field.
                while (worker!=null)
                {
                    String file; 
                    Log.i("emulib", "DropBox: WAITING...");

                    int uqs, dqs, fqs;
                    // The queues are checked holding the monitor that the queue calls notify on,
                    // so a task queued just before wait() still wakes it. An interrupt (cancelAll)
                    // only ends the wait.
                    synchronized(this)
                    {
                        uqs = uploadQueue.size();
                        dqs = downloadQueue.size();
                        fqs = listQueue.size();
                        if (uqs==0 && dqs==0 && fqs==0)
                        {
                            try { wait(); }
                            catch (Exception e) {}
                        }
                    }
                    // After stopWorker's interrupt, the null field ends the loop before any
                    // further queued work is done.
                    if (worker==null) break;
                    uqs = uploadQueue.size();
                    dqs = downloadQueue.size();
                    fqs = listQueue.size();
                    Log.i("emulib", "DropBox: WORKING(UQ=" + uqs + ", FQ=" + fqs + ", DQ=" + dqs + ")...");

                    // If an exception breaks out of this loop, the remaining tasks stay queued.
                    // The queue is then non-empty, so the next pass runs them without waiting.
                    while (!uploadQueue.isEmpty())
                    {
                        file = "???";

                        try
                        {
                            Task task = uploadQueue.remove();
                            file = task.path;
                            boolean ok = DropBox.this.uploadFile(task.path, task.checkExisting);
                            // Message what=4 marks an upload. arg1 is 1 on success and 0 on
                            // failure, and obj is the local path.
                            if (task.handler != null)
                                task.handler.sendMessage(task.handler.obtainMessage(4, (ok ? 1 : 0), 0, file));
                        }
                        catch (Exception e)
                        {
                            Log.i("emulib", "DropBox: Failed uploading " + file + ": " + e.toString());
                            break;
                        }
                    }

                    while (!listQueue.isEmpty())
                    {
                        file = "???";
    
                        try
                        {
                            Task task = listQueue.remove();
                            file = task.path;
                            List<Metadata> ls = DropBox.this.listFolder(task.path);
                            boolean ok = (ls != null);
                            // Message what=1 marks a listing. obj is the entry list, or null when
                            // listing failed.
                            if (task.handler != null)
                                task.handler.sendMessage(task.handler.obtainMessage(1, (ok ? 1 : 0), 0, ls));
                        }
                        catch (Exception e)
                        {
                            Log.i("emulib", "DropBox: Failed listing " + file + ": " + e.toString());
                            break;
                        }
                    }


                    while (!downloadQueue.isEmpty())
                    {
                        file = "???";
    
                        try
                        {
                            Task task = downloadQueue.remove();
                            file = task.path;
                            boolean ok = DropBox.this.downloadFile(task.path, task.checkExisting);
                            // Message what=2 marks a download, and obj is the path.
                            if (task.handler != null)
                                task.handler.sendMessage(task.handler.obtainMessage(2, (ok ? 1 : 0), 0, file));
                        }
                        catch (Exception e)
                        {
                            Log.i("emulib", "DropBox: Failed downloading " + file + ": " + e.toString());
                            break;
                        }
                    }
                }
                Log.i("emulib", "DropBox: DONE.");
            }
        };

        worker.start();
    }

    /**
     * Drops all queued work. The interrupt ends the worker's wait, but the worker stays alive and,
     * with empty queues, goes back to waiting.
     */
    public void cancelAll()
    {
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        worker.interrupt();
    }

    public boolean queueUpload(File path, boolean checkExisting, Handler done)
    {
        return queueUpload(path.getAbsolutePath(), checkExisting, done);
    }

    /**
     * Always returns true. While a login is in progress (state 1), the task simply waits in the
     * queue until finishLogin notifies the worker.
     */
    public boolean queueUpload(String path, boolean checkExisting, Handler done)
    {
        Log.i("emulib", "DropBox: Queueing Upload('" + path + "')");
        uploadQueue.add(new Task(path, checkExisting, done));
        if (state==2)
            synchronized (worker)
            {
                worker.notify();
            }
        else if (state==0)
            startLogin();
        return true;
    }

    public boolean queueList(String path, Handler done)
    {
        Log.i("emulib", "DropBox: Queueing GetFolder('" + path + "')");
        // A path of "/" becomes "", which is the form the Dropbox API uses for the root folder.
        listQueue.add(new Task((!path.equals("/")) ? path : "", false, done));
        if (state==2)
            synchronized (worker)
            {
                worker.notify();
            }
        else if (state==0)
            startLogin();
        return true;
    }

    public boolean queueDownload(String path, boolean checkExisting, Handler done)
    {
        Log.i("emulib", "DropBox: Queueing Download('" + path + "')");
        downloadQueue.add(new Task(path, checkExisting, done));
        if (state==2)
            synchronized (worker)
            {
                worker.notify();
            }
        else if (state==0)
            startLogin();
        return true;
    }

    /**
     * Clearing the field before the interrupt makes the woken loop exit. join then blocks the
     * caller until any transfer in progress has ended.
     */
    public void stopWorker()
    {
        Thread w = worker;

        worker = null;
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        w.interrupt();

        try { w.join(); }
        catch (Exception e) {}
    }

    /**
     * Acts only from state 0, so repeated queue calls don't launch several logins. The app key
     * comes from the manifest meta-data entry DBOX_KEY. On failure, state returns to 0 and a toast
     * is posted to the UI thread, because the caller may be on another thread.
     */
    public void startLogin()
    {
        if (state==0)
        {
            state = 1;
            try
            {
                final ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Auth.startOAuth2Authentication(activity, ai.metaData.getString("DBOX_KEY"));
            }
            catch (Exception e)
            {
                final String es = e.toString();

                state = 0;
                activity.runOnUiThread(new Runnable()
                {
                    public void run() { Toast.makeText(activity, "Failed DropBox login: " + es, Toast.LENGTH_SHORT).show(); }
                });
            }
        }
    }

    /**
     * Only acts in state 1, after startLogin. It reads the token left by the OAuth activity,
     * stores it under ACCESS_TOKEN for later instances, and wakes the worker for tasks queued
     * during login. A null token or an exception returns state to 0, so the next queue call starts
     * a new login.
     */
    public void finishLogin()
    {
        if (state==1)
        {
            try
            {
                String at = Auth.getOAuth2Token();
                if (at==null)
                {
                    Log.i("emulib", "DropBox::onResume(): Failed login, Token==null");
                    state = 0;
                }
                else
                {
                    DropBox.this.client = new DbxClientV2(new DbxRequestConfig("emulib"), at);
                    SharedPreferences.Editor editor = EMULib.getPreferences(activity).edit();
                    editor.putString("ACCESS_TOKEN", at);
                    editor.commit();
                    state = 2;
                    synchronized (worker)
                    {
                        worker.notify();
                    }
                }
            }
            catch (Exception e)
            {
                Log.i("emulib", "DropBox::onResume(): " + e);
                state = 0;
            }
        }
    }

    public boolean downloadFile(String path, boolean checkExisting)
    {
        return this.downloadFile(new File(path), checkExisting);
    }

    /**
     * The remote path is "/" plus the file name, so /sdcard/roms/a.rom maps to /a.rom. With
     * checkExisting, nothing is fetched when the local file has the same size and is no older than
     * the remote client-modified time. A failed metadata check falls through to a full download.
     */
    public boolean downloadFile(File path, boolean checkExisting)
    {
        Log.i("emulib", "DropBox: Downloading '" + path.getAbsolutePath() + "'...");
        if (checkExisting && path.exists())
        {
            try
            {
                FileMetadata md = (FileMetadata)this.client.files().getMetadata("/" + path.getName());
                if (md!=null && path.length()==md.getSize() && path.lastModified() >= md.getClientModified().getTime())
                    return true;
            }
            catch (Exception e)
            {
                Log.i("emulib", "DropBox::Download(): " + e);
            }
        }
        // The file is written under a temporary name and replaces the local copy only once complete.
        File part = new File(path.getPath() + ".part");
        FileOutputStream to = null;
        try
        {
            to = new FileOutputStream(part);
            Log.i("emulib", "DropBox::Download(): " + this.client.files().downloadBuilder("/" + path.getName()).start().download(to).getPathDisplay());
            to.close();
            // Returns the rename's result, so if the rename over the old file fails, the method
            // reports false.
            return part.renameTo(path);
        }
        catch (Exception e)
        {
            Log.i("emulib", "DropBox::Download(): " + e);
            // The stream is closed before the partial file is deleted.
            try { to.close(); } catch (Exception ie1) {}
            part.delete();
            return false;
        }
        finally
        {
            try { to.close(); } catch (Exception e) {}
        }
    }

    public boolean uploadFile(String path, boolean checkExisting)
    {
        return this.uploadFile(new File(path), checkExisting);
    }

    /**
     * Returns false for a missing path or a directory. With checkExisting, a remote file of the
     * same size whose client-modified time is no older than the local file counts as up to date.
     * The upload overwrites the remote file and stamps the local modification time as
     * client-modified, which is the value both checks compare against later.
     */
    public boolean uploadFile(File path, boolean checkExisting)
    {
        if (!path.isFile())
            return false;
            
        Log.i("emulib", "DropBox: Uploading '" + path.getAbsolutePath() + "'...");

        if (checkExisting)
        {
            try
            {
                FileMetadata md = (FileMetadata)this.client.files().getMetadata("/" + path.getName());
                if (md!=null && path.length()==md.getSize() && path.lastModified() <= md.getClientModified().getTime())
                    return true;
            }
            catch (Exception e)
            {
                Log.i("emulib", "DropBox::Upload(): " + e);
            }
        }
        FileInputStream from = null;
        try
        {
            from = new FileInputStream(path);
            UploadBuilder upload = this.client.files().uploadBuilder("/" + path.getName());
            upload.withMode(WriteMode.OVERWRITE);
            upload.withClientModified(new Date(path.lastModified()));
            Log.i("emulib", "DropBox::Upload(): " + upload.uploadAndFinish(from).getPathDisplay());
            return true;
        }
        catch (Exception e)
        {
            Log.i("emulib", "DropBox::Upload(): " + e);
            return false;
        }
        finally
        {
            try { from.close(); } catch (Exception e) {}
        }
    }

    public List<Metadata> listFolder(String path)
    {
        Log.i("emulib", "DropBox: Listing '" + path + "'...");
        try
        {
            // Listings are paged, so the cursor is followed while getHasMore holds, appending
            // every entry to the first page's list. Returns null on any failure, which the worker
            // reports as arg1 0.
            ListFolderResult page = client.files().listFolder(path);
            List<Metadata> r = page.getEntries();
            while (page.getHasMore())
            {
                page = client.files().listFolderContinue(page.getCursor());
                r.addAll(page.getEntries());
            }
            return r;
        }
        catch (Exception e)
        {
            Log.i("emulib", "DropBox::GetFolder(): " + e);
            return null;
        }
    }
}
