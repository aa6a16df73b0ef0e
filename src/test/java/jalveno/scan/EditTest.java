/*
 * Robolectric tests that drive PageActivity's editing menu against a fresh one-page document and
 * then check the saved page file pixel by pixel. Each test triggers a menu item and, where an
 * activity is started for a result, builds that activity from the captured intent and ends it with
 * its done item. The test then decodes the page file again and measures gray levels. Results that
 * arrive after idling are polled with TestApp.waitFor. Native graphics mode makes the bitmap reads
 * reflect real drawing.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galdatec.ImageSDK.ImageSDK;
import com.galdatec.painter.PainterTool;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditTest {
    PageActivity screen;
    Page page;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.start();
        // The document exists before PageActivity is built, so the activity and the page field
        // refer to the same page 0.
        TestApp.document("Common", "Edit me", 1);
        page = Document.getInstance().getPage(0);
        screen = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, ahead of the next setUp's reset.
        TestApp.settle();
    }

    /**
     * Decodes the file on every call, so each read sees the latest save; pixel() therefore decodes
     * the whole page for a single pixel.
     */
    Bitmap pageImage() {
        return BitmapFactory.decodeFile(page.getPagePath());
    }

    int pixel(int x, int y) {
        return pageImage().getPixel(x, y);
    }

    void menu(int id) {
        // Idling afterwards lets work posted by the menu handler run before the test inspects
        // anything.
        shadowOf(screen).clickMenuItem(id);
        TestApp.idle();
    }

    /** In the action bar's menu or the split toolbar's. */
    boolean visible(int id) {
        // Looks in the options menu first and falls back to the split toolbar's menu only when the
        // item is absent there.
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(id);
        if (item == null && screen.toolbar != null)
            item = screen.toolbar.getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    /** The document's page: grey left half, light right half, a dark line across. */
    void paintPage() {
        // Layout: columns 0 to 199 are gray 150, columns 200 to 399 are gray 230, and rows 300 to
        // 305 between x 20 and 379 are gray 40.
        Bitmap b = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(230, 230, 230));
        for (int y = 0; y < 600; y++)
            for (int x = 0; x < 200; x++)
                b.setPixel(x, y, Color.rgb(150, 150, 150));
        for (int x = 20; x < 380; x++)
            for (int y = 300; y < 306; y++)
                b.setPixel(x, y, Color.rgb(40, 40, 40));
        page.saveBitmap(b, 95, true, false);
    }

    static int gray(int c) {
        // Plain channel average; for example, rgb(100, 150, 200) gives 150.
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    @Test
    public void aFilterRewritesThePageAndUndoRedoFollowIt() throws Exception {
        paintPage();
        // Undo stays hidden until an edit has made a backup.
        assertFalse(visible(R.id.undo));
        menu(R.id.invert);
        TestApp.waitFor(page::hasBackup);
        // The sampled point lies in the light half (230), so reading below 40 shows the inversion
        // has been written to the file.
        TestApp.waitFor(() -> gray(pixel(300, 100)) < 40);
        assertTrue(visible(R.id.undo));

        // Checked without waiting, so undo and redo have rewritten the file by the time idle
        // returns.
        menu(R.id.undo);
        assertTrue(gray(pixel(300, 100)) > 200);
        assertTrue(visible(R.id.redo));
        menu(R.id.redo);
        assertTrue(gray(pixel(300, 100)) < 40);
    }

    @Test
    public void aPresetMakesAMonochromePageSavedGray() throws Exception {
        paintPage();
        menu(R.id.process_preset);
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        // The preset dialog lists ten entries, and the first one is applied.
        assertEquals(10, presets.getListView().getAdapter().getCount());
        shadowOf(presets).clickOnItem(0);
        // Waits until the page is flagged inverted and the gray half reads above 200.
        TestApp.waitFor(() -> page.getInverted() && gray(pixel(100, 100)) > 200);
        Bitmap result = pageImage();
        // The dark line must stay dark, and equal red and blue at a line pixel show the result was
        // saved as gray.
        assertTrue(gray(result.getPixel(200, 303)) < 60);
        int c = result.getPixel(100, 303);
        assertEquals(Color.red(c), Color.blue(c));
    }

    @Test
    public void theFiltersKeepTheirRules() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(100, 150, 200));
        ImageSDK sdk = new ImageSDK(64, 64);
        // With these arguments every channel rises by 25: 100, 150, 200 become 125, 175, 225.
        sdk.brightnessContrast(b, 10, 0);
        assertEquals(Color.rgb(125, 175, 225), b.getPixel(5, 5));
        sdk.grayscale(b, 0);
        assertEquals(Color.red(b.getPixel(5, 5)), Color.blue(b.getPixel(5, 5)));
        // After grayscale the channels are near 175, so inversion brings red to about 80, below
        // 100.
        sdk.invert(b);
        assertTrue(Color.red(b.getPixel(5, 5)) < 100);

        b.eraseColor(Color.WHITE);
        b.setPixel(30, 30, Color.rgb(100, 100, 100));
        // A single gray-100 pixel on white must come out pure black while the white background
        // stays white.
        sdk.threshold(b, 10, 0, 1);
        assertEquals(Color.BLACK, b.getPixel(30, 30));
        assertEquals(Color.WHITE, b.getPixel(10, 10));

        // Horizontal ramp 100 + 2x: x = 2 gives 104 and x = 60 gives 220, a gap of 116 that
        // flatten must shrink below 30.
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                b.setPixel(x, y, Color.rgb(100 + x * 2, 100 + x * 2, 100 + x * 2));
        sdk.flatten(b, 0);
        assertTrue(Math.abs(gray(b.getPixel(2, 30)) - gray(b.getPixel(60, 30))) < 30);
    }

    @Test
    public void theAdjustmentWritesABrighterPage() throws Exception {
        paintPage();
        menu(R.id.adjustment);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The adjustment activity is built from the exact intent the page screen started for a
        // result.
        AdjustmentActivity adjust = Robolectric.buildActivity(AdjustmentActivity.class, request).setup().get();
        ((SeekBar) adjust.findViewById(R.id.brightness)).setProgress(150);
        adjust.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertTrue(adjust.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(adjust).getResultCode());
        // The gray half starts at 150; brightness progress 150 must lift it above 230.
        assertTrue(gray(pixel(100, 100)) > 250 - 20);
        assertTrue(page.hasBackup());
    }

    /**
     * Takes x,y pairs: the first pair is ACTION_DOWN, the last ACTION_UP, and any between are
     * ACTION_MOVE, all with the same timestamp. The DOWN test comes first, so a single pair sends
     * only DOWN.
     */
    static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        TestApp.idle();
    }

    @Test
    public void aNewSignatureIsDrawnAndPlacedOnThePage() throws Exception {
        page.saveBitmap(whitePage(), 95, true, false);
        menu(R.id.menu_sign);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(NewSignActivity.class.getName(), request.getComponent().getClassName());
        NewSignActivity sign = Robolectric.buildActivity(NewSignActivity.class, request).setup().get();
        TestApp.idle();
        // Pressing done before any stroke must leave the signature count at zero.
        sign.onMenuItemSelected(R.id.done);
        assertEquals("nothing drawn, no signature", 0, SignatureFiles.countSignatures(screen));
        ViewGroup canvas = sign.findViewById(R.id.draw_canvas);
        stroke(canvas.getChildAt(0), 50, 50, 120, 80, 200, 60, 260, 90);
        sign.onMenuItemSelected(R.id.done);
        assertTrue(sign.isFinishing());
        assertEquals(1, SignatureFiles.countSignatures(screen));
        // Reporting RESULT_OK back to the page screen makes it start the placing activity, which
        // is read next.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        TestApp.idle();

        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        AddSignActivity place = Robolectric.buildActivity(AddSignActivity.class, add).setup().get();
        place.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertTrue(place.isFinishing());
        Bitmap signed = pageImage();
        // Dark pixels are counted only in the lower-right quarter of the white page, where the
        // test expects the placed signature.
        int dark = 0;
        for (int y = signed.getHeight() / 2; y < signed.getHeight(); y++)
            for (int x = signed.getWidth() / 2; x < signed.getWidth(); x++)
                if (gray(signed.getPixel(x, y)) < 128)
                    dark++;
        assertTrue(dark > 10);
        assertTrue(page.hasBackup());
    }

    static Bitmap whitePage() {
        Bitmap b = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        return b;
    }

    /** Dark pixels of the saved page's row y. */
    int darkInRow(int y) {
        Bitmap b = pageImage();
        int dark = 0;
        for (int x = 0; x < b.getWidth(); x++)
            if (gray(b.getPixel(x, y)) < 160)
                dark++;
        return dark;
    }

    @Test
    public void aReEditWithoutPresetOpensTheAdjustment() throws Exception {
        Prefs.setPreset(screen, 0);
        menu(R.id.menu_reedit);
        SelectAreaActivity area = Robolectric.buildActivity(SelectAreaActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        TestApp.idle();
        area.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        TestApp.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(AdjustmentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDrawingIsWrittenIntoThePageAtTheBrushWidth() throws Exception {
        // A page three times the usual size shows whether the brush width is measured in page
        // pixels rather than view pixels.
        Bitmap big = Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.WHITE);
        page.saveBitmap(big, 95, true, false);
        Prefs.setGenBrushSize(screen, "", 10);
        menu(R.id.menu_draw);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, request).setup().get();
        TestApp.idle();
        assertTrue(draw.feature instanceof PainterTool);
        View painter = ((ViewGroup) draw.findViewById(R.id.draw_canvas)).getChildAt(0);
        // Fit-to-view scale with centering offsets maps page coordinates to view coordinates; a
        // 600 by 900 view gives scale 0.5 and zero offsets.
        float scale = Math.min(painter.getWidth() / 1200f, painter.getHeight() / 1800f);
        float left = (painter.getWidth() - 1200 * scale) / 2, top = (painter.getHeight() - 1800 * scale) / 2;
        // A vertical stroke at page x 600 from y 300 to 1500; the repeated last point sends
        // ACTION_UP where the move ended.
        stroke(painter, left + 600 * scale, top + 300 * scale, left + 600 * scale, top + 1500 * scale, left + 600 * scale, top + 1500 * scale);
        draw.onMenuItemSelected(R.id.done);
        assertTrue(draw.isFinishing());
        assertTrue(page.hasBackup());
        // Row 900 crosses the stroke, so about 10 dark pixels (within 3) means a brush size of 10
        // was drawn at page scale.
        assertEquals(10, darkInRow(900), 3);
    }

    @Test
    public void onASamsungDeviceThePenToolDraws() throws Exception {
        page.saveBitmap(whitePage(), 95, true, false);
        // The samsung manufacturer and the aarch64 architecture together lead DrawActivity to pick
        // SpenDrawTool; os.arch is restored in finally.
        ShadowBuild.setManufacturer("samsung");
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "aarch64");
        try {
            menu(R.id.menu_draw);
            Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
            DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, request).setup().get();
            TestApp.idle();
            assertTrue(draw.feature instanceof SpenDrawTool);
            SpenSurfaceView surface = (SpenSurfaceView) ((ViewGroup) draw.findViewById(R.id.draw_canvas)).getChildAt(0);
            // Finger touches are set to draw strokes, so the dispatched events produce ink.
            surface.setToolTypeAction(SpenSurfaceView.TOOL_FINGER, SpenSurfaceView.ACTION_STROKE);
            float zoom = surface.getZoomRatio();
            // Page coordinates times the zoom ratio give view coordinates; page row 300 lies on
            // the stroke from y 100 to 500 at x 200.
            stroke(surface, 200 * zoom, 100 * zoom, 200 * zoom, 500 * zoom);
            Menu menu = draw.menu;
            // The undo item must carry the undo drawable.
            assertEquals(shadowOf(menu.findItem(R.id.menu_undo).getIcon()).getCreatedFromResId(), R.drawable.undo);
            draw.onMenuItemSelected(R.id.done);
            assertTrue(draw.isFinishing());
            assertTrue(darkInRow(300) > 0);
        } finally {
            System.setProperty("os.arch", arch);
        }
    }
}
