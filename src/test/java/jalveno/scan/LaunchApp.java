package jalveno.scan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.BillingServiceStandIn;

/**
 * Starts the app the way a user does: the manifest's MAIN/LAUNCHER activity, then one tap for each
 * step of -Dsteps, comma separated: a view id name (in the open dialog first), "menu:name" for an
 * options menu item, "dialog:yes|no|later" for a button of the open alert, "back". A permission
 * prompt is answered "allow", and a screen that a step starts is opened. Each screen (and an open
 * dialog) is written as a PNG into -Dscreenshots (default target/screenshots). The store's billing
 * service is the stand-in of stubs/. Not part of the test run:
 *   mvn -q test -Dtest=LaunchApp [-Dsteps=open_documents] [-Dscreenshots=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity in the manifest", launcher);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        // the store: reachable, nothing bought
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(store,
                new ComponentName("com.android.vending", "InAppBillingService"), new BillingServiceStandIn());

        File dir = new File(System.getProperty("screenshots", "target/screenshots"));
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.activityInfo.name), main).setup().get();
        idle();
        save(activity.getWindow().getDecorView(), new File(dir, "0-" + activity.getClass().getSimpleName() + ".png"));

        String steps = System.getProperty("steps", "");
        int n = 0;
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (step.startsWith("menu:"))
                shadowOf(activity).clickMenuItem(id(step.substring(5)));
            else if (step.equals("back"))
                activity.onBackPressed();
            else if (step.startsWith("dialog:"))
                ((AlertDialog) dialog).getButton(step.endsWith("yes") ? AlertDialog.BUTTON_POSITIVE
                        : step.endsWith("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
            else if (dialog != null && dialog.isShowing() && dialog.findViewById(id(step)) != null)
                dialog.findViewById(id(step)).performClick();
            else
                activity.findViewById(id(step)).performClick();
            idle();
            allowPermissions(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                idle();
            }
            String name = (++n) + "-" + step.replace(':', '_') + "-" + activity.getClass().getSimpleName();
            save(activity.getWindow().getDecorView(), new File(dir, name + ".png"));
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                save(dialog.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
        }
    }

    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "jalveno.scan");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
