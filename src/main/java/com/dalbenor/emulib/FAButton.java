/*
 * Draws a round floating action button: a filled, shadowed circle with a bitmap icon centered on
 * it, drawn darker while a touch is held. setColor derives the pressed color from the fill, and
 * setShadow and setIcon change the look and redraw. onTouchEvent only tracks the pressed look and
 * leaves click handling to View.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FAButton extends View
{
    private final Paint fillPaint;
    private final Paint pressedPaint;
    private final Paint iconPaint;
    private boolean pressed;
    private Bitmap icon;

    public FAButton(Context context)
    {
        this(context, null);
    }

    public FAButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FAButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        pressed = false;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Copies fillPaint before the shadow and color are set. setColor later gives it its own
        // color, and no shadow is ever set on it, so the pressed circle is drawn without a shadow.
        pressedPaint.set(fillPaint);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Sets the default icon and theme color. setIcon requires a BitmapDrawable.
        setIcon(context.getResources().getDrawable(R.drawable.ic_games_white_24dp));

        setColor(context.getResources().getColor(R.color.apptheme_primary));
        // Blur radius 10, with the shadow offset 8 pixels below the circle.
        setShadow(10f, 0.0f, 8.f, Color.argb(100, 0, 0, 0));

        setWillNotDraw(false);

        // Shadow layers on shapes are not drawn under hardware acceleration on older releases, so
        // the view uses a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setShadow(float r, float dx, float dy, int color)
    {
        fillPaint.setShadowLayer(r, dx, dy, color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        final int w = getWidth();
        final int h = getHeight();

        // A radius of w/2.6 leaves room for the shadow: a 130-pixel-wide view gets a 50-pixel
        // radius, 15 pixels in from each side. Only the width sets the size, so a taller view
        // still gets a centered circle of that radius.
        canvas.drawCircle(w / 2, h/2, w/2.6f, pressed ? pressedPaint : fillPaint);

        if (icon != null)
            canvas.drawBitmap(icon, (w - icon.getScaledWidth(canvas)) / 2, (h - icon.getScaledHeight(canvas)) / 2, iconPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch(ev.getAction())
        {
            // The pressed state is cleared only on ACTION_UP or ACTION_CANCEL.
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                pressed = true;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        // Passing the event on to View keeps clicks and click listeners working.
        return super.onTouchEvent(ev);
    }

    public void setColor(int color)
    {
        // Use darker version for pressed state
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, a value of 1.0 becomes 0.8, while hue and saturation stay the same.
        hsv[2] = hsv[2] * 0.8f; // value component
        final int darkColor = Color.HSVToColor(hsv);

        pressedPaint.setColor(darkColor);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setIcon(Drawable d)
    {
        // Any drawable that is not a BitmapDrawable makes this cast throw ClassCastException.
        this.icon = (d != null) ? ((BitmapDrawable)d).getBitmap() : null;
        invalidate();
    }
}
