/*
 * Lets the user paint strokes over a page image that can be zoomed and panned. The image is shown
 * through an ImageView in matrix scale mode. matrix and inverseMatrix are kept as a pair, so
 * touches map back into drawable coordinates and strokes stay attached to the image at any zoom.
 * One finger builds a Stroke, two fingers scale and move the matrix, and setImageMatrix clamps
 * each result between the fit scale and maxScale while keeping the image inside the view. Finished
 * strokes live in a list with a redo list beside it, and saving redraws them through another
 * matrix onto the full-size page or a transparent bitmap.
 */
package com.galdatec.painter;

import jalveno.scan.ScanApp;
import jalveno.scan.Prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PainterView extends ImageView {
    /**
     * Shared by every view. Each Stroke copies it when created, so later style changes affect only
     * new strokes.
     */
    static BrushSettings defaultBrush = new BrushSettings();

    PainterTool parentTool;

    /**
     * Longest side, in pixels, that a loaded bitmap may have before setImageBitmap scales it down.
     */
    final int maxBitmapSize = 4096;

    /**
     * Ratio of the displayed drawable to the full-size bitmap; saveAsJpeg divides by it to map
     * strokes back.
     */
    float bitmapScale = 1.0f;
    /** Bitmap to be edited */
    Bitmap bitmap = null;

    ArrayList<Stroke> strokes = null;

    ArrayList<Stroke> undoneStrokes = null;

    Stroke currentStroke = null;

    Paint paint = new Paint();


    Matrix matrix = new Matrix();
    Matrix inverseMatrix = new Matrix();

    float currentScale;
    /**
     * Scale at which the whole drawable fits the view. Zooming below it snaps back to the centered
     * fit.
     */
    float minScale = 1.0f;

    Matrix savedMatrix    = new Matrix();

    PointF touchPoint     = new PointF();
    PointF pinchMidpoint  = new PointF();
    float pinchStartDistance  = 1.0f;
    int touchMode = 0;
    static final int TOUCH_MODE_NONE		= 0;
    static final int TOUCH_MODE_ZOOM		= 1;

    /**
     * Upper zoom limit. setImageMatrix applies it only while it exceeds the fit scale.
     */
    float maxScale = 1.5f;

    /**
     * Indicates that the image has to be fitted to the view
     * on the next size change.
     */
    boolean needsInitialFit = true;

    /**
     * Enter demo mode
     */
    boolean demo = false;


    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    /**
     * If layout is zero, minScale is set to 1.
     * If there is no Drawable is set, minScale is 1
     * @param layoutWidth
     * @param layoutHeight
     */
    private void computeMinScale(int layoutWidth, int layoutHeight) {
        // The fit scale is the smaller of the two axis ratios, so the whole drawable is visible;
        // e.g. a 1080x1920 view and a 4096x3072 drawable give min(0.264, 0.625) = 0.264.
        if (layoutWidth == 0 || layoutHeight == 0)
            minScale = 1.f;
        else {
            Drawable drawable = getDrawable();
            if (drawable != null)
                minScale = Math.min(layoutWidth / (float)drawable.getIntrinsicWidth(),
                                    layoutHeight / (float)drawable.getIntrinsicHeight());
            else minScale = 1.f;
        }
    }


    @SuppressLint("NewApi")
    public PainterView(Context context) {
        super(context);
        // Below API 17 the view draws in a software layer. Where setLayerType itself is absent,
        // the NoSuchMethodError is caught and drawing is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch(NoSuchMethodError e) { }
        }
        strokes = new ArrayList<Stroke>();
        undoneStrokes = new ArrayList<Stroke>();
        // The MATRIX scale type makes ImageView draw the drawable through the matrix passed to
        // setImageMatrix, which this class controls.
        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
    }

    private void finishStroke() {
        // A null stroke, such as one a pinch discarded, adds nothing, but the view is still
        // redrawn.
        if (currentStroke != null) {
            strokes.add(currentStroke);
            onStrokesChanged();
        }
        currentStroke = null;
        invalidate();
    }

    /**
     * Clears the redo list after the strokes changed and updates the menu icons.
     */
    protected void onStrokesChanged() {
        // Any new stroke empties the redo list, so redo can only reapply strokes undone since the
        // last drawing.
        undoneStrokes.clear();
        if (parentTool != null)
            parentTool.updateUndoRedoIcons();
    }

    @SuppressLint("NewApi")
    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } catch(NoSuchMethodError e) { }
        }
        strokes = new ArrayList<Stroke>();
        undoneStrokes = new ArrayList<Stroke>();
        setScaleType(ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because no fit scale can be computed for them.
        if (w == 0 || h == 0) return;
        // Without a drawable, the matrix is taken from the ImageView as is and only its scale is
        // read. In demo mode a sample stroke is placed.
        if (getDrawable() == null) {
            minScale = 1.f;
            matrix.set(getImageMatrix());
            matrix.invert(inverseMatrix);
            float[] values = new float[9];
            matrix.getValues(values);
            currentScale = values[Matrix.MSCALE_X];
            if (demo)
                showDemoStroke(w, h);
        } else {
            // This test runs before minScale is recomputed. A view that showed the old fit is
            // refitted to the new size, while a zoomed view keeps its matrix, which setImageMatrix
            // clamps again.
            boolean autoFit = currentScale == minScale;
            computeMinScale(w, h);
            if (needsInitialFit || autoFit) {
                /* During layout, we should center the initial image, or restore situation
                 * previous to the event.
                 */
                centerImage(w, h);
                needsInitialFit = false;
            } else
                this.setImageMatrix(matrix);
        }
    }

    public void showDemoStroke(int w, int h) {
        // Replaces all strokes with one horizontal line across the middle two thirds; e.g. w 600
        // and h 400 run it from (100, 200) to (500, 200).
        strokes.clear();
        Stroke stroke = new Stroke(w / 6, h / 2);
        stroke.addPoint(new PointF(5 * w / 6, h / 2));
        strokes.add(stroke);
    }


    /**
     * Centers the image in the view, using minScale.
     * Used at initialization. The matrix is updated.
     *
     * @param w - width of the view
     * @param h - height of the view
     */
    private void centerImage(int w, int h) {
        Drawable drawable = getDrawable();
        if (drawable == null) return;
        // Scaling first and then translating by half the leftover space centers the image; e.g. a
        // 1080x1920 view and a 4096x3072 drawable at 0.264 leave dx about 0 and dy about 555.
        currentScale = minScale;
        matrix.reset();
        matrix.postScale(currentScale, currentScale);
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        float dx = (w - (intrinsicWidth * currentScale)) / 2f;
        float dy = (h - (intrinsicHeight * currentScale)) / 2f;
        matrix.postTranslate(dx, dy);
        matrix.invert(inverseMatrix);
        // The super method is used so the clamping in this class's setImageMatrix, which itself
        // calls centerImage, is not re-entered.
        super.setImageMatrix(new Matrix(matrix));
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Generic touch handler.
     * One finger draws a stroke, two fingers zoom and pan the image.
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = true;
        // In demo mode touches get ImageView's default handling, and nothing is drawn or zoomed.
        if (demo)
            ret = super.onTouchEvent(event);
        else {
            // Masking strips the pointer index bits so actions from secondary pointers match the
            // cases below.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A lift ends the stroke unless a pinch was active; in that case currentStroke
                    // was already dropped when the second finger went down. Any lift, including
                    // one finger of a pinch, returns to TOUCH_MODE_NONE.
                    if (touchMode != TOUCH_MODE_ZOOM)
                        finishStroke();
                    touchMode = TOUCH_MODE_NONE;
                    break;

                case MotionEvent.ACTION_DOWN:
                    beginStroke(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch starts only when the fingers are more than 10 pixels apart, which
                    // keeps newDist / pinchStartDistance away from a near-zero denominator. The
                    // stroke the first finger began is discarded.
                    pinchStartDistance = pinchDistance(event);
                    if (pinchStartDistance > 10f) {
                        savedMatrix.set(matrix);
                        computeMidpoint(pinchMidpoint, event);
                        currentStroke = null;
                        touchMode = TOUCH_MODE_ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == TOUCH_MODE_ZOOM) {
                        float newDist = pinchDistance(event);
                        if (newDist > 10f) {
                            // Each move restarts from the matrix saved at pinch start, so the
                            // scale is a ratio to the starting distance and does not compound.
                            // E.g. fingers going from 200 to 300 pixels apart scale by 1.5 about
                            // the first midpoint, and the image then shifts by however far the
                            // midpoint moved.
                            matrix.set(savedMatrix);
                            float scale = newDist / pinchStartDistance;
                            matrix.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);
                            PointF currentMidpoint = new PointF();
                            computeMidpoint(currentMidpoint, event);
                            float dx = currentMidpoint.x - pinchMidpoint.x;
                            float dy = currentMidpoint.y - pinchMidpoint.y;
                            matrix.postTranslate(dx, dy);
                        }
                        // The field matrix is passed, so the clamping inside setImageMatrix also
                        // corrects it in place.
                        setImageMatrix(matrix); // match entire layout
                        invalidate();
                    } else
                        extendStroke(event.getX(), event.getY());
                    break;
                default:
                    ret = false;
            }
        }
        return ret;
    }


    /**
     * Limits the scale and keeps the image inside the view before applying the matrix.
     */
    @Override
    public void setImageMatrix(Matrix matrix) {
        // currentScale is read from the x scale alone; every matrix built in this class is scaled
        // equally on both axes.
        float[] values = new float[9];
        matrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];

        Drawable drawable = getDrawable();
        // Without a drawable, the matrix is reset to identity, which leaves currentScale at 1.
        if (drawable == null) {
            matrix.reset();
            super.setImageMatrix(matrix);
            matrix.getValues(values);
            currentScale = values[Matrix.MSCALE_X];
            matrix.invert(inverseMatrix);
            return;
        }

        int viewWidth = getWidth(), viewHeight = getHeight();

        // Over-zoom is pulled back to maxScale by scaling about the origin, and the translation
        // step below then fixes the position. The extra minScale test lets a fit scale above
        // maxScale win, e.g. a small image whose fit is 2.0.
        if (currentScale > maxScale && currentScale > minScale) {
            float rescale = maxScale / currentScale;
            currentScale = maxScale;
            matrix.postScale(rescale, rescale);
        }
        // Center the image if scale is lower than minimum. Return.
        if (currentScale <= minScale) {
            centerImage(viewWidth, viewHeight);
            matrix.getValues(values);
            currentScale = values[Matrix.MSCALE_X];
            matrix.invert(inverseMatrix);
            return;
        }
        /***
         * Move the image to fit the boundaries of the view
         * matrix has already been computed
         */
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        RectF imageRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);
        matrix.mapRect(imageRect);
        float deltaX = 0f, deltaY = 0f;
        // On each axis, an image smaller than the view is centered, and a larger one is shifted to
        // close any gap at an edge; e.g. a 1500-wide image at left 100 in a 1080 view moves by
        // -100.
        if (imageRect.width() < viewWidth) // imageWidth is smaller than view width
            deltaX = (((float) viewWidth - imageRect.width()) / 2f) - imageRect.left;
        else {
            if (imageRect.right < viewWidth) // scroll right
                deltaX = viewWidth - imageRect.right;
            if (imageRect.left > 0) // scroll left
                deltaX = -imageRect.left;
        }

        if (imageRect.height() < viewHeight) // imageHeight is smaller than view height
            deltaY = (((float) viewHeight - imageRect.height()) / 2f) - imageRect.top;
        else {
            if (imageRect.bottom < viewHeight) // scroll down
                deltaY = viewHeight - imageRect.bottom;
            if (imageRect.top > 0) // scroll up
                deltaY = -imageRect.top;
        }
        // Both matrices are updated together so later touch mapping uses the clamped transform.
        matrix.postTranslate(deltaX, deltaY);
        matrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];
        matrix.invert(inverseMatrix);
        super.setImageMatrix(new Matrix(matrix));
    }

    private void beginStroke(float x, float y) {
        float[] point = {x,y};
        // Screen points go through inverseMatrix into drawable coordinates, so the stroke stays
        // fixed to the image under later zooms.
        inverseMatrix.mapPoints(point);
        currentStroke = new Stroke(point[0], point[1]);
    }

    private void extendStroke(float x, float y) {
        if (currentStroke == null) return;
        float[] point = {x,y};
        inverseMatrix.mapPoints(point);
        currentStroke.addPoint(new PointF(point[0], point[1]));
        // Only the area the stroke covers is redrawn: its path bounds grown by the brush width in
        // drawable units, then mapped to screen pixels.
        if (currentStroke.getPointCount() > 1) {
            // Compute updating rectangle
            RectF strokeBounds = new RectF();
            currentStroke.path.computeBounds(strokeBounds, true);
            strokeBounds.sort();
            strokeBounds.left -= currentStroke.brush.width;
            strokeBounds.top -= currentStroke.brush.width;
            strokeBounds.right += currentStroke.brush.width;
            strokeBounds.bottom += currentStroke.brush.width;
            matrix.mapRect(strokeBounds);
            invalidate(new Rect((int)strokeBounds.left, (int)strokeBounds.top, (int)strokeBounds.right, (int)strokeBounds.bottom));
        }
    }

    /**
     * Path bounds are grown by the full brush width on each side. That covers single-point dots,
     * which reach a full width from their center, as well as the half width a line reaches.
     */
    private RectF getStrokeBounds(Stroke stroke) {
        RectF rect = new RectF();
        stroke.path.computeBounds(rect, true);
        rect.sort();
        rect.left -= stroke.brush.width;
        rect.top -= stroke.brush.width;
        rect.right += stroke.brush.width;
        rect.bottom += stroke.brush.width;
        return rect;
    }


    private void drawStroke(Stroke stroke, Canvas canvas, Matrix matrix) {
        RectF rect = getStrokeBounds(stroke);
        matrix.mapRect(rect);
        // Strokes whose mapped box lies outside the canvas clip are skipped.
        if (!canvas.quickReject(rect, Canvas.EdgeType.AA))  {
            // Widths are in drawable units, so they scale with the matrix they are drawn through:
            // the view's zoom on screen, the page's own scale when saving.
            float scale = matrix.mapRadius(1f);
            paint.setColor(stroke.brush.color);
            paint.setStrokeWidth(stroke.brush.width * scale);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            // A one-point stroke is drawn as a circle of radius half the width with a stroke of
            // the full width, which covers a disc reaching one width from the point.
            if (stroke.getPointCount() == 1) {
                float[] pts = {stroke.startPoint.x, stroke.startPoint.y};
                matrix.mapPoints(pts);
                canvas.drawCircle(pts[0], pts[1], (0.5f * stroke.brush.width) * scale, paint);
            } else {
                Path path = new Path();
                // The stored path stays in drawable units, and a transformed copy is drawn each
                // time.
                stroke.path.transform(matrix, path);
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are painted after ImageView draws the image, in list order so later strokes
        // cover earlier ones, with the stroke in progress on top.
        drawAllStrokes(canvas, matrix);
        if (currentStroke != null) {
            drawStroke(currentStroke, canvas, matrix);
        }
    }

    private void drawAllStrokes(Canvas canvas, Matrix matrix) {
        int size = strokes.size();
        for (int i = 0; i < size; i++) {
            drawStroke(strokes.get(i), canvas, matrix);
        }
    }


    class Stroke {
        Path path = null;
        PointF startPoint = null;
        BrushSettings brush;
        int pointCount;

        public Stroke(float x, float y) {
            brush = new BrushSettings(defaultBrush);
            // BRUSH style sets overlayColor to Color.WHITE, which leaves the color unchanged.
            // MARKER's Integer.MAX_VALUE clears the top bit, so e.g. 0xff0000ff becomes 0x7f0000ff
            // and the alpha is roughly halved. A default-constructed brush also carries
            // Integer.MAX_VALUE.
            brush.color = brush.color & brush.overlayColor;
            path = new Path();
            path.moveTo(x, y);
            // The lineTo to the same point gives the path a segment, and startPoint lets
            // drawStroke place the dot of a single-point stroke.
            path.lineTo(x, y);
            startPoint = new PointF(x, y);
            pointCount = 1;
        }

        public void addPoint(PointF point) {
            path.lineTo(point.x, point.y);
            pointCount++;
        }

        int getPointCount() {
            return pointCount;
        }
    }

    /**
     * Reads only pointers 0 and 1. It is called on pointer-down and on zoom-mode moves, when at
     * least two pointers exist.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    private void computeMidpoint(PointF midPoint, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        midPoint.set(x / 2, y / 2);
    }


    /**
     * Sets the image to paint on, scaled down if it exceeds
     * the maximum bitmap size.
     *
     * @param image - Bitmap to be painted on.
     */
    @Override
    public void setImageBitmap(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        bitmap = image;
        bitmapScale = 1.0f;
        // Images over 4096 pixels on a side are shown scaled with their aspect kept; e.g.
        // 8000x6000 gives bitmapScale min(0.512, 0.683) = 0.512 and a 4096x3072 drawable. The
        // bitmap field keeps the full-size original.
        if (w > maxBitmapSize || h > maxBitmapSize) {
            bitmapScale = Math.min(maxBitmapSize / (float)w, maxBitmapSize / (float)h);
            // Resize the bitmap
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(bitmapScale, bitmapScale);
            image = Bitmap.createBitmap(image, 0, 0, w, h, scaleMatrix, true);
        }

        setBackgroundColor(ScanApp.getBackgroundColor());
        super.setImageBitmap(image);
    }

    void clearStrokes() {
        strokes = null;
        undoneStrokes = null;
    }


    // ===============================================================================
    // Undo redo features
    // ===============================================================================
    boolean canUndo() {
        return strokes.size() > 0;
    }

    boolean canRedo() {
        return undoneStrokes.size() > 0;
    }


    void undo() {
        // Undo and redo move the last stroke between the two lists as stacks, so redo restores
        // strokes in the reverse order of undoing. An empty source list does nothing.
        if (strokes.size() == 0)
            return;
        undoneStrokes.add(strokes.remove(strokes.size() - 1));
        if (parentTool != null)
            parentTool.updateUndoRedoIcons();
        invalidate();
    }

    void redo() {
        if (undoneStrokes.size() == 0)
            return;
        strokes.add(undoneStrokes.remove(undoneStrokes.size() - 1));
        if (parentTool != null)
            parentTool.updateUndoRedoIcons();
        invalidate();
    }


    public void setParent(PainterTool parent) {
        parentTool = parent;
    }

    /**
     * Draws the strokes on the page bitmap and saves it as a JPEG file.
     * @param dest - Destination filename
     * @return True if succeded
     */
    boolean saveAsJpeg(String dest) {
        boolean ret = false;
        if (bitmap != null) {
            // Strokes are painted into the full-size bitmap itself, so the page keeps them.
            // Scaling by 1/bitmapScale maps drawable coordinates and widths back, e.g. by 1.953
            // for a bitmapScale of 0.512.
            Canvas canvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            matrix.postScale(1 / bitmapScale, 1 / bitmapScale);
            drawAllStrokes(canvas, matrix);
            // Any exception while writing is caught and not passed on. The result is whatever
            // compress returned before the exception, or false if compress never ran.
            try {
                FileOutputStream fileOut = new FileOutputStream(new File(dest));
                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, Prefs.getJpegQuality(getContext()), fileOut);
                fileOut.close();
            } catch (Throwable t) {
            }
        }
        return ret;
    }

    /**
     * Saves the current annotations as a PNG Bitmap.
     *
     * @param out - Stream to write data.
     * @return true if the annotations were saved, false otherwise.
     */
    boolean saveAsPng(FileOutputStream out) {
        boolean ret = false;
        // The output is sized to the union of stroke bounds and translated so its top-left is the
        // origin, in displayed drawable units. With no strokes the rect is empty and nothing is
        // written.
        RectF totalRect = getDrawingRect();
        if (!totalRect.isEmpty()) {
            Bitmap bitmap = Bitmap.createBitmap((int)(totalRect.width() + 0.5f), (int)(totalRect.height() + 0.5f), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0x00000000);
            Matrix matrix = new Matrix();
            matrix.postTranslate(-totalRect.left, -totalRect.top);
            drawAllStrokes(canvas, matrix);
            // PNG is lossless, so Bitmap.compress ignores the quality value here.
            ret = bitmap.compress(Bitmap.CompressFormat.PNG, Prefs.getJpegQuality(getContext()), out);
        }
        return ret;
    }

    RectF getDrawingRect() {
        int size = strokes.size();
        // Each stroke's bounds are padded by its width rounded to whole pixels. The first stroke
        // seeds the union, so the zero starting rect never pulls the union toward the origin.
        RectF totalRect = new RectF(0,0,0,0);
        RectF rect = new RectF();
        for (int i = 0; i < size; i++) {
            Stroke stroke = strokes.get(i);
            stroke.path.computeBounds(rect, true);
            int dim = (int)(stroke.brush.width + 0.5);
            rect.left -= dim;
            rect.top -= dim;
            rect.right += dim;
            rect.bottom += dim;
            if (i == 0)
                totalRect.set(rect);
            totalRect.left = Math.min(totalRect.left, rect.left);
            totalRect.top = Math.min(totalRect.top, rect.top);
            totalRect.right = Math.max(totalRect.right, rect.right);
            totalRect.bottom = Math.max(totalRect.bottom, rect.bottom);
        }
        return totalRect;
    }


}
