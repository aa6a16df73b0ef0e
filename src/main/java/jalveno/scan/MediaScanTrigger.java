/*
 * Hands one file's absolute path to the media scanner, so other apps can find the saved file.
 */
package jalveno.scan;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a saved file to the media scanner, so galleries and file apps see it.
 */
public class MediaScanTrigger {
    public MediaScanTrigger(Context context, File file) {
        // The application context is used so the scan does not hold on to the calling Activity.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
