/*
 * Packs a fixed list of files into a zip at zipPath. Each file is copied through an 8 KB buffer
 * into an entry named after the file's base name. Any exception stops the export, stores its
 * message and ERROR_FILE in ScanApp, and returns false.
 */
package jalveno.scan;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files into one zip archive, each under its own name.
 */
public class ZipExporter {
    private final String[] files;
    private final String zipPath;

    public ZipExporter(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    /**
     * Returns false and records ERROR_FILE when the archive can't be written.
     */
    public boolean exportZip(Activity activity) {
        byte[] buffer = new byte[8192];
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : files) {
                File file = new File(path);
                // Entries take only the base name. Two paths with the same name make putNextEntry
                // throw for the duplicate entry, which ends in a false return.
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                int len;
                // read returns -1 at the end of the file, so the loop stops on any value that is
                // not positive.
                while ((len = in.read(buffer)) > 0)
                    zip.write(buffer, 0, len);
                in.close();
                zip.closeEntry();
            }
            // close writes the archive's central directory; without it the zip could not be read.
            zip.close();
            return true;
        } catch (Exception e) {
            ScanApp.errorMessage = e.getMessage();
            ScanApp.lastError = ScanApp.ErrorCode.ERROR_FILE;
            return false;
        }
    }
}
