package jalveno.scan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.android.vending.billing.BillingServiceStandIn;
import com.calroren.mycamera2.Camera2Activity;

import standin.DriveServer;
import standin.DropboxServer;
import standin.OcrPackServer;
import standin.TranslateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Starts the app the way a user does: the manifest's MAIN/LAUNCHER activity, then one step for
 * each entry of -Dsteps, comma separated: a view id name (in the open dialog first), "menu:name"
 * for an options menu item, "list:name:n" for row n of a list ("android.list" for the platform's
 * list id), "dialog:yes|no|later" for a button of the open alert, "back", and "shot" for the
 * camera taking a picture. A permission prompt is answered "allow"; a screen that
 * a step starts is opened, and a screen that finishes hands its result back. Each screen (and an
 * open dialog) is written as a PNG into -Dscreenshots (default target/screenshots).
 * The hosts it provides: the store's billing service, the OCR language-pack server (Debian's
 * Tesseract data), the translation service, the Dropbox API and the Drive REST API (stand-ins of
 * stubs/), and a back camera whose
 * shot is a photo of a white page on a dark table. Not part of the test run:
 *   mvn -q test -Dtest=LaunchApp [-Dsteps=open_documents] [-Dscreenshots=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {
    private final Deque<Activity> screens = new ArrayDeque<Activity>();
    private final Deque<Intent> requests = new ArrayDeque<Intent>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4000, 3000)).addOutputSize(0x21, new Size(1600, 1200)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        MarketConfig.ocrServerUrl = new OcrPackServer(OcrTest.debianTessdata()).url();
        MarketConfig.translateServerUrl = new TranslateServer("en", "de", "fr", "es").url();
        MarketConfig.dropboxServerUrl = new DropboxServer(new File(app.getFilesDir(), "dropbox")).url();
        MarketConfig.driveServerUrl = new DriveServer(new File(app.getFilesDir(), "drive-rest")).url();

        File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        open(main);
        save(top(), new File(dir, "0-" + top().getClass().getSimpleName()));

        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            Activity activity = top();
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean inDialog = dialog != null && dialog.isShowing();
            if (step.startsWith("menu:"))
                shadowOf(activity).clickMenuItem(id(step.substring(5)));
            else if (step.equals("back"))
                activity.onBackPressed();
            else if (step.startsWith("list:")) {
                String[] p = step.split(":");
                android.widget.ListView list = inDialog && dialog.findViewById(id(p[1])) != null
                        ? (android.widget.ListView) dialog.findViewById(id(p[1])) : activity.findViewById(id(p[1]));
                int row = Integer.parseInt(p[2]);
                list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
            } else if (step.equals("shot"))
                ((Camera2Activity) activity).getPreview().savePicture(photo());
            else if (step.startsWith("dialog:"))
                ((AlertDialog) dialog).getButton(step.endsWith("yes") ? AlertDialog.BUTTON_POSITIVE
                        : step.endsWith("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
            else if (inDialog && dialog.findViewById(id(step)) != null)
                dialog.findViewById(id(step)).performClick();
            else
                activity.findViewById(id(step)).performClick();
            settle();
            save(top(), new File(dir, (++n) + "-" + step.replace(':', '_') + "-" + top().getClass().getSimpleName()));
        }
    }

    private Activity top() {
        return screens.peek();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        screens.push(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get());
        requests.push(intent);
        idle();
    }

    /** Answers prompts, hands results back and follows started screens until nothing moves. */
    private void settle() throws Exception {
        for (int round = 0; round < 100; round++) {
            idle();
            Thread.sleep(20);
            idle();
            Activity activity = top();
            allowPermissions(activity);
            if (activity.isFinishing() && screens.size() > 1) {
                screens.pop();
                Intent request = requests.pop();
                shadowOf(top()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                continue;
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName()))
                open(next);
        }
    }

    /** An id of the app, or of the platform when the name starts with "android.". */
    static int id(String name) {
        return name.startsWith("android.") ? RuntimeEnvironment.getApplication().getResources().getIdentifier(name.substring(8), "id", "android")
                : RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "jalveno.scan");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the camera sees: a white page with a line of print, on a dark table. */
    static byte[] photo() {
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(60, 50, 40));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Canvas c = new Canvas(b);
        c.drawRect(400, 150, 1200, 1050, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        c.drawText("Invoice 2026", 480, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** The user answers a permission prompt with "allow". */
    static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered)
            return;
        answered = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
    }

    static void save(Activity activity, File name) throws Exception {
        save(activity.getWindow().getDecorView(), new File(name.getPath() + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            save(dialog.getWindow().getDecorView(), new File(name.getPath() + "-dialog.png"));
    }

    static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
