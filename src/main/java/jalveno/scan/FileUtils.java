/*
 * Turns a file: URI or a scheme-less path URI into a File, returning one only when that file
 * exists on disk.
 */
package jalveno.scan;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtils {

    /**
     * The file behind a file: URI (or a plain path), or null when there is none on disk.
     */
    static File getFileFromUri(Context context, Uri uri) {
        if (uri == null || uri.getPath() == null)
            return null;
        // Any other scheme (content:, for example) yields null even when it has a path; a null
        // scheme counts as a plain path.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
            return null;
        File file = new File(uri.getPath());
        return file.exists() ? file : null;
    }
}
