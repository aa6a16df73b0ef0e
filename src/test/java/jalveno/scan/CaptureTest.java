/*
 * Robolectric tests with native graphics that run the capture paths end to end. They cover the
 * in-app camera, the system camera, the camera screen's controls, batch capture, picture import
 * and the corner editor. Each test starts from a reset app on the main screen and feeds a
 * synthetic photo with a known page rectangle. Started activities are followed by hand: results
 * are delivered with receiveResult, and queued work is drained with TestApp.idle or waitFor. Most
 * asserts check numbers that follow from that photo.
 */
package jalveno.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.calroren.mycamera2.Camera2Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Sessions are closed as well, because SelectAreaActivity's Done reuses any open primary
        // session; every test starts without one.
        TestApp.reset();
        ScanApp.closeSessions();
        main = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.settle();
    }

    /** A photo of a white page (x 200..600, y 100..500) lying on a dark table. */
    static byte[] photo() {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 50, 40));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        Canvas c = new Canvas(b);
        // On the 800x600 bitmap the page spans x 200..600 and y 100..500. In the 0..10000 square
        // that is 2500 and 7500 across and 1667 and 8333 down, the numbers the corner asserts
        // expect.
        c.drawRect(200, 100, 600, 500, white);
        Paint ink = new Paint();
        ink.setColor(Color.rgb(90, 90, 90));
        // A grey bar lies inside the page, clear of its edges.
        c.drawRect(260, 200, 540, 230, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95, the bytes that savePicture receives below.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Takes the next started intent off the queue, builds that activity through its full setup and
     * lets queued work run. The caller has to have started an activity with an explicit component.
     */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(classOf(next), next).setup().get();
        TestApp.idle();
        return a;
    }

    /**
     * Resolves the started component's class by name; an unknown class fails the test with an
     * AssertionError.
     */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The camera screen finished: its result goes back to the screen that asked for it. */
    static void returnResult(Activity asker, Activity camera, Intent request) {
        // The camera must already be finishing. Its result code and result intent then reach asker
        // as the answer to request.
        assertTrue(camera.isFinishing());
        shadowOf(asker).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestApp.idle();
    }

    /**
     * With inJustDecodeBounds set, decodeFile returns no bitmap but fills outWidth and outHeight.
     */
    static Size size(BitmapFactory.Options o, String path) {
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new Size(o.outWidth, o.outHeight);
    }

    @Test
    public void aShotBecomesACroppedDocument() throws Exception {
        main.findViewById(R.id.camera).performClick();
        TestApp.allowPermissions(main, Manifest.permission.CAMERA);
        // peek leaves the intent queued, so follow() can still take it and start the camera; the
        // camera click first needed CAMERA granted.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Camera2Activity camera = (Camera2Activity) follow(main);
        assertFalse(camera.isBatchMode());

        // The photo bytes go straight to savePicture, and after the idle the camera screen has
        // finished.
        camera.getPreview().savePicture(photo());
        TestApp.idle();
        returnResult(main, camera, request);

        Page page = Document.getInstance().getPage(0);
        Point[] corners = page.getCorners();
        // Corners within 150 of the photo's page: 200/800 = 2500, 100/600 = 1670, 600/800 = 7500
        // and 500/600 = 8330.
        assertEquals(2500, corners[0].x, 150);
        assertEquals(1670, corners[0].y, 150);
        assertEquals(7500, corners[2].x, 150);
        assertEquals(8330, corners[2].y, 150);

        // After the result, main has started the corner screen, which follow() brings up.
        SelectAreaActivity area = (SelectAreaActivity) follow(main);
        area.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Done processes in the background; the wait ends when the completion callback finishes
        // the screen.
        TestApp.waitFor(area::isFinishing);
        Size cropped = size(new BitmapFactory.Options(), page.getPagePath());
        // 400x400, within 10 pixels, is the white page cut out of the photo.
        assertEquals(400, cropped.getWidth(), 10);
        assertEquals(400, cropped.getHeight(), 10);
        // The new document holds exactly one page.
        assertEquals(1, Document.getPageCount(main, "Common", Document.getInstance().dirName));
    }

    @Test
    public void theSystemCameraAddsAPageOnThePageScreen() throws Exception {
        // The existing document to add to; its page count after the shot is checked below.
        TestApp.document("Common", "Two pages", 1);
        // systemcamera on routes capture through ACTION_IMAGE_CAPTURE, as the assert below checks.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("systemcamera", true)
                .putBoolean("autoselect", false).commit();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageActivity pageScreen = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();

        shadowOf(pageScreen).clickMenuItem(R.id.menu_camera);
        Intent capture = shadowOf(pageScreen).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to the file under cache/docs that the EXTRA_OUTPUT URI's last
        // segment names, where the picture is expected.
        File shot = new File(main.getCacheDir(), "docs/" + out.getLastPathSegment());
        try (FileOutputStream f = new FileOutputStream(shot)) {
            f.write(photo());
        }
        // An OK result with an empty intent: the picture comes from the output file, not from the
        // result.
        shadowOf(pageScreen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestApp.idle();

        assertEquals(2, Document.getInstance().pageCount());
        // After the page is added, the corner screen opens next.
        assertEquals(SelectAreaActivity.class.getName(), shadowOf(pageScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCameraScreenOffersSizesFlashSoundAndZoom() throws Exception {
        // A back camera with flash, 4x digital zoom and three output sizes.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(c).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4032, 3024))
                .addOutputSize(0x21, new Size(2592, 1944))
                .addOutputSize(0x21, new Size(1280, 720)).build());
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", c);

        Intent intent = new Intent(main, Camera2Activity.class).putExtra("OUTPUT_PATH", new File(main.getCacheDir(), "c.jpg").getPath())
                .putExtra("MAX_RES_X", 2600).putExtra("MAX_RES_Y", 1900);
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
        // With MAX_RES_X 2600, the 2592-wide size is expected; only the width is checked.
        assertEquals(2592, (int) new com.calroren.mycamera2.CameraController(camera).getPictureSize().first);

        // Two presses step the flash to off, then to auto, and the camera session follows the
        // stored setting.
        camera.findViewById(R.id.flash).performClick();
        assertEquals("flash_off", Prefs.getFlashMode(camera));
        camera.findViewById(R.id.flash).performClick();
        assertEquals("flash_auto", Prefs.getFlashMode(camera));
        assertEquals("flash_auto", camera.getPreview().getCameraSession().getFlashValue());

        // Two volume-up presses raise the zoom to 2; the key event itself is passed as null.
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(2, camera.getPreview().getCameraSession().getZoom());

        ImageButton sound = camera.findViewById(R.id.sound);
        sound.performClick();
        // One press of the sound button switches its icon to sound_off.
        assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

        camera.getPreview().savePicture(photo());
        TestApp.idle();
        // Outside batch mode one picture finishes the screen with RESULT_OK and a non-empty output
        // file.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(new File(camera.getOutputPath()).length() > 0);
    }

    @Test
    public void aBatchSessionCollectsAndProcessesEveryShot() throws Exception {
        main.findViewById(R.id.batch).performClick();
        TestApp.allowPermissions(main, Manifest.permission.CAMERA);
        // The batch options: the second process-as entry, automatic cropping on, spymode off.
        Dialog options = ShadowDialog.getLatestDialog();
        ((Spinner) options.findViewById(R.id.processas_spinner)).setSelection(1);
        ((CheckBox) options.findViewById(R.id.autocrop)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.spymode)).setChecked(false);
        options.findViewById(R.id.batch_start).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Camera2Activity camera = (Camera2Activity) follow(main);
        assertTrue(camera.isBatchMode());

        // Each saved picture becomes a page at once, while the camera stays open.
        camera.getPreview().savePicture(photo());
        TestApp.idle();
        camera.getPreview().savePicture(photo());
        TestApp.idle();
        // Two shots, two pages, before the batch is ended.
        assertEquals(2, Document.getInstance().pageCount());
        camera.findViewById(R.id.done_cancel).performClick();
        returnResult(main, camera, request);
        final Document doc = Document.getInstance();
        // Pages queued during the batch are processed in the background; the wait ends when the
        // queue is empty.
        TestApp.waitFor(() -> doc.countQueued() == 0);
        // The second page is cut to the 400-wide page and comes out inverted under the chosen
        // entry.
        Size processed = size(new BitmapFactory.Options(), doc.getPage(1).getPagePath());
        assertEquals(400, processed.getWidth(), 10);
        assertTrue(doc.getPage(1).getInverted());
        // After processing, the pages list opens.
        assertEquals(PagesListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a second batch without preset or edge finding queues nothing
        Prefs.setBatchPreset(main, 0);
        // With preset 0 and automatic cropping off, a saved scan is stored but never queued.
        Prefs.setBatchAutoCrop(main, false);
        ScanSession.init(main, false, "Home");
        ScanSession.onScanSaved(main, TestApp.jpeg("again", 300, 300, Color.WHITE));
        assertEquals(0, Document.getInstance().countQueued());
    }

    @Test
    public void picturesAreImportedOneOrMany() throws Exception {
        // Import asks for READ_EXTERNAL_STORAGE and then opens a chooser.
        main.findViewById(R.id.import_images).performClick();
        TestApp.allowPermissions(main, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        File one = new File(TestApp.jpeg("one", 300, 400, Color.WHITE));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(one)));
        TestApp.idle();
        // One picked picture makes one new document in Common and then opens the corner screen.
        assertEquals(1, FolderUtils.listSubfolders(main, "Common").size());
        assertEquals(SelectAreaActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The picture for the second import goes to the folder named Trip, selected from the
        // folder list.
        FoldersActivity folders = TestApp.openFolders(main);
        android.widget.ListView list = folders.findViewById(R.id.folder_list);
        for (int i = 0; i < list.getCount(); i++)
            if ("Trip".equals(list.getAdapter().getItem(i)))
                folders.selectFolder(i);
        TestApp.idle();
        DocsListFragment f = folders.fragment;
        f.onMenuItemSelected(R.id.action_load);
        TestApp.idle();
        // Taken off the started list, so that the next one started is the pages list.
        Intent picker = shadowOf(folders).getNextStartedActivity();
        // Two pictures arrive as ClipData, as a multiple pick delivers them.
        ClipData two = ClipData.newRawUri("", Uri.fromFile(new File(TestApp.jpeg("a", 300, 400, Color.WHITE))));
        two.addItem(new ClipData.Item(Uri.fromFile(new File(TestApp.jpeg("b", 300, 400, Color.GRAY)))));
        Intent picked = new Intent();
        picked.setClipData(two);
        shadowOf(folders).receiveResult(picker, Activity.RESULT_OK, picked);
        TestApp.idle();
        // Started activities are kept app-wide; only what the batch starts is looked at.
        while (shadowOf(folders).getNextStartedActivity() != null) ;
        // The latest dialog holds the batch options; starting it imports both pictures in the
        // background.
        ShadowDialog.getLatestDialog().findViewById(R.id.batch_start).performClick();
        // Both pictures land in one new document in Trip, and the pages list opens with all pages
        // shown.
        TestApp.waitFor(() -> FolderUtils.listSubfolders(main, "Trip").size() == 1);
        TestApp.waitFor(() -> shadowOf(folders).peekNextStartedActivity() != null);
        Intent pages = shadowOf(folders).getNextStartedActivity();
        assertTrue(pages.getBooleanExtra(PagesListFragment.EXTRA_ALL_PAGES, false));
        assertEquals(2, Document.getInstance().pageCount());
    }

    @Test
    public void aPickThatCannotBeReadAddsNothingAndOpensNothing() throws Exception {
        main.findViewById(R.id.import_images).performClick();
        TestApp.allowPermissions(main, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The URI names a file that does not exist.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(main.getCacheDir(), "gone.jpg"))));
        TestApp.idle();
        // No document is made for it.
        assertEquals(0, FolderUtils.listSubfolders(main, "Common").size());
        // Any intent still started has no component, so no screen of the app opens.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            assertEquals("no screen opens", null, next.getComponent());
    }

    @Test
    public void theAreaIsMovedByHandAndAPlainPageOpensTheAdjustment() throws Exception {
        File shot = new File(main.getCacheDir(), "photo.jpg");
        try (FileOutputStream f = new FileOutputStream(shot)) {
            f.write(photo());
        }
        // The photo becomes a document in Office, and preset 0 is chosen.
        Document.createDocument(main, shot.getPath(), false, "Office");
        Prefs.setPreset(main, 0);
        PageActivity pageScreen = Robolectric.buildActivity(PageActivity.class).setup().get();
        TestApp.idle();
        // The primary session is opened with PROCESS_CALCBOUNDS before the corner screen, so the
        // corners are computed and Done reuses this session.
        ScanApp.openPrimarySession(pageScreen, ProgressDialog2.SessionListener.PROCESS_CALCBOUNDS, false, false);
        SelectAreaActivity area = Robolectric.buildActivity(SelectAreaActivity.class).setup().get();
        TestApp.idle();

        SelectAreaActivity.AreaView view = area.area;
        long t = SystemClock.uptimeMillis();
        Point topRight = new Point(view.corners[1]);
        // Repeats AreaView's fit for the 800x600 shot: the smaller ratio, centred. hx and hy are
        // then the top-right handle in view pixels.
        float scale = Math.min(view.getWidth() / 800f, view.getHeight() / 600f);
        float left = (view.getWidth() - 800 * scale) / 2, top = (view.getHeight() - 600 * scale) / 2;
        float hx = left + topRight.x * 800 * scale / 10000f, hy = top + topRight.y * 600 * scale / 10000f;
        // Down on the handle picks corner 1, the move drags it to the image's top-right edge less
        // a pixel, and up ends the drag.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hx, hy, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, left + 800 * scale - 1, top, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, left + 800 * scale - 1, top, 0));
        // So corner 1's x ends near 10000 and its y near 0.
        assertTrue(view.corners[1].x > 9900);
        assertTrue(view.corners[1].y < 100);

        area.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        TestApp.waitFor(area::isFinishing);
        // Done stores the moved corner in the page.
        assertEquals(10000, Document.getInstance().getPage(0).getCorners()[1].x, 100);
        // With preset 0 the page screen next opens the adjustment screen.
        assertEquals(AdjustmentActivity.class.getName(), shadowOf(pageScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
