package jalveno.scan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class CameraLauncher {
    static void launch(Activity activity, boolean useSystemCamera, boolean batch) {
    }

    static void launchFromFragment(Fragment fragment, boolean useSystemCamera, boolean batch) {
    }

    static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data, boolean newDocument, String folder) {
        return false;
    }
}
