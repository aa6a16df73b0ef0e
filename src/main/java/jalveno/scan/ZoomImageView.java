/*
 * Shows a bitmap through its own matrix and moves it by touch. fit() resets the matrix to the
 * centred fit whenever the bitmap or the view size changes. zoomBy() scales about the pinch focus,
 * between the fit and MAX_ZOOM times it, and a one-finger move translates the matrix. Both end in
 * clamp(), which pulls the image back over the view. scale and fitScale are shared by all of
 * these. Comparing them decides whether this view or its parent gets the gesture.
 */
package jalveno.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A page image fitted to the view. Two fingers zoom (up to 4 times the fit) and one finger pans
 * a zoomed image; at the fit the pager keeps its swipes. Turning two fingers by more than 45
 * degrees turns the page (the one whose index is the view's tag) a quarter, with undo.
 */
public class ZoomImageView extends ImageView {
    /**
     * Called after rotatePage has saved and reloaded a turned page.
     */
    public interface RotateCallback {
        void onPagesChanged();
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final RotationGestureDetector rotationDetector;
    private RotateCallback rotateCallback;
    /**
     * fitScale is the fitted scale and scale is the current one, in the same units, so scale /
     * fitScale is the zoom.
     */
    private float fitScale = 1f;
    private float scale = 1f;
    /**
     * Last one-finger position, used for the delta of the next move.
     */
    private float lastX, lastY;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        rotationDetector = new RotationGestureDetector(this, new RotationGestureDetector.RotationListener() {
            // Nothing happens while the fingers turn; only the total at the end counts.
            public void onRotate(RotationGestureDetector detector) {
            }

            public void onRotateEnd(RotationGestureDetector detector) {
                // A turn of 50 degrees gives +90 and one of -60 gives -90; 45 degrees or less
                // changes nothing.
                if (Math.abs(detector.getRotation()) > 45)
                    rotatePage(detector.getRotation() > 0 ? 90 : -90);
            }
        });
    }

    public void setRotateCallback(RotateCallback callback) {
        rotateCallback = callback;
    }

    /**
     * The shown size against the fitted size: 1 at the fit.
     */
    public float getCurrentZoom() {
        return scale / fitScale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Every new bitmap, including the one shown after a turn, resets the zoom to the fit.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Without a bitmap or before layout there is nothing to fit; fit() runs again from
        // onSizeChanged once the size is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // A 1000x2000 image in a 500x800 view gets min(0.5, 0.4) = 0.4. It is shown as 400x800 and
        // shifted (500 - 400) / 2 = 50 pixels to the right.
        fitScale = scale = Math.min(getWidth() / (float) dw, getHeight() / (float) dh);
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The target is clamped and the matrix is scaled by target / scale, so pinches can never
        // pass the limits. At fit 1, scale 2 and factor 3, the target caps at 4 and the step is 2.
        float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
        matrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        clamp();
    }

    /** Keeps the image over the view where it is larger, and centred where it is smaller. */
    private void clamp() {
        // clamp() is reached only from touch handling, which has already returned when there is no
        // drawable.
        Drawable drawable = getDrawable();
        RectF r = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(r);
        // An image narrower than the view is centred; otherwise a gap at either side is closed. An
        // image mapped to 20..1220 in a 1000-wide view moves by -20.
        float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
                : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
        float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
                : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null)
            return false;
        // Both detectors see every event before the pan below.
        rotationDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // The 1% margin keeps float rounding at the fit from counting as zoomed.
        boolean zoomed = scale > fitScale * 1.01f;
        // While zoomed, or with two fingers down, the parent may not take the gesture; at the fit
        // with one finger it may, so swipes reach the pager.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(zoomed || event.getPointerCount() > 1);
        if (event.getPointerCount() == 1) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && zoomed) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                clamp();
            }
            // This is updated on every one-finger event, including down, so the first move's delta
            // starts at the touch point.
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    private void rotatePage(int degrees) {
        // The view's tag has to be the page index as a String.
        Page page = Document.getInstance().getPage(Integer.parseInt((String) getTag()));
        Bitmap bitmap = page.loadPageBitmap(getContext(), false);
        if (bitmap == null)
            return;
        // The backup is saved before the page is overwritten.
        page.saveBackup();
        Matrix turn = new Matrix();
        turn.postRotate(degrees);
        // A quarter turn swaps width and height; createBitmap applies the turn with filtering.
        page.saveBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true),
                Prefs.getJpegQuality(getContext()), true, false);
        // The page is reloaded from the saved file, so the view shows what was written;
        // setImageBitmap then refits it.
        setImageBitmap(page.loadPageBitmap(getContext(), true));
        if (rotateCallback != null)
            rotateCallback.onPagesChanged();
    }
}
