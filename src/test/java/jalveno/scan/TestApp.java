package jalveno.scan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

/**
 * What tests share: a fresh app state per test (the app's statics outlive a Robolectric test), and
 * the user's answer to a permission prompt.
 */
class TestApp {

    static void reset() throws Exception {
        Field f = ScanApp.class.getDeclaredField("pageBufferSize");
        f.setAccessible(true);
        f.setInt(null, -1);
        ScanApp.lastError = ScanApp.ErrorCode.ERROR_OK;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
