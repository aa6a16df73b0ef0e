/*
 * Downloads a file from the root folder of a Dropbox account into the app's external cache
 * directory on a background thread, then reports to the listener on the main thread.
 * doInBackground records any failure in error, and deliverResult chooses onError or onSuccess from
 * it.
 */
package jalveno.scan;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class DownloadTask extends AsyncTask<String, Void, File> {

    private final Context context;
    private final DbxClientV2 client;
    private final DownloadListener callback;
    /**
     * Written on the background thread and read in deliverResult after the work finishes. It is
     * set only on failure.
     */
    private Exception error;

    public interface DownloadListener {
        void onSuccess(File result);

        void onError(Exception e);
    }

    DownloadTask(Context context, DbxClientV2 dbxClient, DownloadListener listener) {
        this.context = context;
        this.client = dbxClient;
        this.callback = listener;
    }

    @Override
    protected void onPostExecute(File result) {
        deliverResult(result);
    }

    /**
     * A null error sends the result to onSuccess even when the result is null, as when no entry
     * has the name.
     */
    protected void deliverResult(File result) {
        super.onPostExecute(result);

        if (error != null) {
          callback.onError(error);
        } else {
          callback.onSuccess(result);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        // Only the first parameter is read. It serves as both the remote name and the local file
        // name.
        String fileName = params[0];

        File path;
        File file = null;
        try {
            // Make sure the download path exists.
            path = context.getExternalCacheDir();
            file = new File(path, fileName);

            if (path == null) {
                error = new IllegalStateException("External storage is not available");
                return null;
            } else if (!path.exists()) {
                boolean made = path.mkdirs();

                if (!made) {
                    error = new RuntimeException("Unable to create directory: " + path);
                    return null;
                }
            } else if (!path.isDirectory()) {
                error = new IllegalStateException("Download path is not a directory: " + path);
                return null;
            }

            // Only the first page of the root listing is searched, matching the name exactly and
            // case-sensitively. A name that is not found returns null with no error set.
            ListFolderResult result = client.files().listFolder("");
            Metadata targetMetadata = null;
            for (int i=0, size=result.getEntries().size(); i<size; i++) {
                Metadata metadata = result.getEntries().get(i);
                if (metadata.getName().equals(fileName)) {
                    targetMetadata = metadata;
                    break;
                }
            }

            if (targetMetadata == null) {
                return null;
            }

            // An existing local file of the same name is overwritten, and the stream is closed
            // even when the download fails.
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // Download the file.
                client.files().download(targetMetadata.getPathLower())
                        .download(outputStream);
            }

        } catch (DbxException | IOException e) {
            // Only Dropbox and I/O failures are caught here. They return null with the error set.
            error = e;
            file = null;
        }
        return file;
    }


}
