/*
 * Lets the user place and size the overlay control buttons, the emulated screen area and an
 * optional keyboard image, with separate layouts for landscape and portrait, and saves them to
 * shared preferences. onCreate reads the preferences, builds both button sets and default
 * rectangles through applyOverlayShape, then applies saved positions on top. A full-screen
 * TextView paints everything through drawOverlay and sends touches to handleTouch, which works
 * with the ScaleGestureDetector callbacks through the shared selectedIndex, drag offsets and
 * scaleBaseSize. Rotation swaps which button array and rectangles are active, and back or home
 * writes every setting back, storing rectangles as 1/4096 fractions of the display sides.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Implements the pinch listener itself so the scale callbacks can read and change the same
 * selection and rectangle fields that handleTouch uses.
 */
public class LayoutEditor extends Activity
   implements
      ScaleGestureDetector.OnScaleGestureListener
   {

   /**
    * NOBTN, SCREEN_BUTTON and KEYBOARD_BUTTON are values of selectedIndex; the rest are overlay
    * shape modes. Modes CUE_OVERLAY and above draw the drawable fully transparent and show dotted
    * outlines instead.
    */
   public static final int
      NOBTN=              -1,
      SCREEN_BUTTON=     100,
      KEYBOARD_BUTTON=   101,
      AUTO_OVERLAY=        0,
      SEMI_OVERLAY=        1,
      ROUND_OVERLAY=       2,
      THIN_OVERLAY=        3,
      NO_OVERLAY=          4,
      CUE_OVERLAY=         5,
      DOT_OVERLAY=         6;

   /**
    * Dash patterns are on/off lengths in pixels: long dashes for anchor lines and the lower screen
    * edge, dots for cue mode, sparse dots for DOT_OVERLAY.
    */
   private final DashPathEffect dashLongEffect= new DashPathEffect(new float[]{6,6},0);
   private final DashPathEffect dotEffect= new DashPathEffect(new float[]{1,2},0);
   private final DashPathEffect sparseDotEffect= new DashPathEffect(new float[]{1,4},0);
   

   /**
    * Receives every touch event first in handleTouch, so a pinch can run while ACTION_MOVE drags
    * are handled by hand.
    */
   private ScaleGestureDetector scaleDetector; // Touch Zoom

   private int overlayAlpha;
   private int overlayShape;
   /**
    * Two independent arrays built from the same drawable; activeButtons aliases one of them
    * according to orientation.
    */
   private OvrButton[] landscapeButtons;
   private OvrButton[] portraitButtons;
   private OvrButton[] activeButtons;
   private LayerDrawable overlayDrawable;
   /**
    * screenRect and keyboardRect alias the landscape or portrait rectangle. Code compares them by
    * identity to know which "Set" flag to raise.
    */
   private Rect screenRect;
   private Rect keyboardRect;
   private Rect landscapeScreenRect;
   private Rect portraitScreenRect;
   /**
    * A Set flag becomes true once the rectangle is dragged, pinched or loaded from preferences. It
    * picks the brighter drawing style and decides whether onBackPressed saves or removes the keys.
    */
   private boolean landscapeScreenRectSet;
   private boolean portraitScreenRectSet;
   private Rect landscapeKeyboardRect;
   private Rect portraitKeyboardRect;
   private boolean landscapeKeyboardRectSet;
   private boolean portraitKeyboardRectSet;
   private FrameLayout rootLayout;
   private TextView overlayView;

   private boolean showBackdrop;
   private boolean hideActionBar;
   private Bitmap backdropBitmap;
   private Bitmap keyboardBitmap;

   /**
    * Holds NOBTN, an index into activeButtons, SCREEN_BUTTON or KEYBOARD_BUTTON.
    */
   private int selectedIndex;
   /**
    * Distance from the touch point to the selected item's top-left corner, so dragging keeps the
    * grabbed point under the finger.
    */
   private int dragOffsetX;
   private int dragOffsetY;
   /**
    * Non-zero only while a pinch is in progress; handleTouch uses it to suppress rectangle
    * dragging and drawOverlay to draw selection corners.
    */
   private int scaleBaseSize;
   private float scaleStartSpan;
   /**
    * Display sides read in onCreate; both the load and the save of rectangle fractions scale by
    * them.
    */
   private int screenLongSide;
   private int screenShortSide;


   /**
    * Rebuilds the overlay drawable, both button arrays and all default rectangles for the given
    * mode, and clears the selection and every Set flag, so it also acts as a reset.
    */
   private void applyOverlayShape(int shape)
   {
      int rid= 0;
      switch(shape)
      {
         case THIN_OVERLAY:
            rid= R.drawable.controls_contour;
            break;
         case ROUND_OVERLAY:
            rid= R.drawable.controls_round;
            break;
         case SEMI_OVERLAY:
            rid= R.drawable.controls_mirek;
            break;
         default:
            rid= R.drawable.controls;
            break;
         // NO_OVERLAY leaves rid at 0 so the code below tries the user's Controls.png from the
         // data directory first. CUE and DOT modes fall to the default drawable and are hidden by
         // alpha instead.
         case NO_OVERLAY:
            rid= 0;
            break;
      }
      if(rid==0)
      {
         overlayDrawable= OvrButton.loadOverlay(this,new EMULib(this).getDataDir()+"/Controls.png");
         // Falls back to the built-in drawable when no custom image loads, so overlayDrawable is
         // non-null after this block.
         if(overlayDrawable==null) rid= R.drawable.controls;
      }
      if(rid!=0)
         overlayDrawable=(LayerDrawable)getResources().getDrawable(rid).getConstantState().newDrawable(getResources());
      overlayDrawable.mutate();
        
      // Percent opacity to 0..255: 60 gives 255*60/100 = 153. Cue and dot modes use 0 so only the
      // outlines show.
      overlayDrawable.setAlpha(
         (CUE_OVERLAY<=shape)?0:(255*overlayAlpha/100)
      );
      // Before the first layout the root view reports 0 size, so the display size stands in to
      // give the buttons real bounds.
      int w= rootLayout.getWidth(),h= rootLayout.getHeight();
      if(w<=0) w= getWindowManager().getDefaultDisplay().getWidth();
      if(h<=0) h= getWindowManager().getDefaultDisplay().getHeight();
      overlayDrawable.setBounds(0,0,w,h);
      // Creating twice gives separate button objects, so moving a button in one orientation does
      // not move it in the other.
      landscapeButtons= OvrButton.createButtons(this,overlayDrawable);
      portraitButtons= OvrButton.createButtons(this,overlayDrawable);
      activeButtons=(w>h)?landscapeButtons:portraitButtons;

      selectedIndex= NOBTN;

      // width and height keep the actual display size so the starting orientation can be picked
      // after w and h are reused below.
      int shortSide,longSide,width,height; width=w; height=h;
      if(w<h)
      {
         shortSide= w;
         longSide= h;
      }
      else
      {
         shortSide= h;
         longSide= w;
      }

      // Default rectangles are computed from the short and long sides, so they fit either
      // orientation. Portrait: full width at the top with 4:3 shape, e.g. 1080 wide gives
      // 1080x810. Landscape: full height, width 4/3 of it, centered, e.g. 1080x1920 gives left
      // 240, right 1680.
      landscapeScreenRectSet= portraitScreenRectSet= false;
      portraitScreenRect= new Rect(0,  0, shortSide,  3*shortSide/4);
      rid= 4*shortSide/3;
      landscapeScreenRect= new Rect((longSide-rid)/2,  0, (longSide+rid)/2,  shortSide);

      landscapeKeyboardRectSet= portraitKeyboardRectSet= false;
      // Without a keyboard image the keyboard rectangles are empty, and drawing, hit testing and
      // saving all skip the keyboard.
      if(keyboardBitmap==null)
      {
         portraitKeyboardRect= new Rect(0,0,0,0);
         landscapeKeyboardRect= new Rect(0,0,0,0);
      }
      else
      {
         // Portrait keyboard is fitted to the short side by aspect, capped at a third of the long
         // side, centered horizontally, with its top at mid-screen. A 800x400 image on 1080x1920
         // gives h=540 (cap 640), w=1080, rect (0,960,1080,1500).
         h= shortSide*keyboardBitmap.getHeight()/keyboardBitmap.getWidth(); rid= longSide/3;
         if(h>rid) h= rid;
         w= h*keyboardBitmap.getWidth()/keyboardBitmap.getHeight(); rid= (shortSide-w)/2;
         portraitKeyboardRect= new Rect(
            rid,  longSide/2, rid+w,   longSide/2+h
         );
         // In the landscape case h holds the width and w the left edge. Height is half the short
         // side, width follows the aspect, and the rect is centered horizontally and raised 32 px
         // from the bottom. The same 800x400 image gives (420,508,1500,1048).
         rid= shortSide/2;
         h= rid*keyboardBitmap.getWidth()/keyboardBitmap.getHeight();
         w= (longSide-h)/2;
         landscapeKeyboardRect= new Rect(
            w, rid-32,
            w+h, shortSide-32
         );
      }

      // width and height still hold the display size here, since w and h were reused above.
      screenRect=(width>=height)?landscapeScreenRect:portraitScreenRect;
      keyboardRect=(width>=height)?landscapeKeyboardRect:portraitKeyboardRect;
   }

  
   @Override
   public void onScaleEnd(ScaleGestureDetector detector)
   {
      // Zero marks the pinch as over; the redraw removes the selection corners.
      scaleBaseSize= 0;
      overlayView.invalidate();
   }

   @Override
   public boolean onScaleBegin(ScaleGestureDetector detector)
   {
      // Returning false makes the detector ignore a pinch that did not start on a selected item.
      if(selectedIndex<0) return false;
      scaleStartSpan= detector.getCurrentSpan();
      // The base is a width in pixels for the two rectangles, but a button's scale value for
      // buttons; only buttons use it for ratios in onScale.
      scaleBaseSize=
         (selectedIndex==SCREEN_BUTTON)?screenRect.width():
         (selectedIndex==KEYBOARD_BUTTON)?keyboardRect.width():
         activeButtons[selectedIndex].scale;
      return true;
   }

   @Override
   public boolean onScale(ScaleGestureDetector detector)
   {
      int w;
      int h;
      // Change in finger spread since the previous handled event, per axis. Returning true below
      // makes the detector reset its previous span, so each delta is applied once.
      int dx= (int)(detector.getCurrentSpanX()-detector.getPreviousSpanX());
      int dy= (int)(detector.getCurrentSpanY()-detector.getPreviousSpanY());
      if(0<=selectedIndex && 0<scaleBaseSize && 0<scaleStartSpan)
      {
         if(selectedIndex==SCREEN_BUTTON)
         {
            // Any pinch on a rectangle counts as a user edit, so it is drawn as set and saved on
            // exit.
            if(screenRect==landscapeScreenRect)
               landscapeScreenRectSet= true;
            else
               portraitScreenRectSet= true;
            // Width and height each follow the finger spread on their own axis and are clamped to
            // 256..2048 px. They are then halved so the rectangle resizes about its own center.
            w= screenRect.width()+dx;
            // Example: width 1440 with dx=20 gives 1460, halved to 730, so the new rect spans
            // centerX-730 to centerX+730.
            h= screenRect.height()+dy;
            if(w<256) w= 256;
            else if(w>2048) w= 2048;
            w/= 2;
            if(h<256) h= 256;
            else if(h>2048) h= 2048;
            h/= 2;
            screenRect.set(
               screenRect.centerX()-w,  screenRect.centerY()-h,
               screenRect.centerX()+w,  screenRect.centerY()+h
            ); 
         }
         else if(selectedIndex==KEYBOARD_BUTTON)
         {
            if(keyboardRect==landscapeKeyboardRect)
               landscapeKeyboardRectSet= true;
            else
               portraitKeyboardRectSet= true;
            // Same per-axis resize, clamp and center rule as for the screen rectangle.
            w= keyboardRect.width()+dx;
            h= keyboardRect.height()+dy;
            if(w<256) w= 256;
            else if(w>2048) w= 2048;
            w/= 2;
            if(h<256) h= 256;
            else if(h>2048) h= 2048;
            h/= 2;
            keyboardRect.set(
               keyboardRect.centerX()-w,  keyboardRect.centerY()-h,
               keyboardRect.centerX()+w,  keyboardRect.centerY()+h
            ); 
         }
         else
         {
            // Buttons scale by the span ratio since the pinch began, clamped to 30..300: base 100,
            // start span 200, current span 300 gives 150.
            w= (int)(scaleBaseSize*detector.getCurrentSpan()/scaleStartSpan);
            if(w<30) w= 30;
            else if(w>300) w= 300;
            activeButtons[selectedIndex].setScale(w);
         }
         overlayView.invalidate();
      }
      // Consumes the event only while something is selected.
      return 0<=selectedIndex;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Preference keys read here match the ones written in onBackPressed.
      SharedPreferences cfg= EMULib.getPreferences(this);
      showBackdrop= cfg.getBoolean("ShowDecorum",true);
      hideActionBar= cfg.getBoolean("CfgHideBar",true);
      selectedIndex= NOBTN;
      scaleBaseSize= 0;
      backdropBitmap= null;
      keyboardBitmap= null;

      scaleDetector= new ScaleGestureDetector(this,this);
      // The inflated layout's foreground drawable is taken and cleared, so the layout itself
      // paints no overlay; applyOverlayShape later installs the drawable drawOverlay paints.
      rootLayout=(FrameLayout)LayoutInflater.from(this).inflate(R.layout.main,null);
      overlayDrawable=(LayerDrawable)rootLayout.getForeground();
      rootLayout.setForeground(null);
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && hideActionBar)
      {
         // requestFeature must come before setContentView, which happens at the end of this
         // method. The semi-transparent bar lets the layout show beneath it.
         getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
         getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#40000000")));
      }
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
         getActionBar().setDisplayHomeAsUpEnabled(true);
      if(new EMULib(this).isTelevision())
         EMULib.setWindowPadding(this,cfg.getBoolean("AddOverscan",true));
      // Sensor orientation lets the user rotate and edit both the landscape and the portrait
      // layout in one session.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

      try
      {
         // Backdrop and keyboard image names come from the application's meta-data. The backdrop
         // falls back to the intent's "Mode" extra and resolves to drawable "back_<name>", the
         // keyboard to "keyboard_<name>".
         Bundle meta= getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA).metaData;
         String image= (meta==null)?null:meta.getString("backdrop");
         String keybd= (meta==null)?null:meta.getString("keyboard");
         Bundle extra= getIntent().getExtras();
         if(image==null && extra!=null)
            image= extra.getString("Mode");
         int id=(image==null)?0:getResources().getIdentifier("back_" + image,"drawable",getPackageName());
         if(id==0) backdropBitmap= null;
         else
         {
            BitmapFactory.Options opt= new BitmapFactory.Options(); 
            // inScaled=false decodes at the image's own pixel size; the drawing code scales by the
            // bitmap's width and height.
            opt.inScaled= false;
            backdropBitmap= BitmapFactory.decodeResource(getResources(),id,opt);
         }
         id=(keybd==null)?0:getResources().getIdentifier("keyboard_"+keybd,"drawable",getPackageName());
         if(id==0) keyboardBitmap= null;
         else
         {
            BitmapFactory.Options opt= new BitmapFactory.Options(); 
            opt.inScaled= false;
            keyboardBitmap= BitmapFactory.decodeResource(getResources(),id,opt);
         }
      }
      catch(Exception e)
      {
      }

      // Unparsable opacity falls back to 60 percent.
      try { overlayAlpha= Integer.parseInt(cfg.getString("CfgOVERLAY","60")); }
      catch(Exception e) { overlayAlpha= 60; }
      // "invisible" and "cues" are the stored forms of DOT_OVERLAY and CUE_OVERLAY; other values
      // are parsed as the mode number, 0 on failure.
      String s= cfg.getString("CfgOVRSHAPE","0");
      if(s.equals("invisible"))
         overlayShape= DOT_OVERLAY;
      else if(s.equals("cues"))
         overlayShape= CUE_OVERLAY;
      else
         try { overlayShape= Integer.parseInt(s); }
         catch(Exception e) { overlayShape= 0; }
      // Must run before the loops below, which read the arrays and default rectangles it creates.
      applyOverlayShape(overlayShape);

      // Loop stops at the first null entry. Keys are CfgL or CfgP, then X, Y, W, H or S, an
      // underscore and the button name; stored values replace the defaults from createButtons.
      for(int i=0;landscapeButtons[i]!=null;i++)
      {
         landscapeButtons[i].posX= cfg.getInt("CfgLX_"+landscapeButtons[i].name,landscapeButtons[i].posX);
         landscapeButtons[i].posY= cfg.getInt("CfgLY_"+landscapeButtons[i].name,landscapeButtons[i].posY);
         landscapeButtons[i].width= cfg.getInt("CfgLW_"+landscapeButtons[i].name,landscapeButtons[i].width);
         landscapeButtons[i].height= cfg.getInt("CfgLH_"+landscapeButtons[i].name,landscapeButtons[i].height);
         // Negative positions are anchored to the right or bottom edge, so gravity is rebuilt from
         // the sign of each coordinate.
         landscapeButtons[i].gravity= ((landscapeButtons[i].posX<0)?Gravity.RIGHT:Gravity.LEFT)
                               |((landscapeButtons[i].posY<0)?Gravity.BOTTOM:Gravity.TOP);
         landscapeButtons[i].setScale(
            cfg.getInt("CfgLS_"+landscapeButtons[i].name,landscapeButtons[i].scale)
         );
         portraitButtons[i].posX= cfg.getInt("CfgPX_"+portraitButtons[i].name,portraitButtons[i].posX);
         portraitButtons[i].posY= cfg.getInt("CfgPY_"+portraitButtons[i].name,portraitButtons[i].posY);
         portraitButtons[i].width= cfg.getInt("CfgPW_"+portraitButtons[i].name,portraitButtons[i].width);
         portraitButtons[i].height= cfg.getInt("CfgPH_"+portraitButtons[i].name,portraitButtons[i].height);
         portraitButtons[i].gravity= ((portraitButtons[i].posX<0)?Gravity.RIGHT:Gravity.LEFT)
                               |((portraitButtons[i].posY<0)?Gravity.BOTTOM:Gravity.TOP);
         portraitButtons[i].setScale(
            cfg.getInt("CfgPS_"+portraitButtons[i].name,portraitButtons[i].scale)
         );
      }

      // Long and short side do not depend on the current orientation, so one stored fraction maps
      // to the same pixels in later runs on the same display.
      int w= getWindowManager().getDefaultDisplay().getWidth();
      int h= getWindowManager().getDefaultDisplay().getHeight();
      int x,y;
      screenLongSide= (w>h)?w:h;
      screenShortSide= (w<h)?w:h;

      // Stored values are 1/4096 fractions: CfgLW=3072 on a 1920 long side gives 1920*3072>>12 =
      // 1440. Multiplication binds before the shift. A missing key gives 0 and keeps the default
      // rectangle.
      w= screenLongSide*cfg.getInt("CfgLW",0)>>12;
      h= screenShortSide*cfg.getInt("CfgLH",0)>>12;
      if(w>0 && h>0)
      {
         x= screenLongSide*cfg.getInt("CfgLX",landscapeScreenRect.left)>>12;
         y= screenShortSide*cfg.getInt("CfgLY",landscapeScreenRect.top)>>12;
         landscapeScreenRect.set(x,y,x+w,y+h);
         landscapeScreenRectSet= true;
      }
      w= screenShortSide*cfg.getInt("CfgPW",0)>>12;
      h= screenLongSide*cfg.getInt("CfgPH",0)>>12;
      if(w>0 && h>0)
      {
         x= screenShortSide*cfg.getInt("CfgPX",portraitScreenRect.left)>>12;
         y= screenLongSide*cfg.getInt("CfgPY",portraitScreenRect.top)>>12;
         portraitScreenRect.set(x,y,x+w,y+h);
         portraitScreenRectSet= true;
      }
      
      w= screenLongSide*cfg.getInt("CfgLKW",0)>>12;
      h= screenShortSide*cfg.getInt("CfgLKH",0)>>12;
      // Saved keyboard placement is used only when a keyboard image exists.
      if(w>0 && h>0 && keyboardBitmap!=null)
      {
         x= screenLongSide*cfg.getInt("CfgLKX",landscapeKeyboardRect.left)>>12;
         y= screenShortSide*cfg.getInt("CfgLKY",landscapeKeyboardRect.top)>>12;
         landscapeKeyboardRect.set(x,y,x+w,y+h);
         landscapeKeyboardRectSet= true;
      }
      w= screenShortSide*cfg.getInt("CfgPKW",0)>>12;
      h= screenLongSide*cfg.getInt("CfgPKH",0)>>12;
      if(w>0 && h>0 && keyboardBitmap!=null)
      {
         x= screenShortSide*cfg.getInt("CfgPKX",portraitKeyboardRect.left)>>12;
         y= screenLongSide*cfg.getInt("CfgPKY",portraitKeyboardRect.top)>>12;
         portraitKeyboardRect.set(x,y,x+w,y+h);
         portraitKeyboardRectSet= true;
      }

      // Full-screen view that paints the overlay below its text, refits the drawable on each
      // layout and routes touches to handleTouch.
      overlayView= new TextView(this)
         {
            @Override protected void onDraw(Canvas canvas)
            {
               drawOverlay(canvas);
               super.onDraw(canvas);
            }
            @Override protected void onLayout(boolean changed,int left,int top,int right,int bottom)
            {
               resizeOverlay(right-left,bottom-top);
               super.onLayout(changed,left,top,right,bottom);
            }
            @Override public boolean onTouchEvent(MotionEvent e)
            {
               if(handleTouch(e)) return true;
               return super.onTouchEvent(e);
            }
         };
      FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(
                                      FrameLayout.LayoutParams.MATCH_PARENT,
                                      FrameLayout.LayoutParams.MATCH_PARENT
                                   );
      overlayView.setLayoutParams(lp);
      // The centered text is drawn after drawOverlay, so it sits on top of the overlay.
      overlayView.setText(R.string.LayoutEditor_Msg);
      overlayView.setGravity(Gravity.CENTER);
      overlayView.setTextColor(Color.WHITE);
      overlayView.setTextSize(11);
      rootLayout.addView(overlayView);
      setContentView(rootLayout);
      rootLayout.requestFocus();
   }

        
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.layout_menu,menu);
      return true;
   }
        
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id= item.getItemId();
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && id==android.R.id.home)
      {
         // Home does the same as back, so the layout is saved either way.
         onBackPressed();
         return true;
      }
      int scalePercent= -1;
      int shape= -1;
      // Reset reapplies the current shape, which rebuilds all buttons and rectangles to defaults.
      if(id==R.id.Reset)
         shape= overlayShape;
      else if(id==R.id.Scale200)
         scalePercent= 200;
      else if(id==R.id.Scale175)
         scalePercent= 175;
      else if(id==R.id.Scale150)
         scalePercent= 150;
      else if(id==R.id.Scale125)
         scalePercent= 125;
      else if(id==R.id.Scale100)
         scalePercent= 100;
      else if(id==R.id.Scale75)
         scalePercent= 75;
      else if(id==R.id.Scale50)
         scalePercent= 50;
      else if(id==R.id.Opacity100)
         overlayAlpha= 100;
      else if(id==R.id.Opacity80)
         overlayAlpha= 80;
      else if(id==R.id.Opacity60)
         overlayAlpha= 60;
      else if(id==R.id.Opacity40)
         overlayAlpha= 40;
      else if(id==R.id.Opacity20)
         overlayAlpha= 20;
      else if(id==R.id.Opacity10)
         overlayAlpha= 10;
      else if(id==R.id.Shape0)
         shape= AUTO_OVERLAY;
      else if(id==R.id.Shape1)
         shape= SEMI_OVERLAY;
      else if(id==R.id.Shape2)
         shape= ROUND_OVERLAY;
      else if(id==R.id.Shape3)
         shape= THIN_OVERLAY;
      else if(id==R.id.Shape4)
         shape= NO_OVERLAY;
      else if(id==R.id.Shape5)
         shape= CUE_OVERLAY;
      else if(id==R.id.Shape6)
         shape= DOT_OVERLAY;
      else
         return super.onOptionsItemSelected(item);
      // Shape changes rebuild everything through applyOverlayShape; opacity choices only set
      // overlayAlpha, which resizeOverlay applies below.
      if(0<=shape)
      {
         overlayShape= shape;
         applyOverlayShape(shape);
      }
      // Scale presets change only the buttons of the current orientation.
      if(0<=scalePercent)
         for(OvrButton button:activeButtons)
            if(button!=null) button.setScale(scalePercent);
      resizeOverlay(rootLayout.getWidth(),rootLayout.getHeight());
      return true;
   }
        
   /**
    * Paints, in order: portrait backdrop, screen rectangle, keyboard rectangle, buttons, anchor
    * lines with names, then selection corners during a pinch.
    */
   private void drawOverlay(Canvas canvas)
   {
      int w= canvas.getWidth();
      int h= canvas.getHeight();
      int x,y,d;
      Paint paint= new Paint();
      Path path= new Path();
      // Backdrop appears only in portrait, starting under the 4:3 screen area at y=3w/4 with
      // height kept by aspect; w=1080 puts it at y=810.
      if(showBackdrop && backdropBitmap!=null && h>w)
      {
         d= w*backdropBitmap.getHeight()/backdropBitmap.getWidth();
         y= 3*w/4;
         paint.setFilterBitmap(true);
         canvas.drawBitmap(backdropBitmap,null,new RectF(0,y,w,y+d),paint);
      }
      // A rectangle at its default position gets a faint fill. Once set it gets a brighter fill, a
      // solid top half outline and a dashed bottom half, split at centerY.
      if(screenRect==landscapeScreenRect
         ?!landscapeScreenRectSet
         :!portraitScreenRectSet
      )
      {
         paint.setColor(0x1040BFBF);
         canvas.drawRect(screenRect,paint);
      }
      else
      {
         y= screenRect.centerY();
         paint.setColor(0x3080FFFF);
         canvas.drawRect(screenRect,paint);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(5);
         paint.setColor(0xFF80FFFF);
         path.moveTo(screenRect.left,y);
         path.lineTo(screenRect.left,screenRect.top);
         path.lineTo(screenRect.right,screenRect.top);
         path.lineTo(screenRect.right,y);
         canvas.drawPath(path,paint);
         paint.setPathEffect(dashLongEffect);
         path.reset();
         path.moveTo(screenRect.left,y);
         path.lineTo(screenRect.left,screenRect.bottom);
         path.lineTo(screenRect.right,screenRect.bottom);
         path.lineTo(screenRect.right,y);
         canvas.drawPath(path,paint);
         paint.setStyle(Paint.Style.FILL_AND_STROKE);
         paint.setStrokeWidth(0);
         paint.setPathEffect(null);
      }
      paint.setColor(Color.WHITE);
      canvas.drawText("SCREEN",screenRect.centerX(),screenRect.centerY(),paint);
      if(keyboardBitmap!=null)
      {
         if(keyboardRect==landscapeKeyboardRect
            ?!landscapeKeyboardRectSet
            :!portraitKeyboardRectSet
         )
         {
            paint.setColor(0x10BFBF40);
            canvas.drawRect(keyboardRect,paint);
         }
         else
         {
            paint.setColor(0x30FFFF80);
            canvas.drawRect(keyboardRect,paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(0xFFFFFF80);
            canvas.drawRect(keyboardRect,paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0);
         }
         paint.setColor(Color.WHITE);
         canvas.drawText("KEYBOARD",keyboardRect.centerX(),keyboardRect.centerY(),paint);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(Color.WHITE);
      // Cue and dot modes, or a missing drawable, draw each button as a dotted outline; otherwise
      // the drawable is painted at the chosen opacity.
      if(CUE_OVERLAY<=overlayShape || overlayDrawable==null)
      {
         paint.setPathEffect((DOT_OVERLAY<=overlayShape)?sparseDotEffect:dotEffect);
         for(OvrButton button:activeButtons)
            if(button!=null)
            {
               x= button.getX();
               y= button.getY();
               canvas.drawRect(x,y,x+button.width,y+button.height,paint);
            }
      }
      else
      {
         overlayDrawable.setAlpha(255*overlayAlpha/100);
         overlayDrawable.draw(canvas);
      }
      // Each button gets dashed lines from 15 px off its center to the edges it is anchored to,
      // showing the gravity that decides which edge the position counts from.
      for(OvrButton button:activeButtons)
         if(button!=null)
         {
            x= button.getX()+button.width/2;
            y= button.getY()+button.height/2;
            paint.setPathEffect(dashLongEffect);
            path.reset();
            if((button.gravity&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT)
            {
               path.moveTo(x-15,y);
               d= w;
            }
            else
            {
               path.moveTo(x+15,y);
               d= 0;
            }
            path.lineTo(d,y);
            if((button.gravity&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM)
            {
               path.moveTo(x,y-15);
               path.lineTo(x,h);
            }
            else
            {
               path.moveTo(x,y+15);
               path.lineTo(x,0);
            }
            canvas.drawPath(path,paint);
            if(button.name!=null)
            {
               paint.setPathEffect(null);
               canvas.drawText(button.name.toUpperCase(),x,y-5,paint);
            }
         }
      paint.setPathEffect(null);
      // Corners are drawn only for a button being pinched; the index bound check leaves out the
      // SCREEN_BUTTON and KEYBOARD_BUTTON codes.
      if(0<=selectedIndex && selectedIndex<activeButtons.length && 0<scaleBaseSize)
      {
         OvrButton button= activeButtons[selectedIndex];
         // Each corner is a 20 px L-shaped bracket around the button bounds.
         x= button.getX(); y= button.getY(); w= button.width; h= button.height; d= 20;
         path.reset();
         path.moveTo(x+d,y);
         path.lineTo(x,y);
         path.lineTo(x,y+d);
         path.moveTo(x+w-d,y);
         path.lineTo(x+w,y);
         path.lineTo(x+w,y+d);
         path.moveTo(x+d,y+h);
         path.lineTo(x,y+h);
         path.lineTo(x,y+h-d);
         path.moveTo(x+w-d,y+h);
         path.lineTo(x+w,y+h);
         path.lineTo(x+w,y+h-d);
         canvas.drawPath(path,paint);
      }
   }

   private boolean handleTouch(MotionEvent e)
   {
      // Every event goes to the pinch detector first, so pinches work whether or not the code
      // below consumes the event.
      scaleDetector.onTouchEvent(e);
      switch(e.getAction())
      {
         // Lifting the finger ends the selection; the next touch hit-tests again.
         case MotionEvent.ACTION_UP:
            if(0<=selectedIndex)
            {
               selectedIndex= NOBTN;
               return true;
            }
            break;
         case MotionEvent.ACTION_DOWN:
            // Hit testing order sets priority: buttons first, then keyboard, then screen, so a
            // button over the screen area is grabbed before the screen.
            if(selectedIndex<0)
            {
              selectedIndex= findButtonAt((int)e.getX(),(int)e.getY());
              if(0<=selectedIndex)
              {
                dragOffsetX= (int)e.getX()-activeButtons[selectedIndex].getX();
                dragOffsetY= (int)e.getY()-activeButtons[selectedIndex].getY();
              }
            }
            if(selectedIndex<0 && keyboardBitmap!=null && keyboardRect.contains((int)e.getX(),(int)e.getY()))
            {
              selectedIndex= KEYBOARD_BUTTON;
              dragOffsetX= (int)e.getX()-keyboardRect.left;
              dragOffsetY= (int)e.getY()-keyboardRect.top;
            }
            if(selectedIndex<0 && screenRect.contains((int)e.getX(),(int)e.getY()))
            {
              selectedIndex= SCREEN_BUTTON;
              dragOffsetX= (int)e.getX()-screenRect.left;
              dragOffsetY= (int)e.getY()-screenRect.top;
            }
            if(0<=selectedIndex)
               return true;
            break;
         case MotionEvent.ACTION_MOVE:
            if(selectedIndex==SCREEN_BUTTON)
            {
               // While pinching, moves do not drag the rectangles, so resizing does not also shift
               // them; buttons keep following the finger.
               if(0<scaleBaseSize)
                  ;
               else
               {
                  if(screenRect==landscapeScreenRect)
                     landscapeScreenRectSet= true;
                  else
                     portraitScreenRectSet= true;
                  screenRect.offsetTo(
                     (int)e.getX()-dragOffsetX,
                     (int)e.getY()-dragOffsetY
                  );
                  overlayView.invalidate();
               }
            }
            else if(selectedIndex==KEYBOARD_BUTTON)
            {
               if(0<scaleBaseSize)
                  ;
               else
               {
                  if(keyboardRect==landscapeKeyboardRect)
                     landscapeKeyboardRectSet= true;
                  else
                     portraitKeyboardRectSet= true;
                  keyboardRect.offsetTo(
                     (int)e.getX()-dragOffsetX,
                     (int)e.getY()-dragOffsetY
                  );
                  overlayView.invalidate();
               }
            }
            else if(0<=selectedIndex)
            {
               activeButtons[selectedIndex].moveTo(
                  (int)e.getX()-dragOffsetX,
                  (int)e.getY()-dragOffsetY
               );
               overlayView.invalidate();
            }
            if(0<=selectedIndex)
               return true;
            break;
      }
      // Events not consumed above toggle the action bar, which hides it in hidden-bar mode.
      if(hideActionBar && Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
      {
         ActionBar ab= getActionBar();
         if(ab.isShowing())
            ab.hide();
         else
            ab.show();
      }
      return super.onTouchEvent(e);
   }
   
   
   @Override
   public void onConfigurationChanged(Configuration config)
   {
      super.onConfigurationChanged(config);
      // Reattaching the root view and clearing the selection keeps no drag running across a
      // rotation.
      setContentView(rootLayout);
      rootLayout.requestFocus();
      selectedIndex= NOBTN;
      // Each orientation keeps its own rectangles and buttons, so edits made before rotating
      // remain when rotating back.
      screenRect=(config.orientation==Configuration.ORIENTATION_LANDSCAPE)?landscapeScreenRect:portraitScreenRect;
      keyboardRect=(config.orientation==Configuration.ORIENTATION_LANDSCAPE)?landscapeKeyboardRect:portraitKeyboardRect;
      activeButtons=(config.orientation==Configuration.ORIENTATION_LANDSCAPE)?landscapeButtons:portraitButtons;
      resizeOverlay(rootLayout.getWidth(),rootLayout.getHeight());
   }
   
   private void resizeOverlay(int w,int h)
   {
      if(overlayDrawable==null) return;
      // Setting a different size first forces a real bounds change, so the drawable updates even
      // when the new size equals the old.
      overlayDrawable.setBounds(0,0,10,10);
      overlayDrawable.setBounds(0,0,w,h);
      overlayDrawable.setAlpha(
         (CUE_OVERLAY<=overlayShape)?0:(255*overlayAlpha/100)
      );
      // Recomputes pixel positions of the active buttons from their gravity, offsets and scale for
      // the new size.
      OvrButton.layoutButtons(activeButtons);
      overlayView.invalidate();
   }
   
   /**
    * Linear scan up to the first null entry; the lowest index wins where buttons overlap, and -1
    * equals NOBTN.
    */
   int findButtonAt(int x,int y)
   {
      int i;
      for(i=0;activeButtons[i]!=null;i++)
         if(activeButtons[i].contains(x,y))
            return i;
      return -1;
   }
   
   @Override
   public void onWindowFocusChanged(boolean focus)
   {
      // Real layout sizes are known once the window has focus, so the overlay is refit then.
      if(focus) resizeOverlay(rootLayout.getWidth(),rootLayout.getHeight());
   }
   
   /**
    * Returns pixels as 1/4096 fractions of a side, rounded up so that the load in onCreate,
    * (side*value)>>12, gives the same pixels back.
    */
   private static int toFraction(int pixels,int side)
   {
      // Ceiling division: 100 px on a 1080 side stores 380, which loads back as 1080*380>>12 =
      // 100, while floor would store 379 and load 99.
      return -Math.floorDiv(-(pixels<<12),side);
   }

   @Override
   public void onBackPressed()
   {
      // Writes every button's position, size and scale for both orientations, along with opacity
      // and shape.
      SharedPreferences.Editor cfg= EMULib.getPreferences(this).edit();
      for(int i=0;landscapeButtons[i]!=null;i++)
      {
         cfg.putInt("CfgLX_"+landscapeButtons[i].name,landscapeButtons[i].posX);
         cfg.putInt("CfgLY_"+landscapeButtons[i].name,landscapeButtons[i].posY);
         cfg.putInt("CfgLW_"+landscapeButtons[i].name,landscapeButtons[i].width);
         cfg.putInt("CfgLH_"+landscapeButtons[i].name,landscapeButtons[i].height);
         cfg.putInt("CfgLS_"+landscapeButtons[i].name,landscapeButtons[i].scale);
         cfg.putInt("CfgPX_"+portraitButtons[i].name,portraitButtons[i].posX);
         cfg.putInt("CfgPY_"+portraitButtons[i].name,portraitButtons[i].posY);
         cfg.putInt("CfgPW_"+portraitButtons[i].name,portraitButtons[i].width);
         cfg.putInt("CfgPH_"+portraitButtons[i].name,portraitButtons[i].height);
         cfg.putInt("CfgPS_"+portraitButtons[i].name,portraitButtons[i].scale);
      }
      cfg.putString("CfgOVERLAY",Integer.toString(overlayAlpha));
      // DOT and CUE modes are saved as the strings onCreate checks for.
      cfg.putString("CfgOVRSHAPE",(overlayShape==DOT_OVERLAY)?"invisible":(overlayShape==CUE_OVERLAY)?"cues":Integer.toString(overlayShape));
      if(landscapeScreenRectSet)
      {
         // Pixels become 1/4096 fractions of the matching side, the inverse of the load in
         // onCreate. For example, left=480 on a 1920 long side stores 1024.
         cfg.putInt("CfgLX",toFraction(landscapeScreenRect.left,screenLongSide));
         cfg.putInt("CfgLY",toFraction(landscapeScreenRect.top,screenShortSide));
         cfg.putInt("CfgLW",toFraction(landscapeScreenRect.width(),screenLongSide));
         cfg.putInt("CfgLH",toFraction(landscapeScreenRect.height(),screenShortSide));
      }
      else
      {
         // Removing the keys makes the next load see width 0 and keep the default rectangle.
         cfg.remove("CfgLX");
         cfg.remove("CfgLY");
         cfg.remove("CfgLW");
         cfg.remove("CfgLH");
      }
      if(portraitScreenRectSet)
      {
         cfg.putInt("CfgPX",toFraction(portraitScreenRect.left,screenShortSide));
         cfg.putInt("CfgPY",toFraction(portraitScreenRect.top,screenLongSide));
         cfg.putInt("CfgPW",toFraction(portraitScreenRect.width(),screenShortSide));
         cfg.putInt("CfgPH",toFraction(portraitScreenRect.height(),screenLongSide));
      }
      else
      {
         cfg.remove("CfgPX");
         cfg.remove("CfgPY");
         cfg.remove("CfgPW");
         cfg.remove("CfgPH");
      }
      // Keyboard placement is saved only with a keyboard image present; otherwise old values are
      // cleared.
      if(landscapeKeyboardRectSet && keyboardBitmap!=null)
      {
         cfg.putInt("CfgLKX",toFraction(landscapeKeyboardRect.left,screenLongSide));
         cfg.putInt("CfgLKY",toFraction(landscapeKeyboardRect.top,screenShortSide));
         cfg.putInt("CfgLKW",toFraction(landscapeKeyboardRect.width(),screenLongSide));
         cfg.putInt("CfgLKH",toFraction(landscapeKeyboardRect.height(),screenShortSide));
      }
      else
      {
         cfg.remove("CfgLKX");
         cfg.remove("CfgLKY");
         cfg.remove("CfgLKW");
         cfg.remove("CfgLKH");
      }
      if(portraitKeyboardRectSet && keyboardBitmap!=null)
      {
         cfg.putInt("CfgPKX",toFraction(portraitKeyboardRect.left,screenShortSide));
         cfg.putInt("CfgPKY",toFraction(portraitKeyboardRect.top,screenLongSide));
         cfg.putInt("CfgPKW",toFraction(portraitKeyboardRect.width(),screenShortSide));
         cfg.putInt("CfgPKH",toFraction(portraitKeyboardRect.height(),screenLongSide));
      }
      else
      {
         cfg.remove("CfgPKX");
         cfg.remove("CfgPKY");
         cfg.remove("CfgPKW");
         cfg.remove("CfgPKH");
      }
      // commit writes synchronously, so the saved layout is in place before the activity finishes.
      cfg.commit();
      super.onBackPressed();
   }

}
