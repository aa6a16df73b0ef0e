/*
 * Shows a dialog holding a custom view that picks a color from a hue ring and a black-to-white
 * slider, with the current choice shown in a central disc. Touching the ring sets both the center
 * color and the slider's middle stop. Touching the slider blends along that black, hue, white
 * gradient and changes only the center. Lifting a finger inside the center, when the touch also
 * began there, reports the center color through the listener given to the dialog. That listener is
 * wrapped so the dialog dismisses itself right after the callback.
 */
package com.galdatec.painter;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {

    private OnColorSelectedListener listener;

    private int initialColor;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerDialog(Context context, OnColorSelectedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view only knows a listener; wrapping it here adds dismiss() after the caller's
        // callback, so a selection both reports the color and closes the dialog.
        OnColorSelectedListener wrapper = new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                listener.onColorSelected(color);
                dismiss();
            }
        };
        setContentView(new ColorWheelView(getContext(), wrapper, initialColor));
    }

    private static class ColorWheelView extends View {

        /**
         * Layout sizes in pixels. Every view constructor replaces these defaults with the same
         * numbers scaled by screen density, and because they are static, all instances share them.
         */
        private static int halfWidth = 110;
        private static int halfHeight = 100;
        private static int centerRadius = 32;
        private static int ringRadius = 100;
        private static int sliderHeight = 70;
        private static int sliderOffset = 50;

        /**
         * Stops of the sweep gradient, spread evenly around the ring. The last stop repeats the
         * first, so the ring closes without a seam and colorAt gives the same color at positions 0
         * and 1.
         */
        private final int[] hueColors = { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00,
                0xffffff00, 0xffff0000 };

        private Paint wheelPaint;
        private Paint sliderPaint;
        private Paint centerPaint;
        private Paint pointerPaint;

        /**
         * Where the current touch began decides how moves are read: center touches only toggle the
         * press state, slider touches blend, and anything else picks from the ring. centerPressed
         * records whether the finger is inside the center right now.
         */
        private boolean startedInCenter;
        private boolean startedInSlider;
        private boolean centerPressed;

        private OnColorSelectedListener listener;

        ColorWheelView(Context context, OnColorSelectedListener listener, int initialColor) {
            super(context);
            // The context is cast to ContextWrapper, and its base context supplies the display
            // density; e.g. density 2 makes halfWidth 220 and centerRadius 64 pixels.
            float density = ((ContextWrapper)context).getBaseContext().getResources().getDisplayMetrics().density;

            halfWidth = (int) (110f * density);
            halfHeight = (int) (100f * density);
            centerRadius = (int) (32f * density);
            ringRadius = (int) (100f * density);
            sliderHeight = (int) (70f * density);
            sliderOffset = (int) (density * 50f);

            this.listener = listener;
            Shader wheelShader = new SweepGradient(0, 0, hueColors, null);
            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(wheelShader);
            wheelPaint.setStyle(Paint.Style.STROKE);
            // The ring's stroke is as wide as the center disc's radius.
            wheelPaint.setStrokeWidth(centerRadius);

            // The slider starts as black, initial color, white, so it agrees with the center
            // before the first touch.
            sliderColors = buildSliderColors(initialColor);
            Shader sliderShader = new LinearGradient(0, 0, halfWidth * 2, 0, sliderColors, null, Shader.TileMode.CLAMP);

            sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sliderPaint.setStyle(Paint.Style.STROKE);
            sliderPaint.setShader(sliderShader);
            sliderPaint.setStrokeWidth(centerRadius);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setColor(initialColor);
            centerPaint.setStrokeWidth(6);

            pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointerPaint.setColor(initialColor);
            pointerPaint.setStrokeWidth(6);
        }

        private int[] sliderColors;

        private int[] buildSliderColors(int color) {
            // For black or white the gradient has only the two ends. Otherwise the color sits at
            // the midpoint, so slider position 0.5 gives p 1.0, index 1, k 0, and returns the
            // color exactly.
            if (color == Color.BLACK || color == Color.WHITE)
                return new int[]{ Color.BLACK, Color.WHITE };
            else
                return new int[]{ Color.BLACK, color, Color.WHITE };
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Subtracting half the stroke width puts the ring's outer edge at ringRadius; e.g.
            // ringRadius 100 and stroke 32 give a path radius of 84, so the ring covers 68 to 100.
            float r = ringRadius - wheelPaint.getStrokeWidth() * 0.5f;
            // The origin moves to the ring center, which is the same point onTouchEvent subtracts
            // from touch coordinates.
            canvas.translate(halfWidth, ringRadius);
            canvas.drawOval(new RectF(-r, -r, r, r), wheelPaint);
            canvas.drawCircle(0, 0, centerRadius, centerPaint);
            // While a press that began in the center is active, an outline ring is drawn around
            // the disc. It is opaque when the finger is inside and half transparent when the
            // finger has slid out.
            if (startedInCenter) {
                int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                if (centerPressed)
                    centerPaint.setAlpha(255);
                else
                    centerPaint.setAlpha(128);
                canvas.drawCircle(0, 0, centerRadius + centerPaint.getStrokeWidth(), centerPaint);
                // Style and color are restored afterward. Restoring the saved color also undoes
                // the setAlpha change, because that color carries its own alpha.
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
            // The slider is rebuilt from pointerPaint, which only ring touches change. Slider
            // picks therefore alter the center without moving the slider's middle stop.
            sliderColors = buildSliderColors(pointerPaint.getColor());
            Shader sliderShader = new LinearGradient(0, 0, halfWidth * 2, 0, sliderColors, null, Shader.TileMode.CLAMP);
            sliderPaint.setShader(sliderShader);
            // Shifting back to the left edge lines up the gradient's 0 to 2*halfWidth span with
            // the drawn line and with the touch mapping halfWidth + x.
            canvas.translate(-halfWidth, 0);
            canvas.drawLine(0, r + sliderOffset, halfWidth * 2, r + sliderOffset, sliderPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure specs are ignored; the view always asks for its fixed, density-scaled size,
            // which is the ring box plus room for the slider.
            setMeasuredDimension(halfWidth * 2, halfHeight * 2 + sliderHeight);
        }

        /**
         * The interpolated difference is rounded before adding a; e.g. a 0, b 255 and k 0.5 give
         * round(127.5) = 128.
         */
        private int lerpInt(int a, int b, float k) {
            return Math.round((b - a) * k) + a;
        }

        /**
         * Positions at or beyond the ends clamp to the first or last stop. Inside, the position is
         * scaled to stop segments and the two neighbouring stops are blended channel by channel;
         * index + 1 stays in range because position is below 1. E.g. {BLACK, WHITE} at 0.5 gives p
         * 0.5, index 0 and k 0.5, so each color channel becomes 128 and alpha stays 255.
         */
        private int colorAt(int[] colors, float position) {
            if (position <= 0)
                return colors[0];
            else if (position >= 1)
                return colors[colors.length - 1];
            else {
                // Scale the position to the gradient size
                float p = position * (colors.length - 1);
                int index = (int)p;
                // Ensure composition is between the two colors
                float k = p - index;
                int c0 = colors[index];
                int c1 = colors[index + 1];
                return Color.argb(lerpInt(Color.alpha(c0), Color.alpha(c1), k),
                        lerpInt(Color.red(c0), Color.red(c1), k),
                        lerpInt(Color.green(c0), Color.green(c1), k),
                        lerpInt(Color.blue(c0), Color.blue(c1), k));
            }
        }


        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Coordinates are made relative to the ring center used in onDraw.
            float x = event.getX() - halfWidth;
            float y = event.getY() - ringRadius;
            double distance = Math.sqrt(x * x + y * y);
            boolean inCenter = distance <= centerRadius;
            // Anything below the ring's bottom edge counts as the slider, whatever its x.
            boolean inSlider = y > ringRadius;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startedInCenter = inCenter;
                    startedInSlider = inSlider;
                    // A press in the center only marks it pressed. Any other press falls through
                    // into ACTION_MOVE and picks a color at once.
                    if (inCenter) {
                        centerPressed = true;
                        invalidate();
                        break;
                    }
                    // outside the center, a color is picked right away
                case MotionEvent.ACTION_MOVE:
                    if (startedInCenter) {
                        if (centerPressed != inCenter) {
                            centerPressed = inCenter;
                            invalidate();
                        }
                    } else if (startedInSlider) {
                        // x is clamped to the slider's 0 to 2*halfWidth span, so dragging past
                        // either end stays on the first or last stop.
                        float wx = Math.max(0, Math.min(halfWidth * 2, halfWidth  + x));
                        float position = wx / (halfWidth * 2);
                        centerPaint.setColor(colorAt(sliderColors, position));
                        invalidate();
                    } else {
                        // fraction of a full turn
                        float position = (float)Math.atan2(y, x) / 6.283185f;
                        if (position < 0) position = position + 1;
                        int color = colorAt(hueColors, position);
                        // Both paints change: the center shows the pick, and pointerPaint makes
                        // onDraw rebuild the slider around it.
                        centerPaint.setColor(color);
                        pointerPaint.setColor(color);
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a gesture that both started and ended inside the center selects a
                    // color. Releasing elsewhere just clears the center highlight.
                    if (startedInCenter) {
                        if (inCenter) {
                            listener.onColorSelected(centerPaint.getColor());
                        }
                        startedInCenter = false;
                        invalidate();
                    }
                    break;
            }
            // Every event is consumed, so this view keeps receiving the rest of the gesture.
            return true;
        }
    }

}
