/*
 * Lets the user correct the page outline before the page is processed. onCreate loads the current
 * page's shot and its stored corners into an AreaView. The view draws the shot scaled to fit and
 * keeps its own copies of the corners while they are dragged. Done writes those corners back to
 * the page and saves them, opens a primary session if none is open, and runs the session's
 * processing. When processing completes, the callback closes the sessions and finishes the screen
 * with RESULT_OK.
 */
package jalveno.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows the current page's shot with the four corners of the page (found by the engine when the
 * primary session was opened with PROCESS_CALCBOUNDS); the user drags them, and Done crops and
 * straightens the page and applies the preset.
 */
public class SelectAreaActivity extends BaseActivity {
    AreaView area;
    /**
     * The page under edit; Done writes the dragged corners into this same object.
     */
    Page page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_area);
        page = Document.getInstance().getPage(Document.getCurrentPage());
        // AreaView copies the corners, so the page keeps its old outline until Done is pressed.
        area = new AreaView(this, page.loadShotBitmap(this, false), page.getCorners());
        ((FrameLayout) findViewById(R.id.area_container)).addView(area);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_area, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Done is handled here; every other item goes to the base class.
        if (item.getItemId() != R.id.done)
            return super.onOptionsItemSelected(item);
        // The corners are stored and saved before processing starts, so the page data already
        // holds the edited outline.
        page.setCorners(area.corners);
        page.savePageData();
        // A session that is already open, such as one opened with PROCESS_CALCBOUNDS, is reused.
        // Otherwise a session is opened in the mode that the current preset maps to.
        if (ScanApp.getPrimarySession() == null)
            ScanApp.openPrimarySession(this, ProgressDialog2.modeForPreset(Prefs.getPreset(this)), false, false);
        // The result is set and the screen finished only inside the completion callback, so the
        // screen stays open until processing ends.
        ScanApp.getPrimarySession().process(this, new Runnable() {
            public void run() {
                ScanApp.closeSessions();
                setResult(RESULT_OK);
                finish();
            }
        });
        return true;
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "selectarea";
    }

    /**
     * The shot fitted to the view, the page outline over it, and a handle at each corner.
     * Corners are in Page's 0..10000 square.
     */
    static class AreaView extends View {
        /**
         * The working copy of the corners, in the 0..10000 square; x(k) and y(k) map them to view
         * pixels.
         */
        final Point[] corners = new Point[4];
        /**
         * Null when the shot could not be loaded; then nothing is laid out or drawn.
         */
        private final Bitmap image;
        /**
         * Where the fitted image lies in the view; it stays empty until onSizeChanged runs with an
         * image.
         */
        private final RectF shown = new RectF();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index of the corner under the finger, or -1 when no drag is running.
         */
        private int dragged = -1;

        AreaView(Context context, Bitmap image, Point[] pageCorners) {
            super(context);
            this.image = image;
            // Each corner is copied into a new Point, so dragging never moves the page's own
            // points.
            for (int k = 0; k < 4; k++)
                corners[k] = new Point(pageCorners[k]);
            line.setColor(Color.rgb(30, 136, 229));
            // The outline is 3 dp wide, scaled by the display density.
            line.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            handle.setColor(Color.argb(160, 30, 136, 229));
        }

        /**
         * Maps a 0..10000 coordinate onto the shown rectangle. With shown.left 40, width 800 and
         * corner x 2500, the handle sits at 40 + 2500 * 800 / 10000 = 240.
         */
        private float x(int k) {
            return shown.left + corners[k].x * shown.width() / 10000f;
        }

        private float y(int k) {
            return shown.top + corners[k].y * shown.height() / 10000f;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (image == null)
                return;
            // The smaller ratio makes the whole shot visible. For an 800x600 shot in a 1000x1000
            // view, min(1.25, 1.667) = 1.25, giving 1000x750 centred with 125 pixels free above
            // and below.
            float scale = Math.min(width / (float) image.getWidth(), height / (float) image.getHeight());
            float w = image.getWidth() * scale, h = image.getHeight() * scale;
            shown.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null)
                return;
            canvas.drawBitmap(image, null, shown, null);
            float radius = 16 * getResources().getDisplayMetrics().density;
            for (int k = 0; k < 4; k++) {
                // (k + 1) % 4 joins corner 3 back to corner 0, so the corners have to be in order
                // around the page for the outline to close.
                canvas.drawLine(x(k), y(k), x((k + 1) % 4), y((k + 1) % 4), line);
                canvas.drawCircle(x(k), y(k), radius, handle);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The reach is 48 dp. It shrinks to each closer hit, so the nearest corner within
            // reach wins when handles overlap.
            float reach = 48 * getResources().getDisplayMetrics().density;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragged = -1;
                    for (int k = 0; k < 4; k++) {
                        float d = (float) Math.hypot(event.getX() - x(k), event.getY() - y(k));
                        if (d < reach) {
                            reach = d;
                            dragged = k;
                        }
                    }
                    // Returning false for a touch away from every handle means this view gets no
                    // further events of that gesture.
                    return dragged != -1;
                case MotionEvent.ACTION_MOVE:
                    // An empty shown rectangle would give a zero width to divide by below.
                    if (dragged == -1 || shown.isEmpty())
                        return false;
                    // This is the inverse of x() and y(), clamped to 0..10000, so a finger past
                    // the image's edge pins the corner to that edge.
                    corners[dragged].set(
                            Math.max(0, Math.min(10000, Math.round((event.getX() - shown.left) * 10000 / shown.width()))),
                            Math.max(0, Math.min(10000, Math.round((event.getY() - shown.top) * 10000 / shown.height()))));
                    invalidate();
                    return true;
                // Up, cancel and every other action end the drag.
                default:
                    dragged = -1;
                    return true;
            }
        }
    }
}
