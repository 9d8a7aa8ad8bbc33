package com.dalbenor.emulib;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * The layer over the emulator screen: the backdrop picture below the game screen and, while
 * enabled, the virtual keyboard, whose touches go to the core.
 */
public class OnScreenControls extends View
{
  private Drawable backdrop, keyboard;
  private Rect landscapeKeyboard, portraitKeyboard;
  private int screenHeight;
  private boolean hidden, clickSound;

  public OnScreenControls(MainActivity activity, int keyboardResId, int backdropResId)
  {
    super(activity);
    setKeyboard(keyboardResId);
    setBackdrop(backdropResId);
  }

  public void setHidden(boolean hidden) { this.hidden = hidden; invalidate(); }
  public void setClickSound(boolean enable) { clickSound = enable; }

  public void setBackdrop(int resId)
  {
    backdrop = resId != 0? getResources().getDrawable(resId) : null;
    invalidate();
  }

  public void setBackdrop(String path)
  {
    backdrop = Drawable.createFromPath(path);
    invalidate();
  }

  public void setKeyboard(int resId)
  {
    keyboard = resId != 0? getResources().getDrawable(resId) : null;
    invalidate();
  }

  /** Sets the keyboard's place in landscape and portrait; null puts it below the screen */
  public void setKeyboardRects(Rect landscape, Rect portrait)
  {
    landscapeKeyboard = landscape;
    portraitKeyboard = portrait;
    invalidate();
  }

  /** Sets the height of the game screen in portrait, below which the backdrop and keyboard go */
  public void setScreenHeight(int height)
  {
    screenHeight = height;
    postInvalidate();
  }

  /** The keyboard's own rectangle, else the space below the screen (the lower half in landscape) */
  private Rect keyboardRect()
  {
    boolean portrait = getHeight() > getWidth();
    Rect rect = portrait? portraitKeyboard : landscapeKeyboard;
    // Until setScreenHeight is called, screenHeight is 0 and a portrait keyboard covers the whole
    // view. Example: a 1080x1920 portrait view with screenHeight 810 gets 0,810-1080,1920, and a
    // 1920x1080 landscape view gets 0,540-1920,1080.
    return rect != null? rect : new Rect(0, portrait? screenHeight : getHeight()/2, getWidth(), getHeight());
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if(hidden) return;
    // The backdrop shows only in portrait, in the space below the game screen.
    if((backdrop != null) && (getHeight() > getWidth()))
    { backdrop.setBounds(0, screenHeight, getWidth(), getHeight()); backdrop.draw(canvas); }
    if(isEnabled() && (keyboard != null))
    { keyboard.setBounds(keyboardRect()); keyboard.draw(canvas); }
  }

  /** A touch on the keyboard goes to the core, at its place on the keyboard picture */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    Rect rect = keyboardRect();
    int action = event.getActionMasked();
    // The rectangle is needed first, because an empty one refuses the touch here; its width and
    // height are divisors below.
    if(hidden || !isEnabled() || (keyboard == null) || rect.isEmpty()) return false;
    // Only a DOWN must land on the keyboard. Later events of the same gesture are kept even off
    // it, so its UP still reaches the core.
    if((action == MotionEvent.ACTION_DOWN) && !rect.contains((int)event.getX(), (int)event.getY())) return false;
    // MOVE and other events are consumed without reaching the core.
    if((action != MotionEvent.ACTION_DOWN) && (action != MotionEvent.ACTION_UP)) return true;
    if(clickSound && (action == MotionEvent.ACTION_DOWN)) playSoundEffect(SoundEffectConstants.CLICK);
    // Maps view pixels onto picture pixels. Example: a 200-wide picture drawn 1000 wide turns a
    // touch 500 right of rect.left into x=100.
    jniKeyboard(((int)event.getX() - rect.left) * keyboard.getIntrinsicWidth() / rect.width(),
                ((int)event.getY() - rect.top) * keyboard.getIntrinsicHeight() / rect.height(),
                action == MotionEvent.ACTION_DOWN);
    return true;
  }

  /** Keys and motions go to the emulator: a View would take confirm keys even while disabled */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) { return false; }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) { return false; }

  /** Passes a touch on the keyboard picture (its pixels) to the core */
  private static native void jniKeyboard(int x, int y, boolean down);
}
