package com.dalbenor.emulib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

/**
 * One on-screen button: a layer of the overlay LayerDrawable, placed by an offset from the edges
 * its gravity names.
 */
public class OvrButton
{
   /** Name of the button, the id of its layer */
   public String name;
   /**
    * Left and top of the button in pixels from the left and top edges, or, when negative, from
    * the right and bottom edges (gravity RIGHT and BOTTOM).
    */
   public int posX;
   public int posY;
   /** Size in pixels at the current scale */
   public int width;
   public int height;
   /** Gravity.LEFT or RIGHT with Gravity.TOP or BOTTOM; 0 hides the button */
   public int gravity;
   /** Size in percent of the layer's own size */
   public int scale;

   private LayerDrawable overlay;
   private int layer;
   private int baseWidth;
   private int baseHeight;

   /**
    * Sets the size in percent of the layer's own size. A button anchored to the right or bottom
    * edge keeps its distance from that edge.
    */
   public void setScale(int percent)
   {
      // Sizes come from the base size, not the current one, so repeated scaling never compounds.
      // Example: base 64 at 150 percent gives 96.
      int w= baseWidth*percent/100,h= baseHeight*percent/100;
      // A RIGHT offset is negative, so growing the button moves its left to keep the right edge
      // put. Example: posX -100 with width 64 to 96 gives -132.
      if((gravity&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT) posX-= w-width;
      if((gravity&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM) posY-= h-height;
      width= w;
      height= h;
      scale= percent;
      place();
   }

   /** Returns the left of the button on the overlay's current bounds */
   public int getX()
   {
      // Width 1080 and posX -132 give a left of 948.
      return ((gravity&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT)? overlay.getBounds().width()+posX:posX;
   }

   /** Returns the top of the button on the overlay's current bounds */
   public int getY()
   {
      return ((gravity&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM)? overlay.getBounds().height()+posY:posY;
   }

   /**
    * Moves the button's left top to x,y, kept on the overlay. The offsets then count from the
    * edges of the half of the overlay that holds the button's center.
    */
   public void moveTo(int x,int y)
   {
      int w= overlay.getBounds().width(),h= overlay.getBounds().height();
      // Keeps the whole button on the overlay. A button wider than the overlay is placed at 0.
      x= Math.max(0,Math.min(x,w-width));
      y= Math.max(0,Math.min(y,h-height));
      // The center test in integers: 2*x+width>w means x+width/2 lies past w/2.
      boolean right= 2*x+width>w,bottom= 2*y+height>h;
      // Offsets to the right or bottom are stored negative, so the button follows that edge when
      // the overlay's size changes.
      posX= right? x-w:x;
      posY= bottom? y-h:y;
      gravity= (right?Gravity.RIGHT:Gravity.LEFT)|(bottom?Gravity.BOTTOM:Gravity.TOP);
      place();
   }

   /** Returns true if the point x,y is on the button */
   public boolean contains(int x,int y)
   {
      x-= getX();
      y-= getY();
      return 0<=x && x<width && 0<=y && y<height;
   }

   /**
    * Loads a user's overlay picture: one picture a button, side by side in the order of the layers
    * of R.drawable.controls, whose places and names the buttons keep. Returns null if the file
    * cannot be read.
    */
   public static LayerDrawable loadOverlay(Context context,String pngPath)
   {
      Bitmap bmp= BitmapFactory.decodeFile(pngPath);
      if(bmp==null) return null;
      Resources res= context.getResources();
      // A fresh mutated copy, so replacing its layers leaves R.drawable.controls as loaded
      // elsewhere unchanged.
      LayerDrawable overlay=(LayerDrawable)res.getDrawable(R.drawable.controls).getConstantState().newDrawable(res).mutate();
      // Slices are the picture's width divided by the layer count, and leftover columns are
      // dropped. Example: 700 wide for 6 layers gives 116-wide slices, with 4 columns unused.
      int n= overlay.getNumberOfLayers(),w= bmp.getWidth()/n;
      for(int i=0;i<n;i++)
      {
         BitmapDrawable d= new BitmapDrawable(res,Bitmap.createBitmap(bmp,i*w,0,w,bmp.getHeight()));
         // Keeps each layer's gravity, so createButtons places the user's pictures where the
         // built-in ones were.
         d.setGravity(((BitmapDrawable)overlay.getDrawable(i)).getGravity());
         overlay.setDrawable(i,d);
      }
      return overlay;
   }

   /**
    * Returns a null-terminated array of buttons, one for each layer, named after the layer's id and
    * placed where the layer shows its bitmap on the overlay's current bounds.
    */
   public static OvrButton[] createButtons(Context context,LayerDrawable overlay)
   {
      int n= overlay.getNumberOfLayers();
      // One slot more than layers. The last stays null and ends layoutButtons' loop.
      OvrButton[] buttons= new OvrButton[n+1];
      Rect area= overlay.getBounds(),r= new Rect();
      for(int i=0;i<n;i++)
      {
         OvrButton b= buttons[i]= new OvrButton();
         BitmapDrawable d=(BitmapDrawable)overlay.getDrawable(i);
         int g= d.getGravity();
         b.overlay= overlay;
         b.layer= i;
         b.name= context.getResources().getResourceEntryName(overlay.getId(i));
         b.width= b.baseWidth= d.getIntrinsicWidth();
         b.height= b.baseHeight= d.getIntrinsicHeight();
         b.scale= 100;
         // Finds where the layer's bitmap shows inside its bounds, at its own size, under its
         // gravity.
         Gravity.apply(g,b.width,b.height,d.getBounds(),r);
         // Layers drawn at the right or bottom count from that edge, all others from the left/top
         boolean right= (g&Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT;
         boolean bottom= (g&Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM;
         // The offset is taken from the overlay's bounds at this moment; a right-anchored button
         // gets r.left minus the overlay's width, which is negative.
         b.posX= right? r.left-area.width():r.left;
         b.posY= bottom? r.top-area.height():r.top;
         b.gravity= (right?Gravity.RIGHT:Gravity.LEFT)|(bottom?Gravity.BOTTOM:Gravity.TOP);
      }
      return buttons;
   }

   /** Places each button's layer at the button (see place) */
   public static void layoutButtons(OvrButton[] buttons)
   {
      // Stops at the first null, so the array must end with the null slot createButtons leaves.
      for(int i=0;buttons[i]!=null;i++)
         buttons[i].place();
   }

   /** Draws the button's layer at the button, at its size; a hidden button's layer gets gravity 0 */
   private void place()
   {
      // Its own state, so the gravity set here does not reach the shared resource
      BitmapDrawable d=(BitmapDrawable)overlay.getDrawable(layer).mutate();
      int x= getX(),y= getY();
      d.setBounds(x,y,x+width,y+height);
      // FILL stretches the bitmap over the bounds set above, so the scaled size is what shows.
      d.setGravity((gravity!=0)?Gravity.FILL:0);
   }
}
