package jalveno.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.android.vending.billing.BillingServiceStandIn;

/**
 * What tests share: a fresh app state per test (the app's statics outlive a Robolectric test),
 * the user's answer to a permission prompt, and the way from the start to a screen.
 */
class TestApp {

    static void reset() throws Exception {
        Field f = ScanApp.class.getDeclaredField("pageBufferSize");
        f.setAccessible(true);
        f.setInt(null, -1);
        ScanApp.lastError = ScanApp.ErrorCode.ERROR_OK;
    }

    /** A tap on a button of the alert; the alert handles it on the main looper. */
    static void tap(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the store's billing service reachable: the stand-in, where nothing is bought yet. */
    static BillingServiceStandIn storeReachable() {
        BillingServiceStandIn store = new BillingServiceStandIn();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** "Open documents" on the home screen, storage allowed: the folders screen. */
    static FoldersActivity openFolders(MainActivity main) {
        main.findViewById(R.id.open_documents).performClick();
        idle();
        if (shadowOf(main).getLastRequestedPermission() != null)
            allowPermissions(main, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent next = shadowOf(main).getNextStartedActivity();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, next).setup().get();
        idle();
        return folders;
    }

    /** Checks that the prompt asked for the permission, then answers it with "allow". */
    static void allowPermissions(Activity activity, String expected) {
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (!Arrays.asList(request.requestedPermissions).contains(expected))
            throw new AssertionError("no prompt for " + expected);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle();
    }
}
