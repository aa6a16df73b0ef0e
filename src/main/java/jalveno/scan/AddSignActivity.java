/*
 * Lets the user place the signature on the current page: onCreate makes the page's overlay and
 * shows SignView, which moves the overlay's bounds as the finger drags. Done applies the overlay,
 * saves a backup, flattens the overlay into the page and finishes with RESULT_OK; Back clears the
 * overlay instead. The bounds are in page-bitmap pixels, and SignView converts between them and
 * view pixels with its scale and offset.
 */
package jalveno.scan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The current page with the current signature over it; the signature is dragged into place and
 * Done writes it into the page (after a backup, so undo shows).
 */
public class AddSignActivity extends BaseActivity {
    Page page;
    SignView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_area);
        page = Document.getInstance().getPage(Document.getCurrentPage());
        page.createOverlay(this);
        view = new SignView(this, page.loadPageBitmap(this, false), page.getOverlay());
        ((FrameLayout) findViewById(R.id.area_container)).addView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_area, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.done)
            return super.onOptionsItemSelected(item);
        page.applyOverlay(this);
        // The backup is taken after applyOverlay but before flattenOverlay writes into the page.
        page.saveBackup();
        page.flattenOverlay(this);
        setResult(RESULT_OK);
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving without Done clears the overlay, so it is never flattened.
        page.clearOverlay();
        super.onBackPressed();
    }

    @Override
    protected Intent getUpIntent() {
        return null;
    }

    @Override
    protected String getHelpUrl() {
        return "draw";
    }

    /** The page fitted to the view with the signature at its bounds; a drag moves it. */
    static class SignView extends View {
        private final Bitmap image;
        private final Bitmap signature;
        private final SignatureImage overlay;
        private float scale = 1, left, top;
        private float lastX, lastY;

        SignView(Context context, Bitmap image, SignatureImage overlay) {
            super(context);
            this.image = image;
            this.overlay = overlay;
            signature = overlay.loadBitmap();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Fits the page inside the view, keeping its aspect, and centres it. A 2000 by 3000
            // page in a 1000 by 1000 view gets scale 1000/3000, about 0.333. It is drawn about 667
            // wide, 166.7 from the left and 0 from the top.
            scale = Math.min(width / (float) image.getWidth(), height / (float) image.getHeight());
            left = (width - image.getWidth() * scale) / 2;
            top = (height - image.getHeight() * scale) / 2;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), null);
            Rect b = overlay.bounds;
            // The bounds map with the same scale and offset as the page. Without a signature
            // bitmap, only the page is drawn.
            if (signature != null)
                canvas.drawBitmap(signature, null, new RectF(left + b.left * scale, top + b.top * scale,
                        left + b.right * scale, top + b.bottom * scale), null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Finger travel is divided by scale to turn view pixels into page pixels: at scale
                // 0.5, a 10-pixel drag moves the bounds 20.
                overlay.bounds.offset(Math.round((event.getX() - lastX) / scale), Math.round((event.getY() - lastY) / scale));
                invalidate();
            }
            // Updated on every event, DOWN included, so the first move is measured from where the
            // finger landed.
            lastX = event.getX();
            lastY = event.getY();
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
