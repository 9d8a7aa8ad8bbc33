/*
 * Renders emulator frames into a bitmap held by this view and copies it onto the surface.
 * surfaceChanged only records the surface size. drawFrame rebuilds the bitmap when that size
 * changes, has the activity fill it, and returns the picture size packed into an int. requestDraw
 * turns that int into a destination rectangle and posts the bitmap to the locked canvas.
 * setScreenRect keeps one optional rectangle per orientation and forwards the active one to
 * jniSetFrame. The public methods that touch the bitmap and rectangles are synchronized, so a
 * resize or shutdown cannot swap the bitmap in the middle of a draw. Counters on this view and on
 * the activity grow while no check object is set, and once they pass set limits they call
 * restartFrameLoop or finish.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SurfView extends SurfaceView implements FrameHost, SurfaceHolder.Callback {

    private MainActivity activity;
    private SurfaceHolder holder;
    public int tamperLevel;
    
    /**
     * Bitmap owned by this view; it is recycled on resize or shutdown and recreated lazily in
     * drawFrame.
     */
    private Bitmap frame;
    /**
     * width and height are the last surface size, lastResult is the last packed size used for
     * destRect, and clearFrames counts the posts that still repaint the whole canvas.
     */
    private int width, height, lastResult, clearFrames;
    private Rect destRect, landscapeRect, portraitRect;

    private boolean scaled;
    private float scaleX, scaleY;

    public SurfView(final MainActivity activity) {
        super(activity);
        this.activity = activity;
        holder = getHolder();

        tamperLevel = 0;
        frame = null;
        width = height = 0; destRect = null; lastResult = 0; clearFrames = 0;
        scaled = false; scaleX = scaleY = 1;
        landscapeRect = portraitRect = null;

        // After 30 seconds start a pending check, or count the wait as idle time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.licenseChecker != null) {
                    activity.pendingLicenseOk = activity.licenseChecker;
                    activity.licenseChecker = null;
                    activity.pendingLicenseOk.checkAccess(activity);
                }
                else if (activity.pendingLicense == null) {
                    // Adds 90 to tamperLevel when no check is active or paused. With the per-frame
                    // increment, this pushes the level past the thresholds used in drawFrame and
                    // requestDraw much sooner.
                    tamperLevel += (activity.pendingLicenseOk == null) ? 90 : 0;
                }
            }
        }, 30000);

        holder.addCallback(this);
        // Keeps focus off the surface so key events reach other views and the activity.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;   // Delegate to activity
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;   // Delegate to activity
    }

    public synchronized int drawFrame(Canvas canvas) {
        
        if (activity.pendingLicense == null && activity.licenseChecker == null && activity.pendingLicenseOk == null)
            tamperLevel++;
        
        // True on the first frame, after shutdown, or after surfaceChanged reports a size that
        // differs from the bitmap's.
        boolean changed = (frame == null || width != frame.getWidth() || height != frame.getHeight());
        if (changed) {
            if (frame != null) { frame.recycle(); frame = null; }
            if (width > 0 && height > 0) {
                try {
                    // RGB_565 at surface size; if allocation fails, frame stays null and this call
                    // returns 0.
                    frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    frame.eraseColor(Color.BLACK);
                }
                catch (Exception e) { frame = null; }
            }
            // A square surface counts as landscape, here and in requestDraw.
            Rect rect = (width >= height) ? landscapeRect : portraitRect;
            setScreenRect(rect, width < height);
            // Resetting lastResult makes requestDraw recompute destRect for the new size.
            lastResult = 0;
        }

        // The activity draws into the bitmap and returns the picture size, with the width in the
        // low 16 bits and the height in the high bits, or 0 when nothing was drawn.
        int result = (frame != null) ? activity.drawFrame(frame, false, changed) : 0;
        // The checker moves to pendingLicense before checkAccess, so it is started only once even
        // though this runs every frame.
        if (activity.licenseChecker != null) {
            activity.pendingLicense = activity.licenseChecker;
            activity.licenseChecker = null;
            activity.pendingLicense.checkAccess(activity);
        }

        // With a null canvas, as requestDraw passes, only rendering and check handling happen here.
        if (result != 0 && canvas != null)
            canvas.drawBitmap(frame, 0, 0, null);
        
        // tamperLevel grows by one per frame while all three check fields are null, so after 16
        // such frames every later frame calls restartFrameLoop.
        if (tamperLevel > 15) activity.restartFrameLoop();
        return result;
    }

    public synchronized void requestDraw() {
        
        // Quit once either counter has run past its limit
        if (((activity.tamperCounter > 147) ? 50 : 73) - ((tamperLevel > 119) ? 128 : 56) < 0) {
            activity.finish();
        }

        int result = drawFrame(null);
        if (result == 0) return;

        Rect rect = (width >= height) ? landscapeRect : portraitRect;
        if (result != lastResult) {
            // For example, a result of 0x00F00140 gives w = 320 and h = 240.
            int w = (0xFFFF & result), h = (result >> 16);

            int l = 0, t = 0;
            if (rect != null) {
                // Centers the picture in the rectangle. A 0,0,800x480 rectangle with w = 320 gives
                // l = (800 - 320) >> 1 = 240.
                l = rect.left + ((rect.width() - w) >> 1); t = rect.top + ((rect.height() - h) >> 1);
            }
            else {
                // Without a rectangle the picture is centered horizontally. In portrait the
                // vertical offset is based on the scaled picture height: a 480x800 surface with a
                // 320x240 picture gives 480*240/320 = 360, so t = (360 - 240) >> 1 = 60.
                l = (width - w) >> 1; t = ((width >= height ? height : (width * h / w)) - h) >> 1;
            }

            destRect = new Rect(l, t, l + w, t + h);
            lastResult = result;
            // A new size forces three full-canvas repaints, replacing pixels left from the old
            // layout.
            clearFrames = 3;
        }

        // The surface is not ready for drawing yet; the next request draws instead.
        if (holder.isCreating()) return;

        Canvas c = holder.lockCanvas();
        if (c == null) return;

        if (activity.tamperCounter > 93) {
            activity.finish();
        }

        if (scaled) c.scale(scaleX, scaleY, c.getWidth() / 2, c.getHeight() / 2);
        try {
            // During clear posts, the canvas is blacked out when a screen rectangle is set, or
            // otherwise the whole bitmap is drawn so the area outside destRect is repainted.
            if (clearFrames > 0) {
                if (rect != null) c.drawColor(Color.BLACK);
                else if (frame != null) c.drawBitmap(frame, 0, 0, null);
                clearFrames--;
            }

            if (frame != null) {
                // The source and destination use the same coordinates, so the bitmap is laid out
                // in surface pixels and only the picture area is copied.
                if (rect != null) c.drawBitmap(frame, rect, rect, null);
                else c.drawBitmap(frame, destRect, destRect, null);
            }
            holder.unlockCanvasAndPost(c);
        }
        catch(Exception e) {}
        
        if (activity.pendingLicense == null && activity.pendingLicenseOk == null && activity.licenseChecker == null)
            activity.tamperCounter++;
    }

    public synchronized void setScreenRect(Rect rect, boolean isPortrait) {
        if (rect != null) {
            // Masking with 0xfffffff0 rounds each edge down to a multiple of 16, so left 37
            // becomes 32 and right 810 becomes 800.
            Rect tmp = new Rect(rect.left & 0xfffffff0, rect.top & 0xfffffff0,
                    rect.right & 0xfffffff0, rect.bottom & 0xfffffff0);
            // A rectangle that is empty or negative after rounding becomes null, and drawing falls
            // back to centering on destRect.
            rect = (tmp.left >= 0 && tmp.top >= 0 && tmp.width() > 0 && tmp.height() > 0) ? tmp : null;
        }

        if (isPortrait) portraitRect = rect; else landscapeRect = rect;
        clearFrames = 3;

        // Parsed as (width < height) != isPortrait, so only the rectangle for the current
        // orientation reaches the native side.
        if (width < height != isPortrait) return;
        if (rect != null) activity.jniSetFrame(rect.left, rect.top, rect.width(), rect.height());
        else activity.jniSetFrame(0, 0, 0, 0);
    }

    public synchronized void shutdown() {
        // Frees the bitmap; the next drawFrame allocates a fresh one because frame is null.
        if (frame != null) { frame.recycle(); frame = null; }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the size is stored, and the bitmap is rebuilt on the next drawFrame.
        this.width = width; this.height = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

}
