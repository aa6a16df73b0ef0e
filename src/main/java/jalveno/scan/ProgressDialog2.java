/*
 * Crops page shots to a detected quadrilateral and applies filter presets, either for the current
 * page (open, process) or for every queued page of the current document (prepare and start, or
 * openProgress). Both paths run on a background thread and share cropPage and finishPage. They
 * send ProcessState values through report, which posts to the main thread and forwards them to the
 * activity last stored. Corner finding is a self-contained pass: a downscaled luminance image, an
 * Otsu threshold, and the extreme points of the bright region, expressed in a 0..10000 square that
 * crop maps back to pixels.
 */
package jalveno.scan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.galdatec.ImageSDK.ImageSDK;

/**
 * The processing engine. A primary session belongs to the current page: open() finds the page's
 * corners on its shot, process() crops the shot to them and applies the preset. A secondary
 * session works through the pages queued for processing (Page.queue(preset, autoCrop)).
 * States go to the screen set with setActivity; the page screens hand them to PageFragment.
 */
public class ProgressDialog2 {
    /** What a session does; modeForPreset tells which applies to a preset. */
    public enum SessionListener {PROCESS_CALCBOUNDS, PROCESS_CROP, PROCESS_PRESET}

    public enum ProcessState {STATE_CROPPED, STATE_PROCESSED}

    /**
     * Posts dialog updates, state reports and completion callbacks from the worker threads to the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity;
    private ProgressDialog dialog;
    /**
     * Set by prepare: a positive count makes the worker stop at the first empty queue, any other
     * value makes it wait for flush().
     */
    private int steps;
    /**
     * Volatile because flush() sets it on the caller's thread while the worker loop in start()
     * reads it.
     */
    private volatile boolean flushed;
    /**
     * Stored by open; nothing in this class reads these two fields.
     */
    boolean canRotate;
    boolean showBackgroundColorsMenu;

    /** Preset 0 only crops; the others also filter the page. */
    static SessionListener modeForPreset(int preset) {
        return preset == 0 ? SessionListener.PROCESS_CROP : SessionListener.PROCESS_PRESET;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Primary session for the current page; with PROCESS_CALCBOUNDS the page's corners are found
     * now, on its shot.
     */
    void open(Context context, SessionListener mode, boolean canRotate, boolean showBackgroundColorsMenu) {
        this.canRotate = canRotate;
        this.showBackgroundColorsMenu = showBackgroundColorsMenu;
        if (context instanceof Activity)
            activity = (Activity) context;
        Page page = Document.getInstance().getPage(Document.getCurrentPage());
        // Corners are found only for PROCESS_CALCBOUNDS; other modes, or a shot that fails to
        // load, keep the corners the page already has.
        if (mode == SessionListener.PROCESS_CALCBOUNDS && page != null) {
            Bitmap shot = page.loadShotBitmap(context, false);
            if (shot != null) {
                page.setCorners(findCorners(shot));
                page.savePageData();
            }
        }
    }

    /**
     * Crops the current page to its corners and applies the preset, in the background with a
     * progress dialog on the screen; done then runs on the main thread.
     */
    void process(final Activity screen, final Runnable done) {
        // The dialog is indeterminate and shows no count; it is dismissed on the main thread just
        // before done runs.
        final ProgressDialog progress = ProgressDialog.show(screen, "", screen.getString(R.string.processing), true);
        final Page page = Document.getInstance().getPage(Document.getCurrentPage());
        // The preset is read once, before the worker starts.
        final int preset = Prefs.getPreset(screen);
        new Thread() {
            public void run() {
                Bitmap image = cropPage(screen, page);
                if (image != null) {
                    // STATE_CROPPED is reported only when a filter follows, between saving the
                    // crop and applying the preset; preset 0 goes straight to STATE_PROCESSED.
                    if (modeForPreset(preset) == SessionListener.PROCESS_PRESET)
                        report(ProcessState.STATE_CROPPED);
                    finishPage(screen, page, image, preset);
                }
                // STATE_PROCESSED is reported even when the shot could not be loaded and nothing
                // was cropped.
                report(ProcessState.STATE_PROCESSED);
                main.post(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        done.run();
                    }
                });
            }
        }.start();
    }

    /** Secondary session: openProgress is prepare and start in one. */
    void openProgress(Context context, boolean indeterminate, int maxSteps) {
        // context must be an Activity here; the cast throws for any other Context.
        prepare((Activity) context, indeterminate, maxSteps);
        start((Activity) context);
    }

    /**
     * With a known number of steps a progress dialog counts them; with none (-1, pages still
     * coming from the camera) the session works unseen until flush().
     */
    void prepare(Activity activity, boolean indeterminate, int steps) {
        this.activity = activity;
        this.steps = steps;
        // With steps of 0 or less no dialog is built, and start() runs with nothing shown.
        if (steps > 0) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.processing));
            dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(steps);
            dialog.setCancelable(false);
        }
    }

    /** Processes the queued pages of the current document, one after another. */
    void start(final Activity activity) {
        if (dialog != null)
            dialog.show();
        final Document document = Document.getInstance();
        new Thread() {
            public void run() {
                int done = 0;
                while (true) {
                    Page page = document.getFirstQueuedPage();
                    if (page == null) {
                        // An empty queue ends a counted session at once; an open-ended one polls
                        // every 200 ms until flush() has been called, and an interrupt also ends
                        // it.
                        if (steps > 0 || flushed)
                            break;
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    // Pages queued with autoCrop 1 get their corners found now, just before
                    // cropping; others use the corners they carry.
                    if (page.getAutoCrop() == 1) {
                        Bitmap shot = page.loadShotBitmap(activity, false);
                        if (shot != null)
                            page.setCorners(findCorners(shot));
                    }
                    Bitmap image = cropPage(activity, page);
                    if (image != null) {
                        finishPage(activity, page, image, page.getPreset());
                    } else {
                        // Taken off the queue like a finished page, so it is not returned again as
                        // the first queued page.
                        page.setQueued(false);
                        page.savePageData();
                    }
                    // done is copied into a final local because the posted Runnable runs later,
                    // after done may have grown.
                    final int count = ++done;
                    main.post(new Runnable() {
                        public void run() {
                            if (dialog != null)
                                dialog.setProgress(count);
                        }
                    });
                    report(ProcessState.STATE_PROCESSED);
                }
                main.post(new Runnable() {
                    public void run() {
                        if (dialog != null)
                            dialog.dismiss();
                    }
                });
            }
        }.start();
    }

    /** No more pages will be queued: an open-ended session ends once the queue is empty. */
    void flush() {
        flushed = true;
    }

    private void report(final ProcessState state) {
        main.post(new Runnable() {
            public void run() {
                // The field is read when the Runnable runs, so states go to whichever screen
                // setActivity, open or prepare stored last; other screen types get nothing.
                if (activity instanceof PageActivity)
                    ((PageActivity) activity).onProcessStateChanged(state);
                else if (activity instanceof PagesListActivity)
                    ((PagesListActivity) activity).onProcessStateChanged(state);
            }
        });
    }

    /** The page's shot cut out along its corners and straightened, saved as the page. */
    private static Bitmap cropPage(Context context, Page page) {
        Bitmap shot = page == null ? null : page.loadShotBitmap(context, false);
        if (shot == null)
            return null;
        // The crop is saved over the page before any preset, so it is already in place when
        // STATE_CROPPED reaches the screen.
        Bitmap image = crop(shot, page.getCorners());
        page.saveBitmap(image, Prefs.getJpegQuality(context), true, false);
        return image;
    }

    /** Applies the preset, marks the page done and saves it (watermarked for unpaid users). */
    private static void finishPage(Context context, Page page, Bitmap image, int preset) {
        // The image is filtered in place; a monochrome result calls setInverted(true), and a
        // colour result leaves the flag as it was.
        if (applyPreset(image, preset))
            page.setInverted(true);
        // The page leaves the queue only after its filtered image is saved.
        page.saveBitmap(image, Prefs.getJpegQuality(context), true, true);
        page.setQueued(false);
        page.savePageData();
    }

    /**
     * The presets of R.array.presets, as the page screen applies them. Returns true when the
     * result is monochrome.
     */
    static boolean applyPreset(Bitmap bitmap, int preset) {
        // Every preset changes bitmap in place through an ImageSDK sized to it; preset 0 and
        // numbers without a case leave the pixels unchanged and return false.
        ImageSDK sdk = new ImageSDK(bitmap.getWidth(), bitmap.getHeight());
        switch (preset) {
            case 1:
                sdk.blackWhiteDocument(bitmap);
                return true;
            case 2:
                sdk.blackWhiteDocument(bitmap);
                sdk.sharpen(bitmap, 125);
                return true;
            case 3:
                sdk.denoise(bitmap, 20, 0);
                sdk.brightnessContrast(bitmap, 5, 50);
                return false;
            case 4:
                sdk.whiteboard(bitmap);
                return false;
            case 5:
                sdk.blackboard(bitmap);
                return true;
            case 6:
                sdk.spyShot(bitmap);
                return false;
            case 7:
                sdk.brightnessContrast(bitmap, 10, 100);
                return true;
            case 8:
                sdk.receipt(bitmap);
                return true;
            case 9:
                sdk.brightnessContrast(bitmap, 10, 5);
                sdk.sharpen(bitmap, 125);
                return false;
            case 10:
                sdk.brightnessContrast(bitmap, 10, 30);
                return false;
        }
        return false;
    }

    /**
     * The page in a photo: the part brighter than the Otsu threshold of a small copy, by its
     * extreme points. Corners are in Page's 0..10000 square, clockwise from the top left; the
     * whole square when no page stands out.
     */
    static Point[] findCorners(Bitmap shot) {
        // The shot is scaled so its longer side is 256 pixels, e.g. 4000 by 3000 becomes 256 by
        // 192, which keeps the pixel passes cheap.
        float scale = 256f / Math.max(shot.getWidth(), shot.getHeight());
        int w = Math.max(1, Math.round(shot.getWidth() * scale));
        int h = Math.max(1, Math.round(shot.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(shot, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] hist = new int[256];
        int[] lum = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Luminance uses the 299/587/114 weights in integer thousandths, so it stays in 0..255
            // and indexes hist directly.
            lum[i] = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
            hist[lum[i]]++;
        }
        int threshold = otsu(hist, pixels.length);
        int bright = 0;
        int[] best = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
        Point[] corners = {new Point(), new Point(), new Point(), new Point()};
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (lum[y * w + x] <= threshold)
                    continue;
                bright++;
                // Each bright pixel competes for four extremes: smallest x+y is the top left,
                // largest x−y the top right, largest x+y the bottom right and smallest x−y the
                // bottom left, matching the clockwise corner order.
                int[] keys = {x + y, x - y, x + y, x - y};
                for (int k = 0; k < 4; k++)
                    if (k == 0 || k == 3 ? keys[k] < best[k] : keys[k] > best[k]) {
                        best[k] = keys[k];
                        corners[k].set(x, y);
                    }
            }
        Point[] result = new Point[4];
        // Under 5% or over 95% bright pixels means no page stands out; on a 256 by 192 copy that
        // is fewer than 2457 or more than 46694 of 49152, and the full square is returned.
        if (bright < pixels.length / 20 || bright > pixels.length * 19 / 20) {
            int[][] full = {{0, 0}, {10000, 0}, {10000, 10000}, {0, 10000}};
            for (int k = 0; k < 4; k++)
                result[k] = new Point(full[k][0], full[k][1]);
            return result;
        }
        for (int k = 0; k < 4; k++)
            result[k] = new Point(corners[k].x * 10000 / Math.max(1, w - 1), corners[k].y * 10000 / Math.max(1, h - 1));
        return result;
    }

    /**
     * Picks the level with the largest between-class variance below·above·(meanBelow −
     * meanAbove)²; pixels at or below it form the dark class. Levels where one class is empty are
     * skipped, so a single-valued histogram returns 0. The strict comparison keeps the lowest
     * level on a tie.
     */
    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int v = 0; v < 256; v++)
            sum += (long) v * hist[v];
        long sumBelow = 0;
        int below = 0, threshold = 0;
        double bestVariance = -1;
        for (int v = 0; v < 256; v++) {
            below += hist[v];
            if (below == 0 || below == total)
                continue;
            sumBelow += (long) v * hist[v];
            double meanBelow = (double) sumBelow / below;
            double meanAbove = (double) (sum - sumBelow) / (total - below);
            double variance = (double) below * (total - below) * (meanBelow - meanAbove) * (meanBelow - meanAbove);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = v;
            }
        }
        return threshold;
    }

    /** The quadrilateral of the corners (0..10000 square) mapped onto an upright rectangle. */
    static Bitmap crop(Bitmap shot, Point[] corners) {
        float[] quad = new float[8];
        for (int k = 0; k < 4; k++) {
            // Corner values map to pixels so that 10000 is the last pixel, e.g. 10000 on a
            // 4000-wide shot gives 3999.
            quad[2 * k] = corners[k].x * (shot.getWidth() - 1) / 10000f;
            quad[2 * k + 1] = corners[k].y * (shot.getHeight() - 1) / 10000f;
        }
        // The output takes the longer of each pair of opposite edges plus one, so full-square
        // corners on a 4000 by 3000 shot give 4000 by 3000.
        int w = Math.round(Math.max(distance(quad, 0, 1), distance(quad, 3, 2))) + 1;
        int h = Math.round(Math.max(distance(quad, 0, 3), distance(quad, 1, 2))) + 1;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Four point pairs make setPolyToPoly a perspective transform sending quad corner k to
        // rectangle corner k; the filter flag smooths the resampling.
        matrix.setPolyToPoly(quad, 0, new float[]{0, 0, w - 1, 0, w - 1, h - 1, 0, h - 1}, 0, 4);
        new Canvas(out).drawBitmap(shot, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    private static float distance(float[] quad, int a, int b) {
        return (float) Math.hypot(quad[2 * a] - quad[2 * b], quad[2 * a + 1] - quad[2 * b + 1]);
    }
}
