/*
 * Renders emulator frames on an OpenGL ES 2 surface only when asked, calling
 * MainActivity.drawFrame on the GL thread. requestDraw sets a flag and requests a render, so
 * repeated requests before the frame is drawn collapse into one. Native calls set up the GL state
 * and place the picture inside the rectangle stored by setScreenRect for the current orientation.
 */
package com.dalbenor.emulib;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

class GLESView extends GLSurfaceView implements FrameHost
{
	private MainActivity activity;
	private Rect landscapeBounds;
	private Rect portraitBounds;
	/**
	 * Volatile because it is set by callers of requestDraw and cleared on the GL thread.
	 */
	private volatile boolean frameRequested;
	private int frameResult;
	
	public GLESView(MainActivity activity)
	{
		super(activity);

		this.activity = activity;
		landscapeBounds = null;
		portraitBounds = null;
		frameRequested = false;

		setEGLContextClientVersion(2);
		setEGLConfigChooser(false);		
		setRenderer(new GLRenderer());
		// Frames are drawn only after requestRender, never continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	public void requestDraw()
	{
		if (!frameRequested)
		{
			frameRequested = true;
			requestRender();
			// Block until pending GL work has completed
			((EGL10)EGLContext.getEGL()).eglWaitGL();
		}
	}
	
	private static native void jniInitGLES();
	private static native void jniResizeGLES(int width, int height);
	private static native void jniMoveGLES(int xOffset, int yOffset, int width, int height);
	
	public void setScreenRect(Rect rect, boolean isPortrait)
	{
		if (isPortrait)
			portraitBounds = rect;
		else
			landscapeBounds = rect;
	}
	
	private class GLRenderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onDrawFrame(GL10 gl)
		{
			frameResult = activity.drawFrame(null, false, false);
			frameRequested = false;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{
			frameResult = 0;
			jniResizeGLES(width, height);			
			// A square surface counts as landscape; without a stored rectangle the picture is
			// placed with all zeros, and a rectangle set later is applied only at the next surface
			// change.
			Rect bounds = width >= height ? landscapeBounds : portraitBounds;
			if (bounds != null)
				jniMoveGLES(bounds.left, bounds.top, bounds.width(), bounds.height());
			else
				jniMoveGLES(0, 0, 0, 0);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			frameResult = 0;
			jniInitGLES();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning false lets keys pass on to the activity.
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}
}
