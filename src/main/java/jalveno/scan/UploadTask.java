/*
 * Uploads one local file to a Dropbox folder on a background thread, optionally finding or
 * creating a shared link for it, then reports to the listener on the main thread. execute takes
 * the local file's URI string and the remote folder path. On success the listener gets the task
 * itself, so it can read getSharedUrl.
 */
package jalveno.scan;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.ListSharedLinksResult;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class UploadTask extends AsyncTask<String, Void, FileMetadata> {

    private final Context context;
    private final DbxClientV2 client;
    private final UploadListener callback;
    private Exception error;
    /**
     * Null unless a link was requested. It is set to empty before the link lookup and then to the
     * link's URL.
     */
    private String sharedUrl;
    private boolean createLink;

    public String getSharedUrl() {
        return sharedUrl;
    }

    public interface UploadListener {
        void onSuccess(FileMetadata result, UploadTask uploadTask);

        void onError(Exception e);
    }

    UploadTask(Context context,
               DbxClientV2 dbxClient,
               UploadListener listener,
               boolean createLink) {
        this.context = context;
        this.client = dbxClient;
        this.callback = listener;
        this.createLink = createLink;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        deliverResult(result);
    }

    protected  void deliverResult(FileMetadata result) {
        super.onPostExecute(result);

        // An error goes to onError. A null result with no error, which happens when the URI gave
        // no local file, calls onError with null.
        if (error != null) {
          callback.onError(error);
        } else if (result == null) {
          callback.onError(null);
        } else {
          callback.onSuccess(result, this);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        String localUri = params[0];
        // A URI that gives no file skips the upload and returns null.
        File localFile = FileUtils.getFileFromUri(context, Uri.parse(localUri));

        if (localFile != null) {
            String remoteFolderPath = params[1];

            // Note - this is not ensuring the name is a valid dropbox file name
            String remoteFileName = localFile.getName();

            try (InputStream inputStream = new FileInputStream(localFile)) {
                // Uploaded under the local file's name in the given folder, replacing any file
                // already there.
                FileMetadata result = client.files().uploadBuilder(remoteFolderPath + "/" + remoteFileName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
                if (createLink) {
                    // Only direct links to the file are listed. The first existing one is reused;
                    // otherwise a new link is created.
                    ListSharedLinksResult linkResult = client.sharing().listSharedLinksBuilder()
                            .withPath(result.getPathLower())
                            .withDirectOnly(true)
                            .start();

                    this.sharedUrl = "";
                    if (linkResult.getLinks().size() == 0) {
                        // Link creation goes through the client from DropboxClientHolder, not the
                        // task's own client.
                        SharedLinkMetadata metadata = DropboxClientHolder.getClient().sharing().createSharedLinkWithSettings(result.getPathLower());
                        this.sharedUrl = metadata.getUrl();
                    } else {
                        SharedLinkMetadata metadata = linkResult.getLinks().get(0);
                        this.sharedUrl = metadata.getUrl();
                    }
                }

                return result;
            } catch (DbxException dbxException) {
                // Failures during the link lookup are caught here too, so the task reports an
                // error even though the upload has already finished.
                error = dbxException;
            } catch (IOException ioException) {
                error = ioException;
            }
        }
        return null;
    }
}
