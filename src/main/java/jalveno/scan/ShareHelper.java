/*
 * Sends one file through an ACTION_SEND chooser. The file is attached as a stream URI with the
 * given type and subject. Read permission is granted so that the picked app can open it.
 */
package jalveno.scan;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

/**
 * Offers one file to the apps that take its type.
 */
public class ShareHelper {

    public void shareFile(Activity activity, String filePath, String mimeType, String chooserTitle, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, HelpNavigator.fileUri(activity, new File(filePath)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Without this flag the receiving app could not read the attached URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
