/*
 * Draws a translucent white border, one twelfth of the shorter side thick, around the view's edges
 * as four filled rectangles.
 */
package com.calroren.mycamera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {

    public CameraFrameView(Context context){
        super(context);
    }

    public CameraFrameView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CameraFrameView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int mx = getWidth();
        int my = getHeight();

        // Example: a 1080x1920 view gives a 90-pixel band on every side.
        int ax = Math.min(mx, my) / 12;

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(64, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);

        // The top and bottom bands span the full width; the side bands fill only the space between
        // them, so no area is painted twice.
        canvas.drawRect(0, 0, mx, ax, paint);
        canvas.drawRect(0, ax, ax, my - ax, paint);
        canvas.drawRect(mx - ax, ax, mx, my - ax, paint);
        canvas.drawRect(0, my - ax, mx, my, paint);
    }
}
