/*
 * Starts a capture into a fresh cache file and keeps that file's path and the batch flag in static
 * fields, which handleResult reads when the result arrives, so each launch pairs with one
 * handleResult. A single shot may go to the system camera app through a file URI. A batch, or any
 * shot when the system camera is not wanted, goes to Camera2Activity with the output path and the
 * largest size from the preferences.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.calroren.mycamera2.Camera2Activity;

import java.io.File;

/**
 * Starts a capture, with the system camera app or the app's own camera screen (which alone can
 * take a batch), into a file of the cache; the result turns that file into a page.
 */
public class CameraLauncher {
    private static String outputPath;
    private static boolean batchMode;

    static void launch(Activity activity, boolean useSystemCamera, boolean batch) {
        activity.startActivityForResult(captureIntent(activity, useSystemCamera, batch), ScanApp.requestCamera);
    }

    static void launchFromFragment(Fragment fragment, boolean useSystemCamera, boolean batch) {
        fragment.startActivityForResult(captureIntent(fragment.getActivity(), useSystemCamera, batch), ScanApp.requestCamera);
    }

    private static Intent captureIntent(Activity activity, boolean useSystemCamera, boolean batch) {
        File output = new File(HelpNavigator.getJpgPath(activity, "shot"));
        // Deleting the old file first means its presence after the capture shows that a new
        // picture was taken.
        output.delete();
        outputPath = output.getPath();
        batchMode = batch;
        // Only a single shot may use the system camera; a batch always goes to Camera2Activity.
        if (useSystemCamera && !batch) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, HelpNavigator.fileUri(activity, output));
            // The camera app writes through the URI, so it is granted read and write access to it.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        }
        Intent intent = new Intent(activity, Camera2Activity.class);
        intent.putExtra("OUTPUT_PATH", outputPath);
        intent.putExtra("BATCH_MODE", batch);
        // The largest picture the camera was found to take (ScanApp), as "WIDTHxHEIGHT".
        int width = Prefs.getImageSize(activity);
        // Width 4000 with an entry "4000x3000" gives MAX_RES_X 4000 and MAX_RES_Y 3000. With no
        // matching entry neither extra is set, and with several matches the last one wins.
        for (String size : activity.getResources().getStringArray(R.array.imagesizes))
            if (size.startsWith(width + "x")) {
                intent.putExtra("MAX_RES_X", width);
                intent.putExtra("MAX_RES_Y", Integer.parseInt(size.substring(size.indexOf('x') + 1)));
            }
        return intent;
    }

    /** The last capture was a batch session. */
    static boolean isBatch() {
        return batchMode;
    }

    /**
     * True when this was a capture: a single shot becomes a page of a new document in the folder
     * (newDocument) or of the current one; a batch has already added its pages.
     */
    static boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data, boolean newDocument, String folder) {
        // False lets the caller handle results of other requests and cancelled captures.
        if (requestCode != ScanApp.requestCamera || resultCode != Activity.RESULT_OK)
            return false;
        // A batch returns true without touching the file.
        if (batchMode)
            return true;
        if (outputPath == null || !new File(outputPath).exists())
            return false;
        if (newDocument)
            Document.createDocument(activity, outputPath, true, folder);
        else
            Document.getInstance().addPage(outputPath, true);
        return true;
    }
}
