/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.SpenSettingEraserInfo;
import com.samsung.android.sdk.pen.SpenSettingPenInfo;
import com.samsung.android.sdk.pen.SpenSettingTextInfo;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

import java.util.ArrayList;

/**
 * Shows a page at a zoom and pan and lets each tool (finger, pen) do its action on it: draw a
 * stroke, erase strokes, or pass the touch to the listener (text).
 */
public class SpenSurfaceView extends View {
    public static final int TOOL_FINGER = MotionEvent.TOOL_TYPE_FINGER;
    public static final int TOOL_SPEN = MotionEvent.TOOL_TYPE_STYLUS;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_GESTURE = 1;
    public static final int ACTION_STROKE = 2;
    public static final int ACTION_ERASER = 3;
    public static final int ACTION_TEXT = 5;

    private final SparseIntArray actions = new SparseIntArray();
    private final PointF pan = new PointF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float zoom = 1;
    private SpenPageDoc page;
    private SpenSettingPenInfo pen = new SpenSettingPenInfo();
    private SpenSettingEraserInfo eraser = new SpenSettingEraserInfo();
    private SpenTouchListener touchListener;
    private Bitmap background;
    private SpenPageDoc.Stroke current;

    public SpenSurfaceView(Context context) {
        super(context);
        actions.put(TOOL_FINGER, ACTION_STROKE);
        actions.put(TOOL_SPEN, ACTION_STROKE);
    }

    public void setZoom(float x, float y, float ratio) {
        pan.set(x, y);
        zoom = ratio;
        invalidate();
    }

    public float getZoomRatio() {
        return zoom;
    }

    public PointF getPan() {
        return pan;
    }

    public void setPageDoc(SpenPageDoc pageDoc, boolean update) {
        page = pageDoc;
        update();
    }

    public void setPenSettingInfo(SpenSettingPenInfo info) {
        pen = info;
    }

    public void setEraserSettingInfo(SpenSettingEraserInfo info) {
        eraser = info;
    }

    /**
     * Ignored; the SDK applies these to the text boxes it creates and edits.
     */
    public void setTextSettingInfo(SpenSettingTextInfo info) {
    }

    public void setTouchListener(SpenTouchListener listener) {
        touchListener = listener;
    }

    /**
     * The listener is never called; the SDK reports colours picked on the surface.
     */
    public void setColorPickerListener(SpenColorPickerListener listener) {
    }

    public void setTextChangeListener(SpenTextChangeListener listener) {
    }

    public void update() {
        background = null;
        invalidate();
    }

    public void setToolTypeAction(int tool, int action) {
        actions.put(tool, action);
    }

    public int getToolTypeAction(int tool) {
        return actions.get(tool, ACTION_NONE);
    }

    /** No object is being edited by a handle of the surface. */
    public Object getControl() {
        return null;
    }

    public void closeControl() {
    }

    /** Lets go of the page and the background. */
    public void close() {
        page = null;
        background = null;
    }

    public void updateUndo(SpenPageDoc.HistoryUpdateInfo[] info) {
        invalidate();
    }

    public void updateRedo(SpenPageDoc.HistoryUpdateInfo[] info) {
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null && touchListener.onTouch(this, event))
            return true;
        if (page == null)
            return false;
        int tool = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? TOOL_SPEN : TOOL_FINGER;
        float x = event.getX() / zoom + pan.x, y = event.getY() / zoom + pan.y;
        switch (getToolTypeAction(tool)) {
            case ACTION_STROKE:
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    current = new SpenPageDoc.Stroke();
                    current.color = pen.color;
                    current.size = pen.size;
                    current.path.moveTo(x, y);
                } else if (current != null) {
                    current.path.lineTo(x, y);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        page.appendObject(current);
                        current = null;
                    }
                }
                invalidate();
                return true;
            case ACTION_ERASER:
                // An object is erased when the touch falls in its bounding box widened by half the
                // eraser size (15 units each way at the default 30), so touching a stroke's empty
                // corner erases it; the SDK tests the line itself.
                for (Object o : new ArrayList<Object>(page.getObjectList())) {
                    RectF bounds = new RectF();
                    if (o instanceof SpenPageDoc.Stroke)
                        ((SpenPageDoc.Stroke) o).path.computeBounds(bounds, true);
                    bounds.inset(-eraser.size / 2, -eraser.size / 2);
                    if (bounds.contains(x, y))
                        page.removeObject(o);
                }
                invalidate();
                return true;
            // ACTION_GESTURE and ACTION_TEXT do nothing here; in the SDK a gesture pans and zooms
            // and a text touch opens a text box.
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (page == null)
            return;
        canvas.save();
        canvas.scale(zoom, zoom);
        canvas.translate(-pan.x, -pan.y);
        drawBackground(canvas);
        drawObjects(canvas, page.getObjectList());
        if (current != null)
            drawObject(canvas, current);
        canvas.restore();
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(page.getBackgroundColor());
        if (background == null && page.getBackgroundImage() != null)
            background = BitmapFactory.decodeFile(page.getBackgroundImage());
        if (background != null)
            canvas.drawBitmap(background, null, new RectF(0, 0, page.getWidth(), page.getHeight()), null);
    }

    private void drawObjects(Canvas canvas, ArrayList<?> objects) {
        for (Object o : objects)
            drawObject(canvas, o);
    }

    private void drawObject(Canvas canvas, Object o) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (o instanceof SpenPageDoc.Stroke) {
            paint.setColor(((SpenPageDoc.Stroke) o).color);
            paint.setStrokeWidth(((SpenPageDoc.Stroke) o).size);
            canvas.drawPath(((SpenPageDoc.Stroke) o).path, paint);
        } else if (o instanceof SpenObjectTextBox) {
            // A text box shows only as a grey outline, without its text, unlike in the SDK.
            paint.setColor(0xFF808080);
            paint.setStrokeWidth(1);
            canvas.drawRect(((SpenObjectTextBox) o).getRect(), paint);
        }
    }

    /** The page with its background and objects, at the ratio of its size. */
    public Bitmap capturePage(float ratio) {
        Bitmap bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * ratio), Math.round(page.getHeight() * ratio), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(ratio, ratio);
        drawBackground(canvas);
        drawObjects(canvas, page.getObjectList());
        return bitmap;
    }

    /** The objects alone on a transparent page. */
    public Bitmap drawObjectList(ArrayList<?> objects) {
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        drawObjects(new Canvas(bitmap), objects);
        return bitmap;
    }
}
